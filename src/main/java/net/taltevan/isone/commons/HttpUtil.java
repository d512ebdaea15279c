/*
 * Sends HTTP GET, POST, PUT and DELETE requests through one shared client and returns each
 * response body, usually as a UTF-8 string. Each request method builds an HttpClient request and
 * may add headers, a form-encoded or raw string body, or per-request timeouts. It then executes
 * the request with the handler from newDefaultResponseHandler, which reads the body into bytes.
 * The client comes from the static httpClientManager, so setHttpClientManager must have been
 * called on some instance before any static method runs. The JSONObject overloads only convert
 * their argument with getObjectMap and pass it to the Map versions.
 */
package net.taltevan.isone.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Every static method reads this field, so one call to setHttpClientManager changes the client
     * used by all callers in the process.
     */
    public static HttpClientManager httpClientManager;

    public HttpClientManager getHttpClientManager() {
        return httpClientManager;
    }

    /**
     * An instance method that assigns the static field, so configuring any one instance through
     * this setter sets the client for every static call.
     */
    public void setHttpClientManager(HttpClientManager httpClientManager) {
        this.httpClientManager = httpClientManager;
    }

    /**
     * Builds the handler used by every request. It reads the whole entity into a byte array, or
     * returns an empty array when the response has no entity, so callers that decode it get an
     * empty string rather than null. The status code is not consulted, so a body sent with an
     * error status is returned like any other.
     */
    private static ResponseHandler<byte[]> newDefaultResponseHandler() {
        return new ResponseHandler<byte[]>() {
            public byte[] handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    return EntityUtils.toByteArray(entity);
                } else {
                    return new byte[0];
                }
            }
        };
    }

    /**
     * Sends params as an application/x-www-form-urlencoded body encoded in UTF-8, and a null map
     * gives an empty body. The reply bytes are decoded as UTF-8 whatever charset the server
     * declares.
     */
    public static String post(String url, Map<String, String> params) throws Exception {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postData.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
        post.setEntity(entity);
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(post, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * Same as post, but values may be any object and are turned into text with toString, so an
     * Integer 5 is sent as the field value 5.
     */
    public static String postEx(String url, Map<String, Object> params) throws Exception {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                postData.add(new BasicNameValuePair(entry.getKey(), "" + entry.getValue().toString()));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
        post.setEntity(entity);
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(post, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * Shared body of postRaw and putRaw. It copies each header from the JSON object onto the
     * request, then sends content unchanged as a UTF-8 string entity. setHeader replaces any
     * earlier header of the same name, so each name is sent once.
     */
    private static String doRaw(HttpEntityEnclosingRequestBase req, String content, JSONObject jheaders) throws IOException {
        Map<String, String> headers = jheaders.getObjectMap();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                req.setHeader(entry.getKey(), entry.getValue());
            }
        }
        StringEntity entity = new StringEntity(content, "UTF-8");
        req.setEntity(entity);
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(req, handler);
        return new String(bytes, "UTF-8");
    }

    public static String postRaw(String url, String content, JSONObject jheaders) throws IOException {
        HttpPost post = new HttpPost(url);
        return doRaw(post, content, jheaders);
    }

    public static String putRaw(String url, String content, JSONObject jheaders) throws IOException {
        HttpPut put = new HttpPut(url);
        return doRaw(put, content, jheaders);
    }

    /**
     * Form-encoded POST with extra request headers; the headers are applied before the UTF-8 form
     * body is attached.
     */
    public static String postByHeader(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }

        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postData.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
        post.setEntity(entity);
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(post, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * Sends data unchanged as a UTF-8 string body, for callers that build JSON or other text
     * themselves and describe it through the headers.
     */
    public static String postByHeader(String url, String data, Map<String, String> headers) throws Exception {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }

        post.setEntity(new StringEntity(data, HTTP.UTF_8));

        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(post, handler);

        return new String(bytes, "UTF-8");
    }

    public static String get(String url) throws Exception {
        HttpGet get = new HttpGet(url);
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(get, handler);
        return new String(bytes, "UTF-8");
    }

    public static String doDelete(String url) throws Exception {
        HttpDelete del = new HttpDelete(url);
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(del, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * jheaders must be supplied here, because getObjectMap is called on it without a null check.
     */
    public static String doDeleteEx(String url, JSONObject jheaders) throws Exception {
        HttpDelete del = new HttpDelete(url);
        Map<String, String> headers = jheaders.getObjectMap();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                del.setHeader(entry.getKey(), entry.getValue());
            }
        }
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(del, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * Only delegates to get.
     */
    @Deprecated
    public static String getEx(String url) throws Exception {
        return get(url);
    }

    public static String post(String url, JSONObject jParams) throws Exception {
        return post(url, jParams.getObjectMap());
    }

    public static String postEx(String url, JSONObject jParams) throws Exception {
        return postEx(url, jParams.getObjectMap());
    }

    public static String postByHeader(String url, JSONObject jParams, JSONObject jHeaders) throws Exception {
        return HttpUtil.postByHeader(url, jParams.getObjectMap(), jHeaders.getObjectMap());
    }

    /**
     * Returns the body bytes without decoding them, for content that must not be turned into a
     * UTF-8 string.
     */
    public static byte[] getRawByHeaders(String url, Map<String, String> headers) throws Exception {
        HttpGet get = new HttpGet(url);
        HttpClient httpClient = httpClientManager.getHttpClient();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                get.setHeader(entry.getKey(), entry.getValue());
            }
        }
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(get, handler);
        return bytes;
    }

    /**
     * A null jHeader sends the GET with no extra headers.
     */
    public static String getWithHeader(String url, JSONObject jHeader) throws Exception {
        HttpGet httpGet = new HttpGet(url);
        if (jHeader != null) {
            Map<String, String> headers = jHeader.getObjectMap();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpGet.setHeader(entry.getKey(), entry.getValue());
            }
        }
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(httpGet, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * The JSON Content-Type is set first, so a Content-Type in jHeader replaces it through
     * setHeader. A null jBody sends the PUT with no entity.
     */
    public static String putWithHeader(String url, JSONObject jHeader, JSONObject jBody) throws Exception {
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeader("Content-Type", "application/json;charset=utf-8");
        if (jHeader != null) {
            Map<String, String> headers = jHeader.getObjectMap();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPut.setHeader(entry.getKey(), entry.getValue());
            }
        }
        if (jBody != null) {
            httpPut.setEntity(new StringEntity(jBody.toString(), HTTP.UTF_8));
        }

        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        HttpClient httpClient = httpClientManager.getHttpClient();
        byte[] bytes = httpClient.execute(httpPut, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * Executes a request the caller has already built, with its own headers, body and params, and
     * decodes the reply as UTF-8.
     */
    public static String doPost(HttpPost post) throws IOException {
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(post, handler);
        return new String(bytes, "UTF-8");
    }

    public static String doGet(HttpGet get) throws IOException {
        HttpClient httpClient = httpClientManager.getHttpClient();
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(get, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * Posts the XML text as a UTF-8 string entity; no SOAPAction or Content-Type header is added
     * here.
     */
    public static String soapPost(String url, String xmlData) throws Exception {
        HttpClient httpClient = httpClientManager.getHttpClient();
        HttpPost httpPost = new HttpPost(url);
        StringEntity myEntity = new StringEntity(xmlData, HTTP.UTF_8);
        httpPost.setEntity(myEntity);
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(httpPost, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * timeout is in milliseconds and sets both the connection and socket read timeouts when it is
     * non-blank and passes Util.isIntNumb. For example "3000" gives 3000 ms for each, while blank
     * text leaves the client's defaults. The values go on this request's own params, so the shared
     * client's settings are unchanged.
     */
    public static String soapPostByTimeout(String url, String xmlData,String timeout) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        if (StringUtils.isNotBlank(timeout) && Util.isIntNumb(timeout) ) {
        	HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), Integer.parseInt(timeout));
        	HttpConnectionParams.setSoTimeout(httpPost.getParams(), Integer.parseInt(timeout));
        }
        HttpClient httpClient = httpClientManager.getHttpClient();
        StringEntity myEntity = new StringEntity(xmlData, HTTP.UTF_8);
        httpPost.setEntity(myEntity);
        
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(httpPost, handler);
        return new String(bytes, "UTF-8");
    }
    
    public static String postByTimeout(String url, JSONObject jParams,String timeout) throws Exception {
    	return postByTimeout(url, jParams.getObjectMap(), timeout);
    }
    
    /**
     * Form POST that uses the same per-request timeout rule as soapPostByTimeout.
     */
    public static String postByTimeout(String url, Map<String, String> params,String timeout) throws Exception {
    	HttpPost post = new HttpPost(url);
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postData.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
        post.setEntity(entity);
        if (StringUtils.isNotBlank(timeout) && Util.isIntNumb(timeout) ) {
        	HttpConnectionParams.setConnectionTimeout(post.getParams(), Integer.parseInt(timeout));
        	HttpConnectionParams.setSoTimeout(post.getParams(), Integer.parseInt(timeout));
        }
        HttpClient httpClient = httpClientManager.getHttpClient();
        
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        byte[] bytes = httpClient.execute(post, handler);
        return new String(bytes, "UTF-8");
    }

    /**
     * Like postByTimeout, but runs on a client from wrapClient that has its own connection
     * manager. The finally block shuts that manager down after every call, so the connections it
     * opened are released whether the request succeeds or throws.
     */
    public static String postByTimeoutEx(String url, JSONObject jParams, String timeout) throws Exception {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        Map<String, String> params = jParams.getObjectMap();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postData.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
        post.setEntity(entity);
        if (StringUtils.isNotBlank(timeout) && Util.isIntNumb(timeout) ) {
            HttpConnectionParams.setConnectionTimeout(post.getParams(), Integer.parseInt(timeout));
            HttpConnectionParams.setSoTimeout(post.getParams(), Integer.parseInt(timeout));
        }
        HttpClient httpClient = wrapClient(httpClientManager.getHttpClient());
        ResponseHandler<byte[]> handler = newDefaultResponseHandler();
        try {
            byte[] bytes = httpClient.execute(post, handler);
            return new String(bytes, "UTF-8");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Creates a new client with a fresh thread-safe pool that maps http to port 80 and https to
     * port 443 with the default SSL socket factory. It copies base's parameters so timeouts and
     * other settings carry over, but does not reuse base's connection manager. On any exception it
     * prints the stack trace and returns null.
     */
    @Deprecated
    static HttpClient wrapClient(HttpClient base) {
        try {
            SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            registry.register(new Scheme("https", 443, ssf));
            ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);
            return new DefaultHttpClient(mgr, base.getParams());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
