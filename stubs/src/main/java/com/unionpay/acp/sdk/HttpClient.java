/* Stand-in for the UnionPay ACP SDK (not served by Maven Central): only the members this project calls. */
package com.unionpay.acp.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** Posts a form to the gateway URL and keeps the answer. */
public class HttpClient {
    private final String url;
    private final int connectionTimeout;
    private final int readTimeOut;
    private String result;

    public HttpClient(String url, int connectionTimeout, int readTimeOut) {
        this.url = url;
        this.connectionTimeout = connectionTimeout;
        this.readTimeOut = readTimeOut;
    }

    public int send(Map<String, String> data, String encoding) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : data.entrySet()) {
            form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeOut).build());
        post.setEntity(new UrlEncodedFormEntity(form, encoding));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse resp = client.execute(post);
            result = EntityUtils.toString(resp.getEntity(), encoding);
            return resp.getStatusLine().getStatusCode();
        }
    }

    public String getResult() {
        return result;
    }
}
