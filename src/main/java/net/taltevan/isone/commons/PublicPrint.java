/*
 * Static display helpers: swapping hyphens and underscores, joining a phone and a mobile number,
 * writing an amount in uppercase Chinese currency, and checking for an all-digit string. The
 * methods share no state.
 */
package net.taltevan.isone.commons;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 公共打印类
 * 
 */
public class PublicPrint {
	/**
	 * 处理 "-"和"_"的显示
	 * 
	 * @param character
	 * @return
	 */
	public static String characterConversion(String character) {
		// Null passes through unchanged.
		if (null == character) {
			return null;
		}
		return character.replace("_", "-");
	}

	/**
	 * 处理 "-"和"_"的显示
	 * 
	 * @param character
	 * @return
	 */
	public static String characterConversionDesc(String character) {
		if (null == character) {
			return null;
		}
		return character.replace("-", "_");
	}

	/**
	 * Both arguments must be non-null, since trim runs before each blank test. If both are filled
	 * the result is "phone/mobile", if both are blank it is 未定义, and otherwise it is the filled
	 * one alone.
	 */
	public static String getPhoneAndMobile(String phone, String mobile) {

		String phoneAndMobile = null;
		if (!StringUtils.isBlank(phone.trim()) && !StringUtils.isBlank(mobile.trim())) {// 都填值的情况
			phoneAndMobile = phone + "/" + mobile;
		} else {
			if (StringUtils.isBlank(phone.trim()) && StringUtils.isBlank(mobile.trim())) {// 两个都没填值
				phoneAndMobile = "未定义";
			}
			if (phoneAndMobile != "未定义") {// 有一个值没填情况
				if (StringUtils.isBlank(phone.trim())) {
					phoneAndMobile = mobile;
				}
				if (StringUtils.isBlank(mobile.trim())) {
					phoneAndMobile = phone;
				}
			}
		}

		return phoneAndMobile;
	}

	public static String changToBig(double value) {

		char[] hunit = { '拾', '佰', '仟' }; // 段内位置表示
		char[] vunit = { '万', '亿' };
		char[] digit = { '零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖' }; // 数字表示
		// Going through Double.toString and BigDecimal keeps 1.15 as exactly 115 cents, and
		// longValue drops anything past the cents.
		BigDecimal b1 = new BigDecimal(Double.toString(value));
		BigDecimal b2 = new BigDecimal(Double.toString(100));
		BigDecimal b3 = b2.multiply(b1);
		long midVal = b3.longValue();
		String head = null;
		String rail = null;
		String valStr = String.valueOf(midVal);
		// A one-digit count such as 5 for 0.05 has no yuan part, so head is "00" and the digit is
		// padded to "05" below.
		if (-1 == (valStr.length() - 2)) {
			head = "00";
		} else {
			head = valStr.substring(0, valStr.length() - 2);
		}
		if (-1 == (valStr.length() - 2)) {
			rail = valStr.substring(valStr.length() - 1);
		} else {
			rail = valStr.substring(valStr.length() - 2);
		}

		String prefix = "";
		String suffix = "";
		if (rail.equals("00")) {
			suffix = "整";
		} else if (rail.length() == 1) {
			String temp = rail;
			rail = "0" + temp;
			suffix = digit[rail.charAt(1) - '0'] + "分";
		} else {
			suffix = digit[rail.charAt(0) - '0'] + "角" + digit[rail.charAt(1) - '0'] + "分";
		}
		char[] chDig = head.toCharArray();// 把整数部分转化成字符数组
		char zero = '0';
		byte zeroSerNum = 0;
		boolean preZero = false;

		for (int i = 0; i < chDig.length; i++) { // 循环处理每个数字
			// For head "10005", the first digit has idx 0 and vidx 1, giving 壹万. The three zeros
			// set preZero, and the final 5 adds a single 零, giving 壹万零伍.
			int idx = (chDig.length - i - 1) % 4;// 取段内位置
			int vidx = (chDig.length - i - 1) / 4;// 取段位置
			if (chDig[i] == zero) {
				preZero = true;
				zeroSerNum++;
				// A group that ends in zeros still gets its 万 or 亿, unless the run of zeros
				// reaching its end is four or longer, that is, the whole group was zero.
				if (idx == 0 && vidx > 0 && zeroSerNum < 4) {
					prefix += vunit[vidx - 1];
					preZero = false;
				}
				continue;
			}
			zeroSerNum = 0;
			if (preZero) {
				prefix += digit[0];// digit[0]
				preZero = false;
			}
			prefix += digit[chDig[i] - '0'];// 转化该数字表示
			if (idx > 0)
				prefix += hunit[idx - 1];
			if (idx == 0 && vidx > 0) {
				prefix += vunit[vidx - 1];// 段结束位置应该加上段名如万,亿
			}
		}

		if (prefix.length() > 0)
			prefix += '圆';// 如果整数部分存在,则有圆的字样
		// Stripping 零分 turns 1.50 into 壹圆伍角. An input of 0 leaves nothing, so the fallback gives
		// 零圆整.
		String amounttitle = prefix + suffix.replace("零分", "");
		if (amounttitle.length() == 0)
			amounttitle = "零圆整";

		return amounttitle;
	}

	/**
	 * 判断数字
	 * 
	 * @param text
	 * @return
	 */
	public static boolean isNumeric(String text) {
		// The whole string must match, so an empty string, a sign or a decimal point returns
		// false.
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher isNum = pattern.matcher(text);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

}
