/* Stand-in for the ChinaPay netpay client (not served by Maven Central): only the members this project calls. */
package chinapay;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * A key read from a key file: the merchant's RSA private key (PKCS#8) or the gateway's public key
 * (X.509 certificate or SubjectPublicKeyInfo), DER or PEM.
 */
public class PrivateKey {
    String id;
    int usage;
    Key key;

    public boolean buildKey(String id, int usage, String keyFile) {
        this.id = id;
        this.usage = usage;
        try {
            byte[] data = Files.readAllBytes(Paths.get(keyFile));
            try {
                key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)).getPublicKey();
                return true;
            } catch (Exception notCert) {
                String text = new String(data, "ISO-8859-1");
                if (text.contains("-----BEGIN")) {
                    data = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
                }
            }
            KeyFactory kf = KeyFactory.getInstance("RSA");
            try {
                key = kf.generatePrivate(new PKCS8EncodedKeySpec(data));
            } catch (Exception notPrivate) {
                key = kf.generatePublic(new X509EncodedKeySpec(data));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
