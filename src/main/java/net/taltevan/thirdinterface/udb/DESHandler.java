package net.taltevan.thirdinterface.udb;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import net.taltevan.isone.security.DesService;

/**
 * Triple-DES in CBC mode with PKCS5 padding, as the UDB messages use: the key is given in hex,
 * the initial vector as bytes.
 */
public class DESHandler {
    private static final String ALGORITHM = "DESede/CBC/PKCS5Padding";

    private Key key;
    private byte[] desInitValue;

    /**
     * The key made from its hex text.
     */
    public Key getKey(String keyHex) throws Exception {
        return DesService.getKey(keyHex);
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public void setDesInitValue(byte[] desInitValue) {
        this.desInitValue = desInitValue;
    }

    public byte[] encrypt(byte[] src) throws Exception {
        return run(Cipher.ENCRYPT_MODE, src);
    }

    public byte[] decrypt(byte[] src) throws Exception {
        return run(Cipher.DECRYPT_MODE, src);
    }

    private byte[] run(int mode, byte[] src) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, key, new IvParameterSpec(desInitValue));
        return cipher.doFinal(src);
    }
}
