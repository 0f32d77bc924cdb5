/*
 * Static regular-expression checks for nicknames and masking of phone numbers.
 */
package cn.allezo.camera.utils;

/**
 * 输入检查和显示用的小工具
 */
public class ValidatorTool {

	/** 昵称：2到12位的中文、字母、数字或下划线（见 nick_rule） */
	public static boolean isNick(String nick) {
		return nick != null && nick.matches("[\\u4e00-\\u9fa5A-Za-z0-9_]{2,12}");
	}

	/** 隐藏11位手机号的中间四位，例如 138****0001；不是手机号的原样返回 */
	public static String hidPhoneNum(String phone) {
		// Keeps characters 0-2 and 7-10: 13800000001 becomes 138****0001. Null is returned as
		// null.
		return phone != null && phone.matches("\\d{11}") ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}
}
