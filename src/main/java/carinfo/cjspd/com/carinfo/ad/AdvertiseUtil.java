/*
 * Fetches, stores and shows the launch ad. requestAd posts a request on a new thread and, when the
 * response enables the ad, passes the parsed AdEntity to the caller's Handler as message what 0.
 * The other methods read the AdEntity saved in preferences and work out the local JPEG path for
 * it. They check whether that file exists or decode it at a reduced sample size. Every public
 * method except scaleImgSize stores its Context in one shared static field, and getAdFilePath
 * reads that field.
 */
package carinfo.cjspd.com.carinfo.ad;

import com.zhy.http.okhttp.callback.StringCallback;
import okhttp3.Call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import carinfo.cjspd.com.carinfo.common.log.LogUtil;
import carinfo.cjspd.com.carinfo.utility.AESUtil;
import carinfo.cjspd.com.carinfo.utility.HttpUtil;
import carinfo.cjspd.com.carinfo.utility.PreferencesUtil;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;
import carinfo.cjspd.com.carinfo.utility.SpdUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AdvertiseUtil {

	public static final String APP_PACKAGE = "carinfo.cjspd.com.carinfo";
	/**
	 * Shared by all static methods; getAdFilePath reads it, so a Context-taking method must run
	 * first.
	 */
	private static Context adContext = null;

	/**
	 * Returns null when no ad is stored. Otherwise the name is built from the download URL and
	 * placed in the app's file directory with a ".jpg" suffix.
	 */
	public static String getAdFilePath() {
		String filePath = null;
		AdEntity entity = PreferencesUtil.getAdEntity(adContext);
		if (entity == null) {
			return filePath;
		} else {
			String fileName = SpdFileUtil.apiFileNameForURL(entity.getAdDownloadUrl());
			String parentPath = SpdFileUtil.getAppSystemFilePath();
			filePath = parentPath + "/" + fileName + ".jpg";
		}
		return filePath;
	}

	public static Bitmap getAdImage(Context context) {
		Bitmap bitmap = null;
		adContext = context;
		try {
			String fileNamePath = getAdFilePath();
			// When no ad is stored the path is null, the File constructor throws, and the catch
			// returns a null bitmap.
			File imageFile = new File(fileNamePath);
			bitmap = scaleImgSize(imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static void requestAd(Context context, final Handler handler) {
		adContext = context;
		// The request runs on its own thread; onResponse reaches the Handler through sendMessage,
		// so the Handler's own thread runs the follow-up.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("system", "android");
				HttpUtil.postAsyncWithBaseParams(adContext, HttpUtil.Url_Api_Launch_Ad, paramsMap,
						new StringCallback() {

							@Override
							public void onError(Call call, Exception e, int flag) {
								LogUtil.error("VersionThread", "onError");
							}

							@Override
							public void onResponse(String result, int i) {
								// Responses are decrypted first when the AES switch is on, before
								// the JSON is parsed.
								if (HttpUtil.HttpUtil_Use_AES_Encrypt) result = AESUtil.decrypt(result);
								LogUtil.info("AdEntity request=", result);
								Map map = (Map) JSON.parse(result);

								// Stops silently, with no message sent, if the body is empty or
								// has no appStartPage; a missing or false exeFlag also stops it.
								if (SpdUtil.isEmpty(map) || SpdUtil.isEmpty(map.get("appStartPage"))) {
									return;
								}
								Boolean exeFlag = SpdUtil.toBoolean(map.get("exeFlag"));
								if (SpdUtil.isEmpty(exeFlag) || !exeFlag) {
									return;
								}

								// Re-serialises the nested object and parses it again, so its keys
								// bind to the AdEntity fields.
								AdEntity adEntity = JSON.parseObject(JSON.toJSONString(map.get("appStartPage")),
										AdEntity.class);
								if (adEntity != null) {
									Message msg = new Message();
									msg.what = 0;
									msg.obj = adEntity;
									handler.sendMessage(msg);
								}
							}
						});
			}
		}.start();
	}

	/**
	 * Uses the file's byte length as the size estimate. A 3 MB file gives sample size 2 (3/4 =
	 * 0.75 MB) and a 5 MB file gives 4 (5/16 ≈ 0.31 MB). A file of 1 MB or less decodes at full
	 * size.
	 */
	public static Bitmap scaleImgSize(File f) {
		BitmapFactory.Options options;
		Bitmap bitmap = null;
		double fileSize = f.length();
		double scaledSize = fileSize;
		double levelSize = 1024 * 1024;
		int factor = 1;
		int sampleSize = 1;
		// Double the sample size until the estimated decoded size is at most 1 MB
		while (scaledSize > levelSize) {
			sampleSize = (int) Math.pow(2, factor);
			scaledSize = fileSize * (1 / (double) sampleSize) * (1 / (double) sampleSize);
			factor++;
		}
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		return bitmap;
	}

	public static AdEntity getAdEntity(Context context) {
		adContext = context;
		return PreferencesUtil.getAdEntity(adContext);
	}

	/**
	 * True only when a stored ad has a non-empty download URL and its JPEG is already on disk.
	 */
	public static boolean adAleardy(Context context) {
		adContext = context;
		boolean isExist = false;
		AdEntity entity = PreferencesUtil.getAdEntity(adContext);
		if (entity != null && entity.getAdDownloadUrl().length() >= 1) {
			String fileName = getAdFilePath();
			File file = new File(fileName);
			isExist = file.exists();
		}
		return isExist;
	}
}
