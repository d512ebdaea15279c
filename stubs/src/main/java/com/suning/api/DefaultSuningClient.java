/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.suning.api.exception.SuningApiException;

/**
 * Sends each call to the server URL the project gives it: an HTTP POST of {"sn_request":{"sn_body":{bizName:{the
 * request's fields}}}} with the AppMethod, AppRequestTime, Format, appKey, VersionNo and signInfo headers (signInfo is
 * md5 of secret, method, time, app key, version and the Base64 body). The reply text becomes the response's body; a
 * server that cannot be reached or answers with an HTTP error throws SuningApiException. System property
 * suningServerUrl, where set, replaces the server URL (the project names Suning's host in code).
 */
public class DefaultSuningClient {

    private static final String VERSION = "v1.2";

    private final String serverUrl;
    private final String appKey;
    private final String appSecret;
    private final String format;

    public DefaultSuningClient(String serverUrl, String appKey, String appSecret, String format) {
        this.serverUrl = System.getProperty("suningServerUrl", serverUrl);
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.format = format;
    }

    public <T extends SuningResponse> T excute(SuningRequest<T> request) throws SuningApiException {
        try {
            JSONObject body = new JSONObject().put(request.getBizName(), toJSON(request));
            String text = new JSONObject().put("sn_request", new JSONObject().put("sn_body", body)).toString();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String sign = md5(appSecret + request.getAppMethod() + time + appKey + VERSION
                    + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));

            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "text/" + format + "; charset=UTF-8");
            conn.setRequestProperty("AppMethod", request.getAppMethod());
            conn.setRequestProperty("AppRequestTime", time);
            conn.setRequestProperty("Format", format);
            conn.setRequestProperty("appKey", appKey);
            conn.setRequestProperty("VersionNo", VERSION);
            conn.setRequestProperty("signInfo", sign);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new SuningApiException("HTTP " + status + " from " + serverUrl);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    reply.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            T response = request.getResponseClass().getDeclaredConstructor().newInstance();
            response.setBody(new String(reply.toByteArray(), StandardCharsets.UTF_8));
            return response;
        } catch (SuningApiException e) {
            throw e;
        } catch (Exception e) {
            throw new SuningApiException(e);
        }
    }

    /** The object's fields by name; nested objects and lists become JSON objects and arrays. */
    private static Object toJSON(Object value) throws Exception {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) value) {
                a.put(toJSON(o));
            }
            return a;
        }
        JSONObject o = new JSONObject();
        for (Field f : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                Object v = f.get(value);
                if (v != null) {
                    o.put(f.getName(), toJSON(v));
                }
            }
        }
        return o;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
