package net.taltevan.isone.modules.payment.applyimpl.jiaJuQuan;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 家居券报文加解密：DES/CBC/PKCS5Padding，密钥与向量均为8字节的desKey，密文Base64编码，明文UTF-8
 */
public class JiaJuQuanDesUtil {

    public static String encryptDesCipher(String desKey, String plainText) throws Exception {
        return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE, desKey).doFinal(plainText.getBytes("UTF-8")));
    }

    public static String decryptDesCipher(String desKey, String cipherText) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, desKey).doFinal(Base64.decodeBase64(cipherText)), "UTF-8");
    }

    private static Cipher cipher(int mode, String desKey) throws Exception {
        byte[] keyBytes = desKey.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(keyBytes, 0, 8));
        return cipher;
    }
}
