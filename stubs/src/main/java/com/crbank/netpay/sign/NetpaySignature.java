/* Stand-in for the China Resources Bank netpay client (not served by Maven Central): only the members this project calls. */
package com.crbank.netpay.sign;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Enumeration;

/** Signs text (UTF-8) with the merchant's key file and checks the bank's signature with its certificate; Base64. */
public class NetpaySignature {
    public String sign(String algorithm, String data, String privateKeyPath, String privateKeyPwd) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(loadPrivateKey("PKCS12", privateKeyPath, privateKeyPwd));
        s.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    public boolean verify(String algorithm, String data, String signData, String publicKeyPath) {
        try {
            Signature s = Signature.getInstance(algorithm);
            s.initVerify(loadPublicKey(publicKeyPath));
            s.update(data.getBytes("UTF-8"));
            return s.verify(Base64.getMimeDecoder().decode(signData));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static PrivateKey loadPrivateKey(String type, String path, String password) throws Exception {
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pwd);
        }
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) return (PrivateKey) ks.getKey(alias, pwd);
        }
        throw new Exception("No private key in " + path);
    }

    public static PublicKey loadPublicKey(String certPath) throws Exception {
        try (InputStream in = new FileInputStream(certPath)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }
    }
}
