/*
 * Returns lowercase hex MD5 of text encoded in a chosen charset.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 支付宝MD5签名
 */
public class Md5Encrypt {

    /**
     * 对text按charset编码后做MD5，返回小写十六进制串；charset为空时按平台默认编码
     */
    public static String md5(String text, String charset) {
        return DigestUtils.md5Hex(getBytes(text, charset));
    }

    static byte[] getBytes(String text, String charset) {
        if (charset == null || charset.length() == 0) {
            // An empty or null charset falls back to the platform default encoding.
            return text.getBytes();
        }
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset becomes an unchecked exception instead of a silent fallback.
            throw new RuntimeException("不支持的编码:" + charset, e);
        }
    }
}
