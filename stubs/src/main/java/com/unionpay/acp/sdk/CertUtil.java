/* Stand-in for the UnionPay ACP SDK (not served by Maven Central): only the members this project calls. */
package com.unionpay.acp.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Loads the merchant's signing key and the gateway's certificates (by serial number) from SDKConfig. */
public class CertUtil {
    static PrivateKey signKey;
    static String signCertId;
    static final Map<String, X509Certificate> validateCerts = new HashMap<String, X509Certificate>();

    /**
     * Unlike the ACP SDK, whose init also loads the encryption certificate, this stub reads only
     * the signing key and the verification certificates.
     */
    public static void init() throws Exception {
        SDKConfig cfg = SDKConfig.getConfig();
        char[] pwd = cfg.getSignCertPwd() == null ? new char[0] : cfg.getSignCertPwd().toCharArray();
        KeyStore ks = KeyStore.getInstance(cfg.getSignCertType());
        try (InputStream in = new FileInputStream(cfg.getSignCertPath())) {
            ks.load(in, pwd);
        }
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) {
                signKey = (PrivateKey) ks.getKey(alias, pwd);
                signCertId = ((X509Certificate) ks.getCertificate(alias)).getSerialNumber().toString();
                break;
            }
        }
        validateCerts.clear();
        File[] files = new File(cfg.getValidateCertDir()).listFiles((d, n) -> n.toLowerCase().endsWith(".cer"));
        if (files == null) return;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                X509Certificate c = (X509Certificate) cf.generateCertificate(in);
                validateCerts.put(c.getSerialNumber().toString(), c);
            }
        }
    }
}
