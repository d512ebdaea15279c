/*
 * Returns lowercase hex MD5 of bytes, computed by commons-codec.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要工具
 */
public class MD5Util {

    /**
     * 返回小写十六进制的MD5摘要
     */
    public static String md5Hex(byte[] data) {
        return DigestUtils.md5Hex(data);
    }
}
