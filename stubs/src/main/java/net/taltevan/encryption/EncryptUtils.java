/* Stand-in for the maker's encryption library (not served by any registry): only the members this project calls. */
package net.taltevan.encryption;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES (DESede/CBC/PKCS5Padding) with an 8-byte IV. The key's bytes are repeated to the 24
 * bytes DESede takes (a 16-byte key so becomes K1 K2 K1); a longer key uses its first 24 bytes.
 */
public class EncryptUtils {
    public static byte[] encryptDes3(byte[] key, byte[] data, byte[] iv) throws Exception {
        return des3(Cipher.ENCRYPT_MODE, key, data, iv);
    }

    public static byte[] decryptDes3(byte[] key, byte[] data, byte[] iv) throws Exception {
        return des3(Cipher.DECRYPT_MODE, key, data, iv);
    }

    private static byte[] des3(int mode, byte[] key, byte[] data, byte[] iv) throws Exception {
        if (key == null || key.length == 0) throw new IllegalArgumentException("empty 3DES key");
        byte[] k = new byte[24];
        for (int i = 0; i < k.length; i++) k[i] = key[i % key.length];
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(k)), new IvParameterSpec(iv));
        return c.doFinal(data);
    }
}
