/*
 * Reads fixed-offset parts of a message held as ASCII hex characters in a byte array.
 * getBitMapValue decodes the 16 hex characters after the header and field 0 into field numbers,
 * and getMessageContent strips the header and tail. Offsets count characters, so each array byte
 * is one hex digit.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 8583报文解析。报文为十六进制串的字节：
 * 头16位（"02"、4位长度、10位TPDU）、0域4位、位图16位、其余各域、结尾4位
 */
public class ParseUtil {

    private static final int HEAD_LENGTH = 16;
    private static final int TAIL_LENGTH = 4;
    /**
     * The bitmap starts after the 16-character header and the 4-character field 0, at index 20.
     */
    private static final int BITMAP_OFFSET = HEAD_LENGTH + 4;

    /**
     * Null or empty input gives false; Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 批次号：交易时间yyyyMMddHHmmss中的yyMMdd
     */
    public static String getBatchBill(String dateTimeStr) {
        // Takes characters 2-7, so a yyyyMMddHHmmss value yields yyMMdd; input shorter than 8
        // characters throws.
        return dateTimeStr.substring(2, 8);
    }

    /**
     * 报文中依次出现的域号：0、1（位图），以及位图中置1的2至64域
     */
    public static List<String> getBitMapValue(byte[] messageBytes) throws Exception {
        // Needs at least 36 bytes: the 20 before the bitmap plus the 16 bitmap characters.
        if (messageBytes == null || messageBytes.length < BITMAP_OFFSET + 16) {
            throw new Exception("8583报文长度错误");
        }
        // ISO-8859-1 maps each byte to one char, so the hex characters are read unchanged.
        String bitMapHex = new String(messageBytes, BITMAP_OFFSET, 16, "ISO-8859-1");
        List<String> fields = new ArrayList<String>();
        fields.add("0");
        fields.add("1");
        for (int i = 0; i < 16; i++) {
            int nibble = Character.digit(bitMapHex.charAt(i), 16);
            if (nibble < 0) {
                throw new Exception("8583位图错误");
            }
            for (int b = 0; b < 4; b++) {
                int field = i * 4 + b + 1;
                // Field 1 is already listed unconditionally, so its bit is skipped and only fields
                // 2-64 come from bits; a first character "7" (0111) adds 2, 3 and 4.
                if (field > 1 && (nibble & (0x8 >>> b)) != 0) {
                    fields.add(String.valueOf(field));
                }
            }
        }
        return fields;
    }

    /**
     * 去掉报文头和结尾后的内容（从0域起）
     */
    public static byte[] getMessageContent(byte[] messageBytes) throws Exception {
        if (messageBytes == null || messageBytes.length < HEAD_LENGTH + TAIL_LENGTH) {
            throw new Exception("8583报文长度错误");
        }
        // A message of exactly 20 bytes yields an empty array.
        byte[] content = new byte[messageBytes.length - HEAD_LENGTH - TAIL_LENGTH];
        System.arraycopy(messageBytes, HEAD_LENGTH, content, 0, content.length);
        return content;
    }
}
