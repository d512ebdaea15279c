/* Stand-in for the Infosec NetSign client (not served by Maven Central): only the members this project calls. */
package com.infosec.n;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

/**
 * PKCS#7 signing with a PKCS#12 key and checking against a root certificate (the signer's
 * certificate must be it or be issued by it). Results are Base64; a failed call sets the last
 * error number to -1.
 */
public class NetSignServer {
    private int lastErrnum;
    private X509Certificate signerCert;
    private byte[] plainText;

    public static NetSignServer getInstanceWithoutInit() {
        return new NetSignServer();
    }

    public String NSDetachedSign(byte[] data, byte[] pfx, String password) {
        return sign(data, pfx, password, false);
    }

    public String NSAttachedSign(byte[] data, byte[] pfx, String password) {
        return sign(data, pfx, password, true);
    }

    public void NSDetachedVerify(byte[] data, String signature, byte[] rootCert) {
        verify(signature, data, rootCert);
    }

    public void NSAttachedVerify(String signature, byte[] rootCert) {
        verify(signature, null, rootCert);
    }

    /** Field 1 is the signer's subject DN. */
    public String NSGetSignerCertInfo(int field) {
        return field == 1 && signerCert != null ? PKCS7.subject(signerCert) : "";
    }

    public byte[] NSGetPlainText() {
        return plainText;
    }

    public int getLastErrnum() {
        return lastErrnum;
    }

    private String sign(byte[] data, byte[] pfx, String password, boolean attached) {
        try {
            char[] pwd = password.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(pfx), pwd);
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (ks.isKeyEntry(alias)) {
                    lastErrnum = 0;
                    return Base64.getEncoder().encodeToString(PKCS7.sign(data, (PrivateKey) ks.getKey(alias, pwd),
                            (X509Certificate) ks.getCertificate(alias), attached));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastErrnum = -1;
        return null;
    }

    private void verify(String signature, byte[] data, byte[] rootCert) {
        try {
            Object[] r = PKCS7.verify(Base64.getMimeDecoder().decode(signature), data);
            X509Certificate signer = (X509Certificate) r[1];
            X509Certificate root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rootCert));
            if (!signer.equals(root)) signer.verify(root.getPublicKey());
            signerCert = signer;
            plainText = (byte[]) r[0];
            lastErrnum = 0;
        } catch (Exception e) {
            e.printStackTrace();
            lastErrnum = -1;
        }
    }
}
