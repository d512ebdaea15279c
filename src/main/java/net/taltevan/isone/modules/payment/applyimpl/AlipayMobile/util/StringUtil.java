/*
 * Null-safe string checks, where blank means null, empty or made only of whitespace.
 */
package net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util;

/**
 * 字符串判断工具
 */
public class StringUtil {

    /**
     * null、空串或只含空白字符时为true
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        // Any one character that is not whitespace makes the string not blank, so "  a " gives
        // false.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 两个字符串相等（都为null时也相等）
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
