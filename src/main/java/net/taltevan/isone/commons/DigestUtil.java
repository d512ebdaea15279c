package net.taltevan.isone.commons;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

/**
 * Message digests of text, as stored for passwords and sent in links.
 */
public class DigestUtil {

    /** The Base64 text of the digest of the UTF-8 bytes of text; algorithm is e.g. "SHA" or "MD5". */
    public static String digestString(String text, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return Base64.encodeBase64String(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
