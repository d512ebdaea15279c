package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 财付通MD5签名
 */
public class MD5Util {

    /**
     * 按charsetname编码后做MD5，返回小写十六进制串；charsetname为空时按平台默认编码
     */
    public static String MD5Encode(String origin, String charsetname) {
        try {
            byte[] bytes = (charsetname == null || "".equals(charsetname)) ? origin.getBytes() : origin.getBytes(charsetname);
            return DigestUtils.md5Hex(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("不支持的编码:" + charsetname, e);
        }
    }
}
