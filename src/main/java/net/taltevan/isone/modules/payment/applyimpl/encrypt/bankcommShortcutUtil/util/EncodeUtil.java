/*
 * Converts between strings, packed BCD bytes and hex text for building messages; the int form of
 * bcd pads with addBlankLeft and then reuses the string form.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util;

import org.apache.commons.codec.binary.Hex;

/**
 * 8583报文的BCD压缩与十六进制转换
 */
public class EncodeUtil {

    /**
     * 把数字（或十六进制）字符串按半字节压缩，长度为奇数时左补0；"0200"为{0x02,0x00}
     */
    public static byte[] bcd(String value) {
        // "123" becomes "0123", then {0x01,0x23}.
        if (value.length() % 2 != 0) {
            value = "0" + value;
        }
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Radix 16 also accepts a-f and A-F, so "1A" packs to 0x1A; any other character
            // throws.
            int high = Character.digit(value.charAt(2 * i), 16);
            int low = Character.digit(value.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("不是数字串:" + value);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * 把十进制数压成byteLength个字节的BCD码；25、1字节为{0x25}
     */
    public static byte[] bcd(int value, int byteLength) {
        String digits = String.valueOf(value);
        // For a negative number the '-' is counted as a digit here, and it then fails the digit
        // check in bcd(String).
        if (digits.length() > byteLength * 2) {
            throw new IllegalArgumentException("长度超出:" + value);
        }
        // 25 with 2 bytes pads to "0025" and gives {0x00,0x25}.
        return bcd(addBlankLeft(digits, byteLength * 2 - digits.length(), "0"));
    }

    /**
     * 大写十六进制串
     */
    public static String hex(byte[] bytes) {
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    /**
     * 在value左边补count个pad
     */
    public static String addBlankLeft(String value, int count, String pad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(pad);
        }
        return sb.append(value).toString();
    }

    /**
     * 十六进制串还原为字节后按charset解码
     */
    public static String toStringHex(String hex, String charset) throws Exception {
        // Throws if hex has odd length or a non-hex character; charset must be a name the JVM
        // supports.
        return new String(Hex.decodeHex(hex.toCharArray()), charset);
    }
}
