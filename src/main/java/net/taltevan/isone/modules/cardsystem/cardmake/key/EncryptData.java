package net.taltevan.isone.modules.cardsystem.cardmake.key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a card making file with a key made by CreateKey, using the same algorithm
 * (makecard.properties).
 */
public class EncryptData {

    public byte[] createEncryptData(byte[] data, byte[] key) throws Exception {
        String algorithm = KeyUtil.getValue("algorithm");
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        return cipher.doFinal(data);
    }
}
