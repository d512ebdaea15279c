/* Stand-in for the maker's saasadmin library (not served by any registry): only the members this project calls. */
package net.taltevan.saasadmin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Client of the SaaS admin server (a sign-up and billing service, not rebuilt): each call posts its
 * fields with partnerId and sign (MD5 hex of the fields sorted by name as k=v joined by '&amp;',
 * then the key) to url/method. The server answers {"state": "ok", "msg": result} or
 * {"state": ..., "msg": error}; anything but "ok" throws.
 */
public class SaasAccountApi {
    public boolean isDomainOk(String domainName, String key, String partnerId, String url) throws Exception {
        return Boolean.parseBoolean(call(url, "isDomainOk", key, partnerId, "domainName", domainName));
    }

    public String getSaasAccountIdByDomain(String domainName, String key, String partnerId, String url) throws Exception {
        return call(url, "getSaasAccountIdByDomain", key, partnerId, "domainName", domainName);
    }

    public String createSaasAccount(String domainName, String templateName, String packageName, String key,
                                    String partnerId, String url) throws Exception {
        return call(url, "createSaasAccount", key, partnerId, "domainName", domainName, "templateName", templateName,
                "packageName", packageName);
    }

    public void chargeByAccountId(String saasAccountId, String paymentType, BigDecimal amount, String comment,
                                  String key, String partnerId, String url) throws Exception {
        call(url, "chargeByAccountId", key, partnerId, "saasAccountId", saasAccountId, "paymentType", paymentType,
                "amount", amount.toPlainString(), "comment", comment);
    }

    private static String call(String url, String method, String key, String partnerId, String... nameValues) throws Exception {
        TreeMap<String, String> fields = new TreeMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            fields.put(nameValues[i], nameValues[i + 1] == null ? "" : nameValues[i + 1]);
        }
        fields.put("partnerId", partnerId);
        StringBuilder text = new StringBuilder();
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue());
            form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        form.add(new BasicNameValuePair("sign", DigestUtils.md5Hex((text + key).getBytes("UTF-8"))));
        String answer;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url + "/" + method);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            answer = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
        }
        JsonObject o = JsonParser.parseString(answer).getAsJsonObject();
        String msg = o.has("msg") && !o.get("msg").isJsonNull() ? o.get("msg").getAsString() : null;
        if (!o.has("state") || !"ok".equals(o.get("state").getAsString())) {
            throw new Exception("SaaS admin server refused " + method + ": " + msg);
        }
        return msg;
    }
}
