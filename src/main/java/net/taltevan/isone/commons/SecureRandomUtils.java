/*
 * Produces random hex strings and byte arrays from one shared SecureRandom. Creating an instance
 * reseeds that shared generator with 32 freshly generated seed bytes.
 */
package net.taltevan.isone.commons;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

public class SecureRandomUtils {
    public SecureRandomUtils(){
        byte[] seed = ran.generateSeed(32);
        ran.setSeed(seed);
    }

    static SecureRandom ran = new SecureRandom();

    /**
     * 返回原型为：
     * 0123456789abcdef...的ASCII码, 由'0'-'9' 和'a'-'f'组成
     * @param len
     * @return
     */
    public static String getRanString(int len){
        // Each byte gives two hex characters, so len/2+1 bytes give at least len+1 characters. For
        // len 5, three bytes give six characters, which are cut to five.
        int byteLen = len/2 + 1;
        byte[] bytes = new byte[byteLen];
        ran.nextBytes(bytes);
        String ret = Hex.encodeHexString(bytes);
        return ret.substring(0, len);
    }

    public static byte[] getRanBytes(int len) {
        byte[] bytes = new byte[len];
        ran.nextBytes(bytes);
        return bytes;
    }
}
