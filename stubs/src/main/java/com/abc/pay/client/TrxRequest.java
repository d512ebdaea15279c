/* Stand-in for the ABC TrustPay client (not served by Maven Central): only the members this project calls. */
package com.abc.pay.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A request to TrustPay. Settings come from TrustMerchant.properties on the class path:
 * TrustPayServerURL, TrustPayCertFile (the bank's X.509 certificate) and, comma separated with one
 * entry a merchant, MerchantID, MerchantCertFile (PKCS#12) and MerchantCertPassword. The envelope
 * is {"Message": text, "Signature-Algorithm": "SHA1withRSA", "Signature": Base64}, both ways.
 */
public abstract class TrxRequest {
    private static final Gson GSON = new Gson();

    protected abstract String getTrxType();

    protected abstract Map<String, Object> getTrxBody();

    public String getRequestMessage() {
        Map<String, Object> trx = new LinkedHashMap<String, Object>();
        trx.put("TrxType", getTrxType());
        trx.putAll(getTrxBody());
        return GSON.toJson(trx);
    }

    public JSON postRequest() {
        return extendPostRequest(1);
    }

    /** Sends the request for the given merchant (1-based) and gives the bank's checked answer. */
    public JSON extendPostRequest(int merchant) {
        try {
            Properties cfg = config();
            int i = merchant - 1;
            Map<String, Object> msg = new LinkedHashMap<String, Object>();
            Map<String, Object> merchantInfo = new LinkedHashMap<String, Object>();
            merchantInfo.put("ECMerchantType", "EBUS");
            merchantInfo.put("MerchantID", cfg.getProperty("MerchantID").split(",")[i].trim());
            msg.put("Merchant", merchantInfo);
            msg.put("TrxRequest", JsonParser.parseString(getRequestMessage()));
            String text = GSON.toJson(msg);
            char[] pwd = cfg.getProperty("MerchantCertPassword").split(",")[i].trim().toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(cfg.getProperty("MerchantCertFile").split(",")[i].trim())) {
                ks.load(in, pwd);
            }
            PrivateKey key = null;
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && key == null; ) {
                String alias = e.nextElement();
                if (ks.isKeyEntry(alias)) key = (PrivateKey) ks.getKey(alias, pwd);
            }
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(text.getBytes("UTF-8"));
            JsonObject envelope = new JsonObject();
            envelope.addProperty("Message", text);
            envelope.addProperty("Signature-Algorithm", "SHA1withRSA");
            envelope.addProperty("Signature", Base64.getEncoder().encodeToString(s.sign()));
            String answer;
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost post = new HttpPost(cfg.getProperty("TrustPayServerURL"));
                post.setEntity(new StringEntity(envelope.toString(), ContentType.APPLICATION_JSON));
                answer = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
            }
            return new JSON(verified(answer));
        } catch (Exception e) {
            return error("1999", e.toString());
        }
    }

    static Properties config() throws Exception {
        Properties p = new Properties();
        try (InputStream in = TrxRequest.class.getResourceAsStream("/TrustMerchant.properties")) {
            if (in == null) throw new Exception("TrustMerchant.properties not found on the class path");
            p.load(in);
        }
        return p;
    }

    /** The message of a signed envelope once the bank's signature over it checks out. */
    public static String verified(String envelopeText) throws Exception {
        JsonObject envelope = JsonParser.parseString(envelopeText).getAsJsonObject();
        String text = envelope.get("Message").getAsString();
        Certificate cert;
        try (InputStream in = new FileInputStream(config().getProperty("TrustPayCertFile"))) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(cert);
        s.update(text.getBytes("UTF-8"));
        if (!s.verify(Base64.getDecoder().decode(envelope.get("Signature").getAsString()))) {
            throw new Exception("TrustPay signature verification failed");
        }
        return text;
    }

    public static JSON error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ReturnCode", code);
        o.addProperty("ErrorMessage", message);
        return new JSON(o.toString());
    }
}
