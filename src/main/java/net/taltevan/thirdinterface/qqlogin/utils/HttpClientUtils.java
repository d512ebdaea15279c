package net.taltevan.thirdinterface.qqlogin.utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Plain GET requests for the open-platform login clients.
 */
public class HttpClientUtils {
    private static final int TIMEOUT = 30000;

    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), TIMEOUT);
        return httpclient;
    }

    /**
     * The body of a GET to url, read in the given charset; a reply with no body gives "".
     */
    public static String getHtml(DefaultHttpClient httpclient, String url, String charset) throws Exception {
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(get);
            HttpEntity entity = response.getEntity();
            return entity == null ? "" : EntityUtils.toString(entity, charset);
        } finally {
            get.releaseConnection();
        }
    }
}
