/*
 * Derives a pinyin syllable or index letter from the first usable character of a string using
 * pinyin4j. getInitialPinYin scans the trimmed input and stops at the first Chinese character,
 * ASCII letter or digit. getInitialABC and getUpperCaseInitialABC cut that result down to one
 * character.
 */
package net.taltevan.isone.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.lang.StringUtils;

public class PinYinUtil {
	private static Pattern abcPattern = Pattern.compile("^[A-Za-z]+$");
	private static Pattern digitPattern = Pattern.compile("^[0-9]+$");
	/**
	 * 返回 getInitialPinYin 结果的首字母：汉字取拼音首字母，字母原样返回，数字取其拼音首字母，
	 * 都没有则返回空字符串
	 * */
	public static String getInitialABC(String s) throws Exception{
		String result = getInitialPinYin(s);
		if (StringUtils.isBlank(result)) {
			return result;
		}
		// Letters keep their case here, so "bob" gives "b"; only getUpperCaseInitialABC
		// uppercases.
		return result.substring(0, 1);
	}
	
	/**
	 * 同 getInitialABC，返回大写形式
	 * */
	public static String getUpperCaseInitialABC(String s) throws Exception{
		String result = getInitialABC(s);
		if (StringUtils.isBlank(result)) {
			return result;
		}
		return result.substring(0, 1).toUpperCase();
	}
	
	/**
	 * 返回首个汉字、字母或数字所对应的串：汉字返回小写拼音，字母原样返回，数字返回其拼音，
	 * 其他字符跳过，都没有则返回空字符串
	 * */
	public static String getInitialPinYin(String s){
		// Output is lowercase, without tone marks or numbers, with ü kept as the Unicode letter
		// rather than v.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		char[] input = s.trim().toCharArray();
		String result = "";
		try{
			for (int i = 0; i < input.length; i++) {
				char firstChar = input[i];
				String cs = Character.toString(firstChar);
				// Only the basic CJK range U+4E00 to U+9FA5 counts as Chinese. Any other character
				// goes to the letter and digit checks, and is skipped if neither matches.
				if (cs.matches("[\u4e00-\u9fa5]+")) {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(firstChar, format);
					// For a character with several readings, the first one pinyin4j lists is
					// taken. If no array is returned, the loop moves on to the next character.
					if (temp!=null && temp[0]!=null) {
						result = temp[0];
						break;
					}
				}else {
					if (isAbc(cs)) {
						result = cs;
						break;
					}else if (isDigit(cs)) {
						// A digit gives its Chinese reading, so "7" gives "qi" and getInitialABC
						// then returns "q".
						result = getDigitPinYin(Integer.parseInt(cs));
						break;
					}
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// Each assignment to result is followed by break, so on this exception result is still
			// the empty string.
			e.printStackTrace();
		}
		return result;
	}
	
	private static boolean isAbc(String s){
		Matcher matcher = abcPattern.matcher(s);
		return matcher.matches();
	}
	
	private static boolean isDigit(String s){
		Matcher matcher = digitPattern.matcher(s);
		return matcher.matches();
	}
	
	private static String getDigitPinYin(int number){
		// Indexed by digit value. Only 0 to 9 reach it, because isDigit is tested on a single
		// ASCII character.
		String[] pinyin = {"ling","yi","er","san","si","wu","liu","qi","ba","jiu"};
		return pinyin[number];
	}
}
