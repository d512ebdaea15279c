/* Stand-in for the ICBC/Infosec signing library (not served by Maven Central): only the members this project calls. */
package cn.com.infosec.icbc;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * SHA1withRSA signatures. The key is a DER PKCS#8 private key, encrypted with the password or
 * plain; the certificate is X.509 (DER or PEM).
 */
public class ReturnValue {
    /** The signature, or null when the key or password is wrong. */
    public static byte[] sign(byte[] data, int length, byte[] key, char[] password) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(privateKey(key, password));
            s.update(data, 0, length);
            return s.sign();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 0 when the signature is good, -1 when it does not match, -2 when it cannot be checked. */
    public static int verifySign(byte[] data, int length, byte[] cert, byte[] signature) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
            s.update(data, 0, length);
            return s.verify(signature) ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    public static byte[] base64enc(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] base64dec(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }

    private static PrivateKey privateKey(byte[] key, char[] password) throws Exception {
        PKCS8EncodedKeySpec spec;
        try {
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(key);
            // For PBES2 the parameters name the concrete scheme, e.g. PBEWithHmacSHA256AndAES_256.
            String alg = "PBES2".equals(epki.getAlgName()) ? epki.getAlgParameters().toString() : epki.getAlgName();
            Cipher c = Cipher.getInstance(alg);
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password)), epki.getAlgParameters());
            spec = epki.getKeySpec(c);
        } catch (java.io.IOException notEncrypted) {
            spec = new PKCS8EncodedKeySpec(key);
        }
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }
}
