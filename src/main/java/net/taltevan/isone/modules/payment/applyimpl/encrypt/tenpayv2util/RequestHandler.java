/*
 * Builds signed request URLs. Callers set gateUrl, key, charset and parameters, and getRequestURL
 * then puts the sign into the same parameter map and appends every parameter, URL-encoded, to the
 * gateway address. buildSignSource is static and is shared with the response handlers, so the
 * request sign and their checks follow one rule. The request and response objects are only stored
 * here.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util;

/**
 * 财付通请求：收集参数，按参数名排序后签名（MD5，大写），生成带签名的请求地址
 */
public class RequestHandler {

    private String gateUrl = "";
    private String key = "";
    private String input_charset = "UTF-8";
    /**
     * The TreeMap keeps names sorted, which fixes the order of both the sign source and the query
     * string.
     */
    private SortedMap<String, String> parameters = new TreeMap<String, String>();
    protected HttpServletRequest request;
    protected HttpServletResponse response;

    public RequestHandler(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * 清空参数
     */
    public void init() {
        parameters.clear();
    }

    public String getGateUrl() {
        return gateUrl;
    }

    public void setGateUrl(String gateUrl) {
        this.gateUrl = gateUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getInput_charset() {
        return input_charset;
    }

    public void setInput_charset(String input_charset) {
        // A null or empty charset is ignored, and the previous value, UTF-8 by default, stays.
        if (input_charset != null && input_charset.length() > 0) {
            this.input_charset = input_charset;
        }
    }

    public String getParameter(String parameter) {
        String s = parameters.get(parameter);
        return (null == s) ? "" : s;
    }

    public void setParameter(String parameter, String parameterValue) {
        // Values are trimmed and null becomes an empty string, so ' 10 ' is stored as 10.
        parameters.put(parameter, parameterValue == null ? "" : parameterValue.trim());
    }

    /**
     * Returns the live map, so changes made through it affect the next sign and URL.
     */
    public SortedMap<String, String> getAllParameters() {
        return parameters;
    }

    /**
     * 签名原串：非空参数（sign、key除外）按名排序拼成k=v&，最后接key=密钥
     */
    public static String buildSignSource(Map<?, ?> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(params).entrySet()) {
            String k = String.valueOf(e.getKey());
            Object v = e.getValue();
            // Empty values, sign and key are left out of the source, but getEncodedParameters
            // still sends them in the URL.
            if (v != null && !"".equals(String.valueOf(v)) && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k).append("=").append(v).append("&");
            }
        }
        // For {b=2, a=1, c=} and key K the source is a=1&b=2&key=K.
        sb.append("key=").append(key);
        return sb.toString();
    }

    /**
     * 计算签名并放入参数sign
     */
    protected void createSign() {
        // Since sign is excluded from the source, calling this again when a sign is already
        // present produces the same value.
        String sign = MD5Util.MD5Encode(buildSignSource(parameters, key), input_charset).toUpperCase();
        setParameter("sign", sign);
    }

    /**
     * 参数（含sign）按值URL编码后拼成k=v&k=v
     */
    protected String getEncodedParameters() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // URLEncoder turns spaces into '+', and replacing it gives %20; a literal '+' has
            // already become %2B, so it is unaffected.
            sb.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), input_charset).replace("+", "%20"));
        }
        return sb.toString();
    }

    /**
     * 带签名的请求地址：gateUrl?参数
     */
    public String getRequestURL() throws UnsupportedEncodingException {
        // The sign is recomputed on every call, so parameters changed after an earlier call are
        // covered.
        createSign();
        return getGateUrl() + "?" + getEncodedParameters();
    }
}
