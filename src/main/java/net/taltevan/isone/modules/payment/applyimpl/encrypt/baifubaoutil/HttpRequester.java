/*
 * Sends one HTTP request built from pre-formatted k=v strings and returns the status code and body
 * text as an HttpRespons. For GET the joined pairs go into the URL. Any other method is sent as
 * POST with the pairs as the body, encoded with defaultContentEncoding, which is also used to
 * decode the reply.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 以GET或POST发送已编码的k=v参数，按defaultContentEncoding读取应答
 */
public class HttpRequester {

    private String defaultContentEncoding = "UTF-8";

    public void setDefaultContentEncoding(String defaultContentEncoding) {
        this.defaultContentEncoding = defaultContentEncoding;
    }

    public HttpRespons sendArrayParam(String urlString, String method, String[] params, Map<String, String> propertys) throws Exception {
        // A null params array sends no pairs at all: no query for GET and an empty body for POST.
        String query = params == null ? "" : StringUtils.join(params, "&");
        // The method name is matched case-insensitively, and anything but GET becomes POST.
        boolean isGet = "GET".equalsIgnoreCase(method);
        if (isGet && query.length() > 0) {
            urlString += (urlString.indexOf("?") == -1 ? "?" : "&") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setRequestMethod(isGet ? "GET" : "POST");
        // 30 s each for connecting and for waiting on data.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        if (propertys != null) {
            for (Map.Entry<String, String> e : propertys.entrySet()) {
                conn.addRequestProperty(e.getKey(), e.getValue());
            }
        }
        try {
            if (!isGet) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                // Body bytes use the same defaultContentEncoding that later decodes the reply.
                out.write(query.getBytes(defaultContentEncoding));
                out.close();
            }
            HttpRespons respons = new HttpRespons();
            respons.setCode(conn.getResponseCode());
            // Status 400 or above reads the error stream, which can be null; in that case the
            // content is the empty string.
            InputStream in = respons.getCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            respons.setContent(in == null ? "" : IOUtils.toString(in, defaultContentEncoding));
            return respons;
        } finally {
            // The connection is released in every outcome, and exceptions from the write or read
            // still reach the caller.
            conn.disconnect();
        }
    }
}
