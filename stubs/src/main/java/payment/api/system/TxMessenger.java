/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.system;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Posts a signed message to PaymentEnvironment.txURL; the gateway answers "message,signature". */
public class TxMessenger {
    public String[] send(String message, String signature) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(PaymentEnvironment.txURL).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String body = "message=" + URLEncoder.encode(message, "UTF-8") + "&signature=" + URLEncoder.encode(signature, "UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String[] parts = buf.toString("UTF-8").trim().split(",");
        if (parts.length != 2) {
            throw new Exception("Unexpected gateway response: " + buf.toString("UTF-8"));
        }
        return parts;
    }
}
