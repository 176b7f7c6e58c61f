/*
 * Checks strings against the formats of Chinese resident ID numbers and of vehicle plates; null
 * fails both checks.
 */
package carinfo.cjspd.com.carinfo.utility;

/**
 * 格式校验: 身份证号、车牌号
 */
public class Validator {

	private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String ID_CHECK_CODES = "10X98765432";

	/**
	 * 18位身份证号(校验末位校验码)或15位旧身份证号
	 */
	public static boolean isIDCard(String idCard) {
		if (idCard == null) {
			return false;
		}
		// A 15-digit number passes on its region and date fields alone, with no check digit.
		if (idCard.matches("[1-9]\\d{7}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}")) {
			return true;
		}
		if (!idCard.matches("[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
		}
		// The weighted sum of the first 17 digits, mod 11, picks the check character, and a
		// lowercase x is accepted. For 11010519491231002X the sum is 167 and 167 % 11 = 2; index 2
		// of the code string is X, so the number passes.
		return Character.toUpperCase(idCard.charAt(17)) == ID_CHECK_CODES.charAt(sum % 11);
	}

	/**
	 * 车牌号: 省份简称 + 字母 + 5或6位字母/数字, 如 京A12345、粤B1234D
	 */
	public static boolean isCarId(String carId) {
		return carId != null && carId.matches(
				"[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-Z0-9]{5,6}");
	}
}
