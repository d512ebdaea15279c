/* Stand-in for the CSII/CEB merchant payment client (not served by Maven Central): only the members this project calls. */
package com.csii.payment.client.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;

/**
 * SHA1withRSA over the GBK text, Base64. cebmerchant.properties on the class path names the
 * merchant's PKCS#12 key (merchantKeyPath, merchantKeyPassword) and the gateway's certificate
 * (payGateCertPath).
 */
public class CebMerchantSignVerify {
    public static String merchantSignData_ABA(String plain) {
        try {
            Properties cfg = config();
            char[] pwd = cfg.getProperty("merchantKeyPassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(cfg.getProperty("merchantKeyPath"))) {
                ks.load(in, pwd);
            }
            PrivateKey key = null;
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && key == null; ) {
                String alias = e.nextElement();
                if (ks.isKeyEntry(alias)) key = (PrivateKey) ks.getKey(alias, pwd);
            }
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(plain.getBytes("GBK"));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException("CEB signing failed", e);
        }
    }

    public static boolean merchantVerifyPayGate_ABA(String signature, String plain) {
        try (InputStream in = new FileInputStream(config().getProperty("payGateCertPath"))) {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
            s.update(plain.getBytes("GBK"));
            return s.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Properties config() throws Exception {
        Properties p = new Properties();
        try (InputStream in = CebMerchantSignVerify.class.getResourceAsStream("/cebmerchant.properties")) {
            if (in == null) throw new Exception("cebmerchant.properties not found on the class path");
            p.load(in);
        }
        return p;
    }
}
