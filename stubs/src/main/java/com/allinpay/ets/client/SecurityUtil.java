/* Stand-in for the Allinpay ETS client (not served by Maven Central): only the members this project calls. */
package com.allinpay.ets.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.apache.commons.codec.digest.DigestUtils;

public class SecurityUtil {
    /** MD5 of the UTF-8 text, upper-case hex. */
    public static String MD5Encode(String text) {
        try {
            return DigestUtils.md5Hex(text.getBytes("UTF-8")).toUpperCase();
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks a SHA1withRSA signature over data with the certificate at certPath. */
    public static boolean verifyByRSA(String certPath, byte[] data, byte[] signature) {
        try (InputStream in = new FileInputStream(certPath)) {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
            s.update(data);
            return s.verify(signature);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
