/*
 * Static lookups of device and app identity: a stable device id, model and SDK level, package name
 * and version, phone number and a MAC-based id. getUdid, getLocalMacInfo and getLocalMacAdd share
 * one preference slot through PreferencesUtil.getUUID and saveUUID, so a value stored by one of
 * them is what the others read from that slot.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * @功能描述：公共类型方法操作
 */
public class CommonBaseUtil
{
	/**
	 * Prefers a name-based UUID built from ANDROID_ID. When ANDROID_ID equals a fixed constant, it
	 * uses the telephony device id instead, or a random UUID if that is null. The same input
	 * string always gives the same UUID.
	 */
	public static String getUdid(Context context)
	{
		String id = null;
		try
		{
			try
			{
				String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
				// This is read before the check, so if telephony access throws, the whole first
				// path is abandoned, even when ANDROID_ID alone would have been enough.
				String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (!"9774d56d682e549c".equals(androidId))
				{
					// A null ANDROID_ID passes the check and then throws here; the outer catch
					// absorbs that and the fallback below runs.
					id = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
				}
				else
				{
					id = (deviceId != null) ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
				}
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}
		}
		catch (Throwable e)
		{
			//也有可能出现异常
		}

		// id is null here after any exception above. The stored slot may hold the MAC-based value
		// written by getLocalMacAdd rather than a UUID.
		if(id == null || id.length() < 1)
		{
			// The last fallback is a random id kept in preferences, so it stays the same across calls.
			id = PreferencesUtil.getUUID(context);
			if(id == null)
			{
				id = UUID.randomUUID().toString();
				PreferencesUtil.saveUUID(context, id);
			}
		}
		return id;
	}

	public static String getPlatform(Context context)
	{
		return getOSModel();
	}

	public static String getOs(Context context)
	{
		// The SDK level as text: 28 becomes "28".
		return "" +getAndroidSDKVersion();
	}

	public static String getOsType(Context context)
	{
		return "Android";
	}

	public static String getAppId(Context context)
	{
		return "YOUR_APP_ID";
	}

	public static String getBundleId(Context context)
	{
		return context.getPackageName();
	}

	public static String getLocalMacInfo(Context context)
	{
		// A stored value wins, so once getUdid has saved a random UUID, this returns that UUID
		// instead of a MAC-based id.
		String mac = PreferencesUtil.getUUID(context);
		if(mac == null)
		{
			mac = getLocalMacAdd(context);
		}
		return mac;
	}

	public static String getNativePhoneNumber(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = telephonyManager.getLine1Number();
		if(phoneNumber == null)
		{
			phoneNumber = "";
		}
		return phoneNumber;
	}


	/**
	 * Returns the Wi-Fi MAC with colons removed, followed by the device id: AA:BB:CC:DD:EE:FF with
	 * id X gives AABBCCDDEEFFX, and a null id is appended as the text null. Returns null when the
	 * MAC is null. The value is stored only if the slot is empty.
	 */
	private static String getLocalMacAdd(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String wifiMac = info.getMacAddress();
		if(wifiMac == null)
		{
			return null;
		}
		wifiMac = wifiMac.replace(":","");

		String mac = PreferencesUtil.getUUID(context);
		if(mac == null)
		{
			PreferencesUtil.saveUUID(context,wifiMac + deviceId);
		}
		return wifiMac + deviceId;
	}

	/**
	 * Parses versionName as a number: "1.2" gives 1.2, while "1.2.3" fails to parse and the method
	 * returns -1.
	 */
	public static double getVersionName(Context context)
	{
		double version = -1;
		try
		{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),0);
			version = Double.parseDouble(info.versionName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return	version;
	}

	public static String getVersion(Context context)
	{
		// Returned when the package lookup fails.
		String version = "1.0.0";
		try
		{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),0);
			version = info.versionName;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return	version;
	}

	public static String getOSModel()
	{
		return Build.MODEL;
	}

	public static int getAndroidSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}
}
