/*
 * Computes a MAC from hex-text key, vector and message. The message bytes are zero-padded to whole
 * 8-byte blocks and chained through single DES with the key's first 8 bytes. With a key of 16 or
 * more bytes, the chain is finished by a DES decrypt with bytes 8-15 and an encrypt with the first
 * 8 again. The result is the final 8-byte block as 16 upper-case hex digits.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * 报文鉴别码：ANSI X9.9（8字节密钥）或X9.19（16字节密钥）的DES CBC-MAC，
 * 报文为十六进制串，按字节计算，不足8字节的倍数时右补0x00
 */
public class MacUtil {

    /**
     * @param macKey 十六进制密钥（16或32位）
     * @param macVector 十六进制初始向量（16位）
     * @param message 十六进制报文
     * @return 16位大写十六进制MAC
     */
    public static String MAC(String macKey, String macVector, String message) {
        try {
            byte[] key = Hex.decodeHex(macKey.toCharArray());
            byte[] data = Hex.decodeHex(message.toCharArray());
            // The vector is the starting chain value and is replaced by each cipher output; only
            // its first 8 bytes are mixed with data.
            byte[] block = Hex.decodeHex(macVector.toCharArray());
            byte[] leftKey = new byte[8];
            // Keys shorter than 8 bytes throw here and surface as IllegalArgumentException.
            System.arraycopy(key, 0, leftKey, 0, 8);
            int blocks = (data.length + 7) / 8;
            // An empty message still yields one all-zero block, so the MAC is the vector encrypted
            // once.
            if (blocks == 0) {
                blocks = 1;
            }
            byte[] padded = new byte[blocks * 8];
            System.arraycopy(data, 0, padded, 0, data.length);
            for (int i = 0; i < blocks; i++) {
                for (int j = 0; j < 8; j++) {
                    // 10 data bytes give 2 blocks, and the second holds bytes 8-9 followed by six
                    // 0x00 bytes.
                    block[j] ^= padded[i * 8 + j];
                }
                block = des(Cipher.ENCRYPT_MODE, leftKey, block);
            }
            // A key of 9 to 15 bytes stays on the single-DES path.
            if (key.length >= 16) {
                byte[] rightKey = new byte[8];
                System.arraycopy(key, 8, rightKey, 0, 8);
                block = des(Cipher.DECRYPT_MODE, rightKey, block);
                block = des(Cipher.ENCRYPT_MODE, leftKey, block);
            }
            return Hex.encodeHexString(block).toUpperCase();
        } catch (Exception e) {
            throw new IllegalArgumentException("MAC计算失败:" + e.getMessage(), e);
        }
    }

    /**
     * A new ECB cipher per call with no padding, so the input must be a multiple of 8 bytes.
     */
    private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(data);
    }
}
