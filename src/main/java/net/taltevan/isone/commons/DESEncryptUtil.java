package net.taltevan.isone.commons;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.taltevan.encryption.EncryptUtils;

import org.apache.commons.codec.binary.Hex;

/**
 * Triple DES (DESede/CBC/PKCS5Padding) of UTF-8 text with hexadecimal cipher text, as the
 * exchange parties sign their data: the key's UTF-8 bytes are cut or zero-padded to 24 bytes and
 * the iv is 8 characters. Failures give "" (printed), which the callers take as "not valid".
 */
public class DESEncryptUtil {

    public static String encSign(String key, String iv, String data) {
        try {
            return Hex.encodeHexString(EncryptUtils.encryptDes3(key24(key), data.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decSign(String key, String iv, String data) {
        try {
            byte[] plain = EncryptUtils.decryptDes3(key24(key), Hex.decodeHex(data.toCharArray()), iv.getBytes(StandardCharsets.UTF_8));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static byte[] key24(String key) {
        return Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
    }
}
