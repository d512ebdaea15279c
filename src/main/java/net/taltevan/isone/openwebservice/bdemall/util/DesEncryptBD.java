/*
 * Encrypts and decrypts GBK text with single DES in ECB mode without cipher padding, carrying the
 * ciphertext as hex. encrypt turns the text into GBK bytes and lets desEncrypt zero-fill them to
 * whole 8-byte blocks before hex-encoding the result. decrypt decodes the hex, runs desDecrypt and
 * cuts the plaintext at its first zero byte. Failures are printed and returned as null, never
 * thrown.
 */
package net.taltevan.isone.openwebservice.bdemall.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class DesEncryptBD {
	/**
	 * data 加密数据 , key 密钥
	 *
	 */
	public static String encrypt(String data, String key) {
		try {
			byte[] enByte = desEncrypt(key.getBytes("GBK"),
					data.getBytes("GBK"));
			// The hex is lowercase and twice the ciphertext length, for example 16 characters for
			// one 8-byte block.
			return new String(Hex.encodeHex(enByte));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * data 解密数据 , key 密钥
	 *
	 */
	public static String decrypt(String data, String key) {
		try {
			byte[] dataBuff = Hex.decodeHex(data.toCharArray());
			// Hex that is not a whole number of 8-byte blocks makes desDecrypt return null, and
			// the loop below then fails and ends in null.
			byte[] decByte = desDecrypt(key.getBytes("GBK"), dataBuff);
			for (int i = 0; i < decByte.length; i++) {
				// 解密串中的所有后面的零都将会去掉
				if (decByte[i] == 0x00) {
					// Cuts at the first zero byte, so text that itself contains 0x00 is shortened;
					// with no zero byte the method falls through to null.
					return new String(decByte, 0, i, "GBK");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * key 密钥 src 加密数据
	 *
	 */
	public static byte[] desEncrypt(byte[] keyByte, byte[] src) {
		try {
			SecretKey deskey = new SecretKeySpec(keyByte, "DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			int srcLength = src.length;
			// Always adds 1 to 8 zero bytes: 5 bytes grow to 8 and 8 bytes grow to 16, so a
			// decrypted text always has a 0x00 after it.
			int length = 8 - (srcLength) % 8 + srcLength;
			byte[] newSrc = new byte[length];
			System.arraycopy(src, 0, newSrc, 0, srcLength);
			return cipher.doFinal(newSrc);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("示例Des加密出错!");
		}
		return null;
	}

	/**
	 * key 密钥 src 解密数据
	 *
	 */
	public static byte[] desDecrypt(byte[] keybyte, byte[] src) {
		try {
			SecretKey deskey = new SecretKeySpec(keybyte, "DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, deskey);
			return cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("示例Des解密出错!");
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		String key = "12345678";
		String data = "你好！";
		String result = encrypt(data, key);
		System.out.println("加密后内容为：" + result);
		String decryResult = decrypt(result, key);
		System.out.println("解密后内容为：" + decryResult);
	}
}
