/* Stand-in for the UMPay mobile payment client (not served by Maven Central): only the members this project calls. */
package com.umpay.mpay;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * SHA1withRSA over the UTF-8 text, Base64. umpay_sign.properties on the class path names the
 * merchant's key (privateKeyPath, PKCS#8 DER) and the platform's certificate (platformCertPath).
 */
public class SignUtil {
    public static String doGenerateSign(String data) throws SignEncException {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(config().getProperty("privateKeyPath"))))));
            s.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new SignEncException("signing failed", e);
        }
    }

    public static boolean doCheckSign(String data, String sign) {
        try (InputStream in = new FileInputStream(config().getProperty("platformCertPath"))) {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
            s.update(data.getBytes("UTF-8"));
            return s.verify(Base64.getMimeDecoder().decode(sign));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Properties config() throws Exception {
        Properties p = new Properties();
        try (InputStream in = SignUtil.class.getResourceAsStream("/umpay_sign.properties")) {
            if (in == null) throw new Exception("umpay_sign.properties not found on the class path");
            p.load(in);
        }
        return p;
    }
}
