package net.taltevan.thirdinterface.jfshare.service;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The signing digest of the points-exchange interfaces: the SMS gateways' MD5 (32 upper-case hex
 * characters of the UTF-8 text), and the same of the text in another charset.
 */
public class MD5 extends net.taltevan.isone.modules.sms.MD5 {

    public String getMD5ofChsStr(String inbuf, String charset) {
        return DigestUtils.md5Hex(inbuf.getBytes(Charset.forName(charset))).toUpperCase();
    }
}
