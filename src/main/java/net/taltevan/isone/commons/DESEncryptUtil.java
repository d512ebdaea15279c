package net.taltevan.isone.commons;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Triple DES (DESede/CBC/PKCS5Padding) of UTF-8 text with hexadecimal cipher text, as the
 * exchange parties sign their data: the key's UTF-8 bytes are cut or zero-padded to 24 bytes and
 * the iv is 8 characters. Failures give "" (printed), which the callers take as "not valid".
 */
public class DESEncryptUtil {

    public static String encSign(String key, String iv, String data) {
        try {
            return Hex.encodeHexString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decSign(String key, String iv, String data) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Hex.decodeHex(data.toCharArray()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
