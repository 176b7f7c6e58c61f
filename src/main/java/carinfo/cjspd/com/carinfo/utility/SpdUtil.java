/*
 * Collects stateless helpers: loose conversions of Object values, date formatting, one-shot sound
 * playback, package and phone-number checks, navigation intents for map apps, dotted version
 * comparison and reflection-based filling of TextViews. The conversions return false or 0 for text
 * they cannot parse instead of throwing, and VersionComparison builds on toInteger.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 通用工具
 */
public class SpdUtil {

	// 日期格式
	public static final String YYYYMMDDHHMMSSS = "yyyyMMddHHmmssSSS";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	// "true": 签收时不调用相机拍照
	public static String Without_Call_Camara = "false";

	/**
	 * null、空字符串、空集合、空Map 视为空
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Any other object, including the number 0 or an empty array, counts as non-empty.
		return false;
	}

	public static boolean toBoolean(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		// Only the text true, ignoring case and surrounding spaces, gives true, e.g. " TRUE " is
		// true and "1" is false.
		return obj != null && Boolean.parseBoolean(obj.toString().trim());
	}

	public static String toString(Object obj) {
		return obj == null ? null : String.valueOf(obj);
	}

	/**
	 * 无法转换时返回0
	 */
	public static int toInteger(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		try {
			// null turns into the text "null" and so gives 0, as do decimals such as "1.5".
			return Integer.parseInt(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String dateToString(Date date, String pattern) {
		// A new formatter is made on each call, so no SimpleDateFormat with its mutable state is
		// shared between threads.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 当前时间, yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDate() {
		return dateToString(new Date(), YYYY_MM_DD_HH_MM_SS);
	}

	/**
	 * 播放 res/raw 下的提示音
	 */
	public static void playMedia(Context context, int rawId) {
		// create returns null when the resource cannot be played; the completion listener releases
		// each player once it finishes.
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * 是否安装了指定包名的应用
	 */
	public static boolean isAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 中国大陆手机号
	 */
	public static boolean isMobileNo(String mobile) {
		// Requires eleven digits, with 1 first and 3-9 second, e.g. 13912345678 matches and
		// 12912345678 does not; matches needs the whole string to fit.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/**
	 * 百度地图导航到目的地(百度坐标)
	 */
	public static void jump2BaiDuNav(Context context, double latitude, double longitude, String address) {
		String uri = "baidumap://map/direction?destination=latlng:" + latitude + "," + longitude
				+ "|name:" + Uri.encode(address) + "&coord_type=bd09ll&mode=driving";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setPackage("com.baidu.BaiduMap");
		// Throws ActivityNotFoundException when that package is not installed, so isAvilible can
		// be checked first.
		context.startActivity(intent);
	}

	/**
	 * 高德地图导航到目的地(百度坐标转为高德坐标)
	 */
	public static void jump2GaoDeNav(Context context, double latitude, double longitude, String address) {
		// Converts BD09 coordinates to GCJ-02: it shifts by 0.0065/0.006, corrects the radius and
		// angle slightly, then rebuilds latitude and longitude from them.
		double x = longitude - 0.0065, y = latitude - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
		String uri = "androidamap://route?sourceApplication=" + context.getPackageName()
				+ "&dlat=" + z * Math.sin(theta) + "&dlon=" + z * Math.cos(theta)
				+ "&dname=" + Uri.encode(address) + "&dev=0&t=0";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setPackage("com.autonavi.minimap");
		context.startActivity(intent);
	}

	/**
	 * 比较点分版本号: v1>v2 返回1, 相等返回0, 否则-1
	 */
	public static int VersionComparison(String v1, String v2) {
		String[] a = v1.split("\\."), b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Non-digits are stripped from each part and missing parts count as 0, e.g. 1.2 vs
			// 1.2.0 gives 0, 1.10 vs 1.9 gives 1, and "3b" reads as 3.
			int x = i < a.length ? toInteger(a[i].replaceAll("\\D", "")) : 0;
			int y = i < b.length ? toInteger(b[i].replaceAll("\\D", "")) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * 将对象的字段值填入 view 中 android:tag 与字段同名的 TextView
	 */
	public static void loadTextViewData(View view, Object obj) {
		if (view == null || obj == null) {
			return;
		}
		// Reads only fields declared on the object's own class, not inherited ones.
		for (Field field : obj.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			View child = view.findViewWithTag(field.getName());
			if (!(child instanceof TextView)) {
				continue;
			}
			try {
				field.setAccessible(true);
				Object value = field.get(obj);
				// A null field leaves the TextView's current text unchanged.
				if (value != null) {
					((TextView) child).setText(String.valueOf(value));
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
