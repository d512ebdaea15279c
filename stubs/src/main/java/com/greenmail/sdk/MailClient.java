/* Stand-in for the GreenMail mail-sending SDK (not served by Maven Central): only the members this project calls. */
package com.greenmail.sdk;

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
 * Posts a request to the mail service: the fields plus user_id and timestamp, signed by "sign",
 * the MD5 hex of the fields sorted by name as k=v joined by '&amp;' followed by the salt. The
 * service answers {"status": true|false, "message": ...}.
 */
public class MailClient {
    private final String salt;
    private final String userId;

    public MailClient(String salt, String userId) {
        this.salt = salt;
        this.userId = userId;
    }

    public SdkResp sendRequest(String url, Map<String, String> params) throws Exception {
        TreeMap<String, String> fields = new TreeMap<String, String>(params);
        fields.put("user_id", userId);
        fields.put("timestamp", String.valueOf(System.currentTimeMillis()));
        StringBuilder text = new StringBuilder();
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue());
            form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        form.add(new BasicNameValuePair("sign", DigestUtils.md5Hex((text + salt).getBytes("UTF-8"))));
        String answer;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            answer = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
        }
        JsonObject o = JsonParser.parseString(answer).getAsJsonObject();
        return new SdkResp(o.has("status") && o.get("status").getAsBoolean(),
                o.has("message") ? o.get("message").getAsString() : "");
    }
}
