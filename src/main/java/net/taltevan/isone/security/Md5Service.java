package net.taltevan.isone.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * MD5 digests, and reversible encryption of text under a text key: AES-128 (ECB, PKCS5 padding)
 * keyed by the MD5 digest of the key, with the cipher text as lower-case hex, so that it can go
 * into cookies and URLs as it is.
 */
public class Md5Service {

    public static String byte2hex(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    public static String md5Hex(String text) {
        return byte2hex(md5(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encString(String text, String key) {
        try {
            return byte2hex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text that encString gave encText for; null when encText is not such a text. */
    public static String decString(String encText, String key) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(Hex.decodeHex(encText.toCharArray()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(md5(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return cipher;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
