/*
 * Encrypts and decrypts strings with Triple DES in CBC mode. Both directions take the key as hex
 * text, decoded by hexStringToByteArray, and the IV as decimal digits, decoded by strToByte.
 * Ciphertext travels as Base64, so a round trip needs the same key and IV strings on both sides.
 */
package net.taltevan.isone.security;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.taltevan.isone.commons.Base64Coder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class DesService {

    /**
     * DESede uses 8-byte blocks, so Cipher.init rejects an IV that is not 8 bytes long, which
     * means the IV string must be 8 digits.
     */
    private static String algorithm = "DESede/CBC/PKCS5Padding";

    public static String encString(String srcString, String desInitValue, String thirdDesKey) throws Exception {

        IvParameterSpec ivspec = new IvParameterSpec(strToByte(desInitValue));

        Cipher encryptCipher = Cipher.getInstance(algorithm);

        encryptCipher.init(Cipher.ENCRYPT_MODE, getKey(thirdDesKey), ivspec);

        // Plaintext bytes use the platform default charset, which decString also uses to rebuild
        // the text.
        return new String(net.taltevan.isone.commons.Base64Coder.encode(encryptCipher.doFinal(srcString.getBytes())));
    }

    public static String decString(String encString, String desInitValue, String thirdDesKey) throws Exception {

        IvParameterSpec ivspec = new IvParameterSpec(strToByte(desInitValue));

        Cipher decryptCipher = Cipher.getInstance(algorithm);

        decryptCipher.init(Cipher.DECRYPT_MODE, getKey(thirdDesKey), ivspec);

        // Base64 text is ASCII, so reading it as ISO-8859-1 keeps its bytes unchanged for
        // decoding.
        return new String(decryptCipher.doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(encString.getBytes("ISO-8859-1"))));
    }

    /**
     * 获得密钥。
     */
    public static Key getKey(String keyHex) throws Exception {
        SecretKeySpec myKey = new SecretKeySpec(hexStringToByteArray(keyHex), "DESede");
        return myKey;
    }

    /**
     * Reads two hex digits per byte, high digit first, in either case: "0A1f" gives {0x0A, 0x1F},
     * and "AF" gives 10*16+15 = 175, stored as byte -81. A trailing odd digit is dropped because
     * the length is halved, and any non-hex character counts as zero.
     */
    public static byte[] hexStringToByteArray(String hex) throws Exception {
        byte[] buf = new byte[(hex.length()) / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (chr2hex((hex.substring(i * 2, i * 2 + 1))) * 16 + chr2hex((hex.substring(i * 2 + 1,
                    i * 2 + 2))));
        }
        return buf;
    }

    private static byte chr2hex(String chr) throws Exception {
        chr = chr.toUpperCase();
        if (chr.equals("0")) return 0x00;
        if (chr.equals("1")) return 0x01;
        if (chr.equals("2")) return 0x02;
        if (chr.equals("3")) return 0x03;
        if (chr.equals("4")) return 0x04;
        if (chr.equals("5")) return 0x05;
        if (chr.equals("6")) return 0x06;
        if (chr.equals("7")) return 0x07;
        if (chr.equals("8")) return 0x08;
        if (chr.equals("9")) return 0x09;
        if (chr.equals("A")) return 0x0A;
        if (chr.equals("B")) return 0x0B;
        if (chr.equals("C")) return 0x0C;
        if (chr.equals("D")) return 0x0D;
        if (chr.equals("E")) return 0x0E;
        if (chr.equals("F")) return 0x0F;
        return 0x00;
    }

    /**
     * Each decimal digit becomes one byte of that value, so "12345678" yields {1,2,3,4,5,6,7,8}.
     * Input that StringUtils.isNumeric rejects yields null.
     */
    public static byte[] strToByte(String src) throws Exception{
        if(!StringUtils.isNumeric(src)) return null;
        List l = new ArrayList();
        for( int i=0;i<src.length();i++){
            l.add(Byte.parseByte(String.valueOf( src.charAt(i))));
        }

        byte[] bra = new byte[l.size()];
        for( int j=0;j<bra.length;j++){
            bra[j] = (Byte)l.get(j);
        }
        return bra;
    }
}
