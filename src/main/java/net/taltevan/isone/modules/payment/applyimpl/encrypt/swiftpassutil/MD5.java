/*
 * Computes this channel's sign by appending the key directly to the text, hashing it with
 * Md5Encrypt in the given charset, and upper-casing the result.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.swiftpassutil;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;

/**
 * 威富通MD5签名
 */
public class MD5 {

    /**
     * 对text接上key后按charset做MD5，返回大写十六进制串
     */
    public static String sign(String text, String key, String charset) {
        return Md5Encrypt.md5(text + key, charset).toUpperCase();
    }
}
