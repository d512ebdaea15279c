package net.taltevan.isone.modules.sms;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest of a string as 32 upper-case hex characters, used to sign gateway requests.
 */
public class MD5 {

    public String getMD5ofStr(String inbuf) {
        return DigestUtils.md5Hex(inbuf).toUpperCase();
    }
}
