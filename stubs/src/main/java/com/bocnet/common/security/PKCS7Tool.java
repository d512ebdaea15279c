/* Stand-in for the BOC net payment security library (not served by Maven Central): only the members this project calls. */
package com.bocnet.common.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;

import com.infosec.n.PKCS7;

/** Detached PKCS#7 signatures in Base64: a signer holds the merchant's key, a verifier the bank's root certificate. */
public class PKCS7Tool {
    private PrivateKey key;
    private X509Certificate cert;

    public static PKCS7Tool getSigner(String keyStorePath, String keyStorePassword, String keyPassword) throws Exception {
        KeyStore ks = KeyStore.getInstance(keyStorePath.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            ks.load(in, keyStorePassword.toCharArray());
        }
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) {
                PKCS7Tool tool = new PKCS7Tool();
                tool.key = (PrivateKey) ks.getKey(alias, keyPassword.toCharArray());
                tool.cert = (X509Certificate) ks.getCertificate(alias);
                return tool;
            }
        }
        throw new Exception("No private key in " + keyStorePath);
    }

    public static PKCS7Tool getVerifier(String rootCertPath) throws Exception {
        PKCS7Tool tool = new PKCS7Tool();
        try (InputStream in = new FileInputStream(rootCertPath)) {
            tool.cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        return tool;
    }

    public String sign(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(PKCS7.sign(data, key, cert, false));
    }

    /** Throws when the signature does not verify, its signer is not issued by the root, or its subject is not dn. */
    public void verify(String signature, byte[] data, String dn) throws Exception {
        X509Certificate signer = (X509Certificate) PKCS7.verify(Base64.getMimeDecoder().decode(signature), data)[1];
        if (!signer.equals(cert)) signer.verify(cert.getPublicKey());
        if (dn != null && !normal(dn).equals(normal(PKCS7.subject(signer)))) {
            throw new Exception("signer " + PKCS7.subject(signer) + " is not " + dn);
        }
    }

    private static String normal(String dn) {
        String[] parts = dn.replace(", ", ",").toUpperCase().split(",");
        Arrays.sort(parts);
        return String.join(",", parts);
    }
}
