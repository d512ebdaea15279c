/*
 * Hashes origin, encoded in charsetname, with Md5Encrypt and returns that digest unchanged; case
 * conversion is left to callers such as RequestHandler.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;

/**
 * 财付通MD5签名
 */
public class MD5Util {

    /**
     * 按charsetname编码后做MD5，返回小写十六进制串；charsetname为空时按平台默认编码
     */
    public static String MD5Encode(String origin, String charsetname) {
        return Md5Encrypt.md5(origin, charsetname);
    }
}
