/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.AbstractResponse;

/**
 * Posts each request to the server URL: the method name, app_key, access_token, timestamp, v, the request's
 * parameters as JSON in 360buy_param_json (files and byte arrays go as multipart parts), and sign = upper-case
 * MD5 of appSecret + sorted key/value pairs + appSecret. The JSON reply (wrapped in one "..._response" key) is
 * read onto the response's fields.
 */
public class DefaultJdClient implements JdClient {
    private final String serverUrl;
    private final String accessToken;
    private final String appKey;
    private final String appSecret;

    public DefaultJdClient(String serverUrl, String accessToken, String appKey, String appSecret) {
        this.serverUrl = serverUrl;
        this.accessToken = accessToken;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public <T extends AbstractResponse> T execute(AbstractRequest<T> request) throws JdException {
        Map<String, String> form = new TreeMap<String, String>();
        Map<String, Object> params = new TreeMap<String, Object>();
        Map<String, FileItem> files = new TreeMap<String, FileItem>();
        for (Map.Entry<String, Object> e : request.getParams().entrySet()) {
            if (e.getValue() instanceof FileItem) {
                files.put(e.getKey(), (FileItem) e.getValue());
            } else if (e.getValue() instanceof byte[]) {
                files.put(e.getKey(), new FileItem(e.getKey(), (byte[]) e.getValue()));
            } else {
                params.put(e.getKey(), e.getValue());
            }
        }
        form.put("method", request.getApiMethodName());
        form.put("app_key", appKey);
        if (accessToken != null && accessToken.length() > 0) {
            form.put("access_token", accessToken);
        }
        form.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        form.put("v", "2.0");
        form.put("360buy_param_json", JSON.toJSONStringWithDateFormat(params, "yyyy-MM-dd HH:mm:ss"));
        form.put("sign", sign(form));
        try {
            JSONObject reply = JSON.parseObject(post(form, files));
            if (reply.size() == 1) {
                String key = reply.keySet().iterator().next();
                if (key.endsWith("_response") || key.endsWith("_responce")) {
                    reply = reply.getJSONObject(key);
                }
            }
            return JSON.parseObject(JSON.toJSONString(camelCase(reply)), request.getResponseClass(), Feature.SupportNonPublicField);
        } catch (IOException e) {
            throw new JdException(e.toString(), e);
        } catch (RuntimeException e) {
            throw new JdException("bad reply for " + request.getApiMethodName() + ": " + e, e);
        }
    }

    /** The reply with its snake_case keys (ware_id) renamed to the fields' camelCase names (wareId). */
    private static Object camelCase(Object value) {
        if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object o : (JSONArray) value) {
                out.add(camelCase(o));
            }
            return out;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
            String key = e.getKey();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < key.length(); i++) {
                char ch = key.charAt(i);
                if (ch == '_' && i + 1 < key.length()) {
                    sb.append(Character.toUpperCase(key.charAt(++i)));
                } else {
                    sb.append(ch);
                }
            }
            out.put(sb.toString(), camelCase(e.getValue()));
        }
        return out;
    }

    private String sign(Map<String, String> form) {
        StringBuilder sb = new StringBuilder(appSecret == null ? "" : appSecret);
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() != null && e.getValue().length() > 0) {
                sb.append(e.getKey()).append(e.getValue());
            }
        }
        sb.append(appSecret == null ? "" : appSecret);
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private String post(Map<String, String> form, Map<String, FileItem> files) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (files.isEmpty()) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getValue() != null) {
                    sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            body.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            String boundary = "----jd" + System.currentTimeMillis();
            conn.setRequestProperty("Content-Type", "multipart/form-data;charset=UTF-8;boundary=" + boundary);
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getValue() != null) {
                    part(body, boundary, "form-data; name=\"" + e.getKey() + "\"", null, e.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            for (Map.Entry<String, FileItem> e : files.entrySet()) {
                FileItem f = e.getValue();
                part(body, boundary, "form-data; name=\"" + e.getKey() + "\"; filename=\"" + f.getFileName() + "\"",
                        "application/octet-stream", f.getContent() == null ? new byte[0] : f.getContent());
            }
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try {
            OutputStream out = conn.getOutputStream();
            body.writeTo(out);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + serverUrl);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) >= 0;) {
                reply.write(buf, 0, n);
            }
            in.close();
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static void part(ByteArrayOutputStream body, String boundary, String disposition, String type, byte[] data) throws IOException {
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: ").append(disposition).append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        body.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
