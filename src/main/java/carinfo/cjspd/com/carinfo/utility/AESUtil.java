/*
 * Turns Base64 server text into a UTF-8 string with AES in ECB mode and PKCS5 padding, using a key
 * built into the class.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务器返回数据的AES解密(AES/ECB/PKCS5Padding, Base64文本)
 */
public class AESUtil {

	private static final String KEY = "CjspdCarInfoAES1";

	/**
	 * 解密失败(空串、非Base64、密文有误)时返回null
	 */
	public static String decrypt(String content) {
		if (content == null || content.length() == 0) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
			byte[] plain = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
