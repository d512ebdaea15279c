/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Reads payment.properties from the configuration folder: paymentURL (the gateway's browser form
 * address), txURL (its server-to-server address), signKeystore and signKeystorePassword (the
 * institution's PKCS#12 key) and verifyCertificate (the gateway's X.509 certificate).
 */
public class PaymentEnvironment {
    public static String paymentURL;
    public static String txURL;
    public static PrivateKey signKey;
    public static X509Certificate verifyCertificate;

    public static void initialize(String configPath) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(configPath, "payment.properties"))) {
            p.load(in);
        }
        paymentURL = p.getProperty("paymentURL");
        txURL = p.getProperty("txURL");
        char[] pwd = p.getProperty("signKeystorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(configPath, p.getProperty("signKeystore")))) {
            ks.load(in, pwd);
        }
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) {
                signKey = (PrivateKey) ks.getKey(alias, pwd);
                break;
            }
        }
        try (InputStream in = new FileInputStream(file(configPath, p.getProperty("verifyCertificate")))) {
            verifyCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static File file(String dir, String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(dir, name);
    }
}
