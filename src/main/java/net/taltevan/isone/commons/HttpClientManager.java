package net.taltevan.isone.commons;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * One shared, pooled HTTP client. The timeouts (milliseconds, Spring properties
 * connection_timeout and socket_timeout) apply to every request made after they are set.
 */
@SuppressWarnings("deprecation")
public class HttpClientManager {

    private final DefaultHttpClient httpClient;

    public HttpClientManager() {
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(50);
        httpClient = new DefaultHttpClient(cm);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setConnection_timeout(long connectionTimeout) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), (int) connectionTimeout);
    }

    public void setSocket_timeout(long socketTimeout) {
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), (int) socketTimeout);
    }
}
