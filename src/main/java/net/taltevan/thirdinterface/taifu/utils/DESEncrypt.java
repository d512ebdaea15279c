/*
 * Encrypts and decrypts strings with DES, turning ciphertext into Base64 text and back. The key
 * string is used as UTF-8 bytes both to build the secret key and as the IV in both directions.
 * Neither method throws: any failure is printed with its stack trace and null is returned.
 */
package net.taltevan.thirdinterface.taifu.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES加密， 加密算法是必须使用用CBC模式，填充模式为PKCS5Padding 初始化向量Key，与登录密码Key相同
 */
public class DESEncrypt {

    // 加密方法
    public static String encrypt(String data, String key) {
        try {
            byte[] byteKey = key.getBytes("UTF-8");// 转换为字符数组
            // DESKeySpec uses the first 8 key bytes and throws if fewer are given; the catch below
            // turns that into null.
            DESKeySpec desKeySpec = new DESKeySpec(byteKey);// 初始化
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);// 得到秘密密钥
            // 算法，对data数据进行秘密密钥加密
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec param = new IvParameterSpec(byteKey);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, param);
            // The plaintext is encoded as UTF-8, and decrypt decodes with UTF-8, so non-ASCII text
            // round-trips.
            byte[] encryptedData = cipher.doFinal(data.getBytes("UTF-8"));
            // 由于加密后是的byte码会出现乱码，因此将其转为BASE64
            return Base64.encodeBase64String(encryptedData);
        } catch (Exception e) {
            System.err.println("DES算法，加密数据出错!");
            e.printStackTrace();
            return null;
        }
    }

    // 解密方法
    public static String decrypt(String data, String key) {
        try {
            byte[] byteKey = key.getBytes("UTF-8");// 转换为字符数组
            DESKeySpec desKeySpec = new DESKeySpec(byteKey);// 初始化
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);// 得到秘密密钥
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(byteKey);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Undoes the Base64 step of encrypt before the bytes reach the cipher.
            byte[] byteData = Base64.decodeBase64(data);
            byte[] decryptedData = cipher.doFinal(byteData);
            return new String(decryptedData, "UTF-8");// 返回字符串
        } catch (Exception e) {
            System.err.println("DES算法，解密出错。");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Round-trip demo: encrypts a sample string, prints the Base64 form, then decrypts it and
     * prints the result, which should equal the input.
     */
    public static void main(String[] args) throws Exception{
        String plainText = "Abc123";
        // 直接取密钥就是加密密钥
        String password = "CHANGEME";
        String result = encrypt(plainText, password);
        System.out.println("加密后内容为：" + result);
        String decryResult = decrypt(result, password);
        System.out.println("解密后内容为：" + decryResult);
    }

}
