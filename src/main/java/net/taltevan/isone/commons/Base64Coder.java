package net.taltevan.isone.commons;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 4648 alphabet, with padding). Decoding ignores line breaks and other white space.
 */
public class Base64Coder {

    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        return Base64.getEncoder().encodeToString(text.getBytes(charset));
    }

    public static byte[] decode(char[] data) {
        return decodeToBytes(new String(data));
    }

    /** Decodes to bytes; invalid Base64 throws IllegalArgumentException. */
    public static byte[] decodeToBytes(String data) {
        return Base64.getDecoder().decode(data.replaceAll("\\s", ""));
    }

    /** Decodes to text read as UTF-8. */
    public static String decode(String data) {
        return new String(decodeToBytes(data), StandardCharsets.UTF_8);
    }

    public static String decode(String data, String charset) throws UnsupportedEncodingException {
        return new String(decodeToBytes(data), charset);
    }
}
