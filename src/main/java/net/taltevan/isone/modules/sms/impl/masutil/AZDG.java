package net.taltevan.isone.modules.sms.impl.masutil;

import java.nio.charset.Charset;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * AzDG encryption of the cloud MAS login fields: each byte is XORed with a random MD5 key that
 * travels beside it, the result is XORed with the MD5 of the shared key, then Base64-encoded.
 */
public class AZDG {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Random RANDOM = new Random();

    public static String encrypt(String txt, String key) {
        byte[] encryptKey = DigestUtils.md5Hex(String.valueOf(RANDOM.nextInt(32001))).getBytes(UTF8);
        byte[] data = txt.getBytes(UTF8);
        byte[] tmp = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte k = encryptKey[i % encryptKey.length];
            tmp[2 * i] = k;
            tmp[2 * i + 1] = (byte) (data[i] ^ k);
        }
        return new String(Base64.encodeBase64(passportKey(tmp, key)), UTF8);
    }

    private static byte[] passportKey(byte[] txt, String key) {
        byte[] encryptKey = DigestUtils.md5Hex(key).getBytes(UTF8);
        byte[] out = new byte[txt.length];
        for (int i = 0; i < txt.length; i++) {
            out[i] = (byte) (txt[i] ^ encryptKey[i % encryptKey.length]);
        }
        return out;
    }
}
