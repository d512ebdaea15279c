/*
 * Decrypts data whose ciphertext, key and IV are all given as Base64 strings. Each one is decoded
 * and passed to AES.decrypt, and the resulting bytes are read as UTF-8 text.
 */
package net.taltevan.isone.commons;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;

import org.apache.commons.codec.binary.Base64;

public class WeixinUtil {

    public static String decrypt(String encrypted,String session_key,String iv) throws InvalidAlgorithmParameterException, UnsupportedEncodingException {
            byte[] bytes = AES.decrypt(Base64.decodeBase64(encrypted),Base64.decodeBase64(session_key),Base64.decodeBase64(iv));
            return new String(bytes,"utf-8");
    }
}
