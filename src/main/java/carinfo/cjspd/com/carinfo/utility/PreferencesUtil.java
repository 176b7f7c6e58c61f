/*
 * Keeps the app's small persisted settings in SharedPreferences, mostly one private preferences
 * file per value, always reached through the SpdApplication instance; the context arguments are
 * not used. Most methods come in save/get pairs that share a file name and key, so a getter only
 * sees what its matching setter wrote. Getters fall back to empty strings, null, false or 0 when
 * nothing is stored. The login password passes through cryptLoginPwd on both write and read, so on
 * API 23 and above the stored value is ciphertext. Ad details are spread over several keys of one
 * file, and car-type selections are kept as fastjson text.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import carinfo.cjspd.com.carinfo.ad.AdEntity;
import carinfo.cjspd.com.carinfo.base.SpdApplication;
import carinfo.cjspd.com.carinfo.bean.CarTypeEntity;

import com.alibaba.fastjson.JSON;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/***
 * @Description: 偏好存储
 */
public class PreferencesUtil {

	/**
	 * Returns an empty string when the application instance does not exist yet, but null when it
	 * exists and no UUID has been saved, so callers may see either.
	 */
	public static String getUUID(Context context) {
		return SpdApplication.getInstance() != null ? SpdApplication.getInstance()
				.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString(
						"_uuid", null) : "";
	}

	public static void saveUUID(Context context, String uuid) {
		try {
			// commit writes to disk synchronously on the calling thread; its boolean result is
			// ignored and any exception is only printed.
			SpdApplication.getInstance().getSharedPreferences("uuid",
					Context.MODE_PRIVATE).edit().putString("_uuid", uuid)
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getVehicleNo(Context context) {
		// Empty string when no vehicle number has been saved.
		return SpdApplication.getInstance().getSharedPreferences("user",
				Context.MODE_PRIVATE).getString("vehicleNo", "");
	}

	public static void setVehicleNo(Context context, String vehicleNo) {
		SharedPreferences sp = SpdApplication.getInstance().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("vehicleNo", vehicleNo);
		editor.commit();
	}

	public static String getSysVehicle(Context context) {
		return SpdApplication.getInstance().getSharedPreferences("sysVehicle",
				Context.MODE_PRIVATE).getString("sysVehicle", "");
	}

	public static void setSysVehicle(Context context, String sysVehicle) {
		SharedPreferences sp = SpdApplication.getInstance().getSharedPreferences(
				"sysVehicle", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("sysVehicle", sysVehicle);
		editor.commit();
	}

	public static String getQualification(Context context) {
		return SpdApplication.getInstance().getSharedPreferences("qualification",
				Context.MODE_PRIVATE).getString("qualification", "");
	}

	public static void setQualification(Context context, String qualification) {
		SharedPreferences sp = SpdApplication.getInstance().getSharedPreferences(
				"qualification", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("qualification", qualification);
		editor.commit();
	}

	/**
	 * putBoolean takes a primitive, so a null autoLogin fails on unboxing inside the try; the
	 * exception is printed and nothing is written.
	 */
	public static void saveAutoLogin(Context context, Boolean autoLogin) {
		try {
			SpdApplication
					.getInstance()
					.getSharedPreferences("autoLogin", Context.MODE_PRIVATE)
					.edit().putBoolean("_autoLogin", autoLogin).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to false until saveAutoLogin has stored a value.
	 */
	public static Boolean getAutoLogin(Context context) {
		return SpdApplication
				.getInstance()
				.getSharedPreferences("autoLogin", Context.MODE_PRIVATE)
				.getBoolean("_autoLogin", false);
	}

	public static void saveLoginName(Context context, String loginName) {
		SpdApplication
				.getInstance()
				.getSharedPreferences("loginName", Context.MODE_PRIVATE)
				.edit().putString("_loginName", loginName).commit();
	}

	public static String getLoginName(Context context) {
		String loginName = SpdApplication
				.getInstance()
				.getSharedPreferences("loginName", Context.MODE_PRIVATE)
				.getString("_loginName", null);
		// Turns a never-saved name into an empty string so callers never get null.
		loginName = loginName == null ? "" : loginName;
		return loginName;
	}

	/**
	 * Stores whatever cryptLoginPwd returns; if encryption fails it returns null, and putString
	 * with null removes the key, so no password stays saved.
	 */
	public static void saveLoginPwd(Context context, String password) {
		SpdApplication.getInstance()
				.getSharedPreferences("password", Context.MODE_PRIVATE).edit()
				.putString("_password", cryptLoginPwd(password, true)).commit();
	}

	/**
	 * Gives null when nothing is saved or decryption fails, the stored text unchanged below API
	 * 23, otherwise the decrypted password.
	 */
	public static String getLoginPwd(Context context) {
		return cryptLoginPwd(SpdApplication.getInstance()
				.getSharedPreferences("password", Context.MODE_PRIVATE)
				.getString("_password", null), false);
	}

	/**
	 * 登录密码用Android Keystore中的密钥加密保存(AES/GCM, Base64的IV:密文); 6.0以下没有此密钥, 照旧保存
	 */
	private static String cryptLoginPwd(String text, boolean encrypt) {
		// Null passes through in both directions, and below API 23 the text is written and read
		// unchanged because no keystore key is involved.
		if (text == null || Build.VERSION.SDK_INT < 23) {
			return text;
		}
		try {
			// load(null) must run before the AndroidKeyStore can be queried; the key is created
			// once under alias loginPwd and reused afterwards, so values written earlier stay
			// decryptable while that key exists.
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (!keyStore.containsAlias("loginPwd")) {
				KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
				generator.init(new KeyGenParameterSpec.Builder("loginPwd",
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
				generator.generateKey();
			}
			// The keystore key has no password, hence null; the returned Key is a handle and its
			// material stays inside the keystore.
			Key key = keyStore.getKey("loginPwd", null);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			if (encrypt) {
				// No IV is passed, so the keystore picks a fresh random one for each encryption,
				// and getIV reads it back to be stored beside the ciphertext.
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
				// Stored form is Base64(IV):Base64(ciphertext plus tag); with a 128-bit tag the
				// password abc (3 bytes) becomes 19 bytes, written as 28 Base64 characters after
				// the colon.
				return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
						+ Base64.encodeToString(data, Base64.NO_WRAP);
			}
			// The standard Base64 alphabet has no colon, so values written by this method split
			// into exactly the IV and the ciphertext; a value without a colon makes parts[1] throw
			// and the method returns null.
			String[] parts = text.split(":");
			// The tag length must match the one used when encrypting; a wrong IV, altered
			// ciphertext or a replaced key makes doFinal fail authentication and throw.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
			return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			// Every failure, including a missing key or corrupt stored text, ends in null.
			e.printStackTrace();
			return null;
		}
	}

	public static void saveLoginSession(Context context, String session) {
		// Null is stored as an empty string, so getLoginSession returns an empty string for it.
		session = session == null ? "" : session;
		SpdApplication.getInstance()
				.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
				.putString("_session", session).commit();
	}

	public static String getLoginSession(Context context) {
		String session = SpdApplication.getInstance()
				.getSharedPreferences("session", Context.MODE_PRIVATE)
				.getString("_session", "");
		session = session == null ? "" : session;
		return session;
	}

	public static void saveLastExitTime(String time) {
		SpdApplication.getInstance()
				.getSharedPreferences("lastExitTime", Context.MODE_PRIVATE)
				.edit().putString("lastExitTime", time).commit();
	}

	/**
	 * 获取上次退出系统的时间
	 */
	public static String getLastExitTime() {
		// Null until saveLastExitTime has been called; the time is whatever string the caller
		// passed.
		return SpdApplication
				.getInstance()
				.getSharedPreferences("lastExitTime", Context.MODE_PRIVATE)
				.getString("lastExitTime", null);
	}

	public static void saveToken(Context context, String token) {
		SpdApplication.getInstance().getSharedPreferences("token", Context.MODE_PRIVATE)
				.edit().putString("_token", token).commit();
	}

	public static String getToken(Context context) {
		// Null when no token has been saved.
		return SpdApplication.getInstance()
				.getSharedPreferences("token", Context.MODE_PRIVATE)
				.getString("_token", null);
	}

	/**
	 * 获取保存的解锁点数据
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeblockingDot(Context context) {
		return SpdApplication.getInstance()
				.getSharedPreferences("deblockingDot", Context.MODE_PRIVATE)
				.getString("deblockingDot", null);
	}

	/**
	 * 保存解锁点数据
	 * 
	 * @param context
	 * @param deblockingDot
	 */
	public static void saveDeblockingDot(Context context,
			String deblockingDot) {
		SpdApplication.getInstance()
				.getSharedPreferences("deblockingDot", Context.MODE_PRIVATE)
				.edit().putString("deblockingDot", deblockingDot).commit();
	}

	/**
	 * 获取数据保存时的时间戳
	 * 
	 * @param context
	 * @return
	 */
	public static long getDeblockingDotTimeStamp(Context context) {
		// Returns 0 until a timestamp has been saved.
		return SpdApplication.getInstance()
				.getSharedPreferences("deblockingDotTimeStamp",
						Context.MODE_PRIVATE)
				.getLong("deblockingDotTimeStamp", 0);
	}

	/**
	 * 保存数据时的时间戳
	 * 
	 * @param context
	 * @param deblockingDotTimeStamp
	 */
	public static void saveDeblockingDotTimeStamp(Context context,
			long deblockingDotTimeStamp) {
		SpdApplication.getInstance()
				.getSharedPreferences("deblockingDotTimeStamp",
						Context.MODE_PRIVATE).edit()
				.putLong("deblockingDotTimeStamp", deblockingDotTimeStamp)
				.commit();
	}

	/**
	 * 保存广告信息
	 * 
	 * @param context
	 * @param entity
	 */
	public static void saveAdEntity(Context context, AdEntity entity) {
		// All ad fields go into the one adEntity file and are committed in a single edit.
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"adEntity", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putString("id", entity.id);
		edit.putBoolean("isNewRecord", entity.isNewRecord);
		edit.putString("createDate", entity.createDate);
		edit.putString("updateDate", entity.updateDate);
		edit.putString("system", entity.system);
		// saveTime is the local save moment in milliseconds from the system clock, not a value
		// taken from the entity.
		edit.putLong("saveTime", System.currentTimeMillis());
		edit.putString("filepath", entity.filepath);
		edit.putString("key1", entity.key1);
		edit.commit();
	}

	/**
	 * 获取广告信息
	 * 
	 * @param context
	 * @return
	 */
	public static AdEntity getAdEntity(Context context) {
		// Stays null unless a stored record has a file path.
		AdEntity entity = null;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"adEntity", Context.MODE_PRIVATE);
		if (sh != null) {
			String id = sh.getString("id", null);
			boolean isNewRecord = sh.getBoolean("isNewRecord", false);
			String createDate = sh.getString("createDate", null);
			String updateDate = sh.getString("updateDate", null);
			String system = sh.getString("system", null);
			String filepath = sh.getString("filepath", null);
			String key1 = sh.getString("key1", null);
			Long saveTime = sh.getLong("saveTime", 0L); // 本地存储时间
			// An entity is built only when filepath is non-empty, so a record saved without a file
			// path reads back as null.
			if (filepath != null && filepath.length() > 0) {
				entity = new AdEntity();
				entity.id = id;
				entity.isNewRecord = isNewRecord;
				entity.createDate = createDate;
				entity.updateDate = updateDate;
				entity.system = system;
				entity.filepath = filepath;
				entity.key1 = key1;
			}
		}
		return entity;
	}

	/**
	 * 清除广告信息
	 * 
	 * @param context
	 */
	@SuppressWarnings("unused")
	private static void clearAdEntity(Context context) {
		// Putting null for a string key removes it, and within one edit the later putString
		// replaces the earlier putBoolean for isNewRecord. Removing filepath is enough for
		// getAdEntity to return null afterwards, even though id and key1 are left in place.
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"adEntity", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putBoolean("isNewRecord", false);
		edit.putString("isNewRecord", null);
		edit.putString("createDate", null);
		edit.putString("updateDate", null);
		edit.putString("system", null);
		edit.putString("filepath", null);
		edit.putString("saveTime", null);
		edit.commit();
	}
	
	/**
	 * True only when the stored text equals viewRole exactly; an unset, empty or different value
	 * gives false.
	 */
	public static boolean isViewRole() {
		boolean is = false;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"ViewRole", Context.MODE_PRIVATE);
		if (sh != null) {
			String viewRole = sh.getString("ViewRole", null);
			if (viewRole != null && viewRole.length() > 0) {
				if (viewRole.equals("viewRole")) {
					is = true;
				}
			} else {
				is = false;
			}
		} else {
			is = false;
		}
		return is;
	}
	
	/**
	 * Storing viewRole turns the role on; any other string turns it off, and null removes the key,
	 * which also reads as off.
	 */
	public static void updateViewRole(String viewRole) {
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"ViewRole", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putString("ViewRole", viewRole);
		edit.commit();
	}
	
	/**
	 * Falls back to the built-in default server address when no override is stored or the stored
	 * one is empty, so updateLoginServer with an empty string restores the default.
	 */
	public static String loginServer() {
		String loginServer = "http://server.example/drv";
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"loginServer", Context.MODE_PRIVATE);
		if (sh != null) {
			String ls = sh.getString("loginServer", null);
			if (ls != null && ls.length() > 0) {
				loginServer = ls;
			} else {
				loginServer = "http://server.example/drv";
			}
		} else {
			loginServer = "http://server.example/drv";
		}
		
		return loginServer;
	}
	
	public static void updateLoginServer(String loginServer) {
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"loginServer", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putString("loginServer", loginServer);
		edit.commit();
	}
	
	/**
	 * Empty string when nothing or an empty string is stored.
	 */
	public static String feekbackTypes() {
		String feekbackTypes = "";
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"feekbackTypes", Context.MODE_PRIVATE);
		if (sh != null) {
			String saved = sh.getString("feekbackTypes", null);
			if (saved != null && saved.length() > 0) {
				feekbackTypes = saved;
			} else {
				feekbackTypes = "";
			}
		} else {
			feekbackTypes = "";
		}
		return feekbackTypes;
	}
	
	public static void updateFeekbackTypes(String feekbackTypes) {
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"feekbackTypes", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putString("feekbackTypes", feekbackTypes);
		edit.commit();
	}

	/**
	 * Empty string when nothing is stored; updatAddress writes the text as given.
	 */
	public static String getAddress() {
		String address = "";
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"address", Context.MODE_PRIVATE);
		if (sh != null) {
			String saved = sh.getString("address", null);
			if (saved != null && saved.length() > 0) {
				address = saved;
			} else {
				address = "";
			}
		} else {
			address = "";
		}
		return address;
	}

	public static void updatAddress(String address) {
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"address", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putString("address", address);
		edit.commit();
	}

	/**
	 * Empty string when nothing is stored; updatGEO writes the text as given.
	 */
	public static String getGEO() {
		String geo = "";
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"geo", Context.MODE_PRIVATE);
		if (sh != null) {
			String saved = sh.getString("geo", null);
			if (saved != null && saved.length() > 0) {
				geo = saved;
			} else {
				geo = "";
			}
		} else {
			geo = "";
		}
		return geo;
	}

	public static void updatGEO(String geo) {
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"geo", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putString("geo", geo);
		edit.commit();
	}

	/**
	 * Returns "1" when nothing or an empty string is stored; otherwise the text saved by
	 * updatPlayHintSound.
	 */
	public static String playHintSound() {
		String hintSound = "1";
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"playHintSound", Context.MODE_PRIVATE);
		if (sh != null) {
			String saved = sh.getString("playHintSound", null);
			if (saved != null && saved.length() > 0) {
				hintSound = saved;
			} else {
				hintSound = "1";
			}
		} else {
			hintSound = "1";
		}
		return hintSound;
	}

	public static void updatPlayHintSound(String hintSound) {
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"playHintSound", Context.MODE_PRIVATE);
		Editor edit = sh.edit();
		edit.putString("playHintSound", hintSound);
		edit.commit();
	}



	/**
	 * A null entity is ignored and the previous selection stays stored; otherwise the whole entity
	 * is saved as fastjson text under carTypeEntity.
	 */
	public static void updatCarTypeEntity(CarTypeEntity carTypeEntity) {
		if (carTypeEntity != null) {
				SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
						"carTypeEntity", Context.MODE_PRIVATE);
				Editor edit = sh.edit();
				edit.putString("carTypeEntity",
						JSON.toJSONString(carTypeEntity));
				edit.commit();
		}
	}

	/**
	 * Null when nothing is stored; malformed stored text is not caught here, so a fastjson parse
	 * exception reaches the caller.
	 */
	public static CarTypeEntity getCarTypeEntity() {
		CarTypeEntity carTypeEntity = null;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"carTypeEntity", Context.MODE_PRIVATE);
		if (sh != null) {
			String carTypeStr = sh.getString("carTypeEntity", null);
			if (carTypeStr != null && carTypeStr.length() > 0) {
				carTypeEntity = JSON.parseObject(carTypeStr, CarTypeEntity.class);
			}
		}
		return carTypeEntity;
	}


	/**
	 * Same scheme as updatCarTypeEntity under its own file and key chebanEntity, so each selection
	 * is kept independently of the others.
	 */
	public static void updatCheBanEntity(CarTypeEntity carTypeEntity) {
		if (carTypeEntity != null) {
				SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
						"chebanEntity", Context.MODE_PRIVATE);
				Editor edit = sh.edit();
				edit.putString("chebanEntity",
						JSON.toJSONString(carTypeEntity));
				edit.commit();
		}
	}

	public static CarTypeEntity getCheBanEntity() {
		CarTypeEntity carTypeEntity = null;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"chebanEntity", Context.MODE_PRIVATE);
		if (sh != null) {
			String carTypeStr = sh.getString("chebanEntity", null);
			if (carTypeStr != null && carTypeStr.length() > 0) {
				carTypeEntity = JSON.parseObject(carTypeStr, CarTypeEntity.class);
			}
		}
		return carTypeEntity;
	}


	/**
	 * Same scheme as updatCarTypeEntity, stored under lengthEntity.
	 */
	public static void updatLengthEntity(CarTypeEntity carTypeEntity) {
		if (carTypeEntity != null) {
				SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
						"lengthEntity", Context.MODE_PRIVATE);
				Editor edit = sh.edit();
				edit.putString("lengthEntity",
						JSON.toJSONString(carTypeEntity));
				edit.commit();
		}
	}

	public static CarTypeEntity getLengthEntity() {
		CarTypeEntity carTypeEntity = null;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"lengthEntity", Context.MODE_PRIVATE);
		if (sh != null) {
			String carTypeStr = sh.getString("lengthEntity", null);
			if (carTypeStr != null && carTypeStr.length() > 0) {
				carTypeEntity = JSON.parseObject(carTypeStr, CarTypeEntity.class);
			}
		}
		return carTypeEntity;
	}


	/**
	 * Same scheme as updatCarTypeEntity, stored under widthEntity.
	 */
	public static void updatWidthEntity(CarTypeEntity carTypeEntity) {
		if (carTypeEntity != null) {
				SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
						"widthEntity", Context.MODE_PRIVATE);
				Editor edit = sh.edit();
				edit.putString("widthEntity",
						JSON.toJSONString(carTypeEntity));
				edit.commit();
		}
	}

	public static CarTypeEntity getWidthEntity() {
		CarTypeEntity carTypeEntity = null;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"widthEntity", Context.MODE_PRIVATE);
		if (sh != null) {
			String carTypeStr = sh.getString("widthEntity", null);
			if (carTypeStr != null && carTypeStr.length() > 0) {
				carTypeEntity = JSON.parseObject(carTypeStr, CarTypeEntity.class);
			}
		}
		return carTypeEntity;
	}


	/**
	 * Stored under the file and key weightEntity, although the method names spell Weigth.
	 */
	public static void updatWeigthEntity(CarTypeEntity carTypeEntity) {
		if (carTypeEntity != null) {
				SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
						"weightEntity", Context.MODE_PRIVATE);
				Editor edit = sh.edit();
				edit.putString("weightEntity",
						JSON.toJSONString(carTypeEntity));
				edit.commit();
		}
	}

	public static CarTypeEntity getWeigthEntity() {
		CarTypeEntity carTypeEntity = null;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"weightEntity", Context.MODE_PRIVATE);
		if (sh != null) {
			String carTypeStr = sh.getString("weightEntity", null);
			if (carTypeStr != null && carTypeStr.length() > 0) {
				carTypeEntity = JSON.parseObject(carTypeStr, CarTypeEntity.class);
			}
		}
		return carTypeEntity;
	}


	/**
	 * Same scheme as updatCarTypeEntity, stored under curbeEntity.
	 */
	public static void updatCurbeEntity(CarTypeEntity carTypeEntity) {
		if (carTypeEntity != null) {
				SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
						"curbeEntity", Context.MODE_PRIVATE);
				Editor edit = sh.edit();
				edit.putString("curbeEntity",
						JSON.toJSONString(carTypeEntity));
				edit.commit();
		}
	}

	/**
	 * Reads back what updatCurbeEntity wrote, or null when nothing is stored.
	 */
	public static CarTypeEntity getCurbeEntity() {
		CarTypeEntity carTypeEntity = null;
		SharedPreferences sh = SpdApplication.getInstance().getSharedPreferences(
				"curbeEntity", Context.MODE_PRIVATE);
		if (sh != null) {
			String carTypeStr = sh.getString("curbeEntity", null);
			if (carTypeStr != null && carTypeStr.length() > 0) {
				carTypeEntity = JSON.parseObject(carTypeStr, CarTypeEntity.class);
			}
		}
		return carTypeEntity;
	}

}
