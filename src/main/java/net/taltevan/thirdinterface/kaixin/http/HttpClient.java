/*
 * Builds a GET URL from the parameters and opens one HttpURLConnection with 30-second connect and
 * read timeouts. It reads the body as UTF-8 and wraps it in a Response when the status is 200. Any
 * other status becomes a KxException, built from the body as JSON when it parses and otherwise
 * from the raw text and the status. I/O failures also become a KxException, and the connection is
 * disconnected in every case.
 */
package net.taltevan.thirdinterface.kaixin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.taltevan.thirdinterface.kaixin.json.JSONObject;

/**
 * Sends GET requests to the Kaixin open API. A reply other than 200 becomes a KxException,
 * built from the error JSON the API returns when there is one.
 */
public class HttpClient {
    private static final int TIMEOUT = 30000;

    public Response get(String url, PostParameter[] params) throws KxException {
        if (params != null && params.length > 0) {
            // Parameters are joined with '?', or with '&' when the URL already has a query; for
            // example, users/me plus access_token=x gives users/me?access_token=x.
            url += (url.indexOf('?') < 0 ? "?" : "&") + encodeParameters(params);
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            int status = con.getResponseCode();
            // From status 400 upward the body is in the error stream, which can be null, so an
            // empty body is used in that case.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String body = in == null ? "" : read(in);
            if (status != HttpURLConnection.HTTP_OK) {
                try {
                    throw new KxException(new JSONObject(body));
                } catch (org.json.JSONException e) {
                    throw new KxException(body, status);
                }
            }
            return new Response(body);
        } catch (IOException e) {
            throw new KxException(e.getMessage(), e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    static String encodeParameters(PostParameter[] params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (PostParameter p : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value is sent as an empty value, for example name=.
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
