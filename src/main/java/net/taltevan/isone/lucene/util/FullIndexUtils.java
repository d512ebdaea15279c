/*
 * Pads numbers to fixed widths, so non-negative values of the same width compare as text in
 * numeric order.
 */
package net.taltevan.isone.lucene.util;

import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

public class FullIndexUtils {

	/**将一个整数左补0为11位字符串，负数最前为符号“-”*/
	public static String padInteger(long value){
		String v = String.valueOf(value);
		String result = "";
		if(value>=0){
			// Example: 42 becomes "00000000042"; values already 11 digits or longer come back
			// unpadded.
			result = StringUtils.leftPad(v, 11, "0");
		}else{
			v = String.valueOf(-value);
			// The sign goes before the padding: -42 becomes "-00000000042".
			result = "-"+StringUtils.leftPad(v, 11, "0");
		}
		return result;
	}
	
	public static String padInteger(String value){
		return StringUtils.leftPad(value, 11, "0");
	}
	
	public static String formatDouble(double value){
		// Eleven integer digits and six decimals: 3.5 becomes "00000000003.500000".
		DecimalFormat formatter = new DecimalFormat("00000000000.000000");
		return formatter.format(value);
	}
}
