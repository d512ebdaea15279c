/* Stand-in for the CMB netpayment client (not served by Maven Central): only the members this project calls. */
package cmb.netpayment;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Checks the bank's notice "...&amp;Signature=hex": a SHA1withRSA signature over the text before
 * "&amp;Signature=", with the bank's public key (X.509 certificate or public key file, DER).
 */
public class Security {
    private final PublicKey publicKey;

    public Security(String publicKeyPath) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(publicKeyPath));
        PublicKey k;
        try {
            k = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)).getPublicKey();
        } catch (Exception notCert) {
            k = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
        }
        publicKey = k;
    }

    public boolean checkInfoFromBank(byte[] message) {
        try {
            String text = new String(message, "UTF-8");
            int i = text.lastIndexOf("&Signature=");
            if (i < 0) return false;
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(publicKey);
            s.update(text.substring(0, i).getBytes("UTF-8"));
            return s.verify(Hex.decodeHex(text.substring(i + "&Signature=".length()).trim().toCharArray()));
        } catch (Exception e) {
            return false;
        }
    }
}
