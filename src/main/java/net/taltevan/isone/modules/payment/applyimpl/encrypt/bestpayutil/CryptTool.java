/*
 * One-step MD5 helper; the whole string to be signed, key included, is built by the caller and
 * passed in as src.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bestpayutil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 翼支付签名工具
 */
public class CryptTool {

    /**
     * UTF-8编码后做MD5，返回大写十六进制串
     */
    public static String md5Digest(String src) throws Exception {
        return DigestUtils.md5Hex(src.getBytes("UTF-8")).toUpperCase();
    }
}
