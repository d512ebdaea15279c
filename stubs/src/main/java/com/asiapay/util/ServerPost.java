/* Stand-in for the AsiaPay client utilities (not served by Maven Central): only the members this project calls. */
package com.asiapay.util;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ServerPost {
    /** Posts the form-encoded data to the URL; the answer's text, or null when the call fails. */
    public static String post(String data, String url) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(data, ContentType.APPLICATION_FORM_URLENCODED));
            return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8").trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
