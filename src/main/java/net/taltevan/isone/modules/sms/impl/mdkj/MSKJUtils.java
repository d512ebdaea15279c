package net.taltevan.isone.modules.sms.impl.mdkj;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Signing for the MDKJ gateway, which takes the password as the upper-case MD5 hex of account
 * followed by password.
 */
public class MSKJUtils {

    public static String getMD5(String sourceStr) {
        return DigestUtils.md5Hex(sourceStr).toUpperCase();
    }
}
