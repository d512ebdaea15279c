package net.taltevan.thirdinterface.jfshare.service;

import java.security.MessageDigest;

/**
 * The signing digest of the points-exchange interfaces: the SMS gateways' MD5 (32 upper-case hex
 * characters of the UTF-8 text), and the same of the text in another charset.
 */
public class MD5 extends net.taltevan.isone.modules.sms.MD5 {

    public String getMD5ofChsStr(String inbuf, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(inbuf.getBytes(charset));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
