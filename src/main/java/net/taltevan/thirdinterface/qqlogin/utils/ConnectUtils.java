package net.taltevan.thirdinterface.qqlogin.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.taltevan.isone.commons.XMLUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * OAuth 1.0 helpers for QQ login: nonce, timestamp, HMAC-SHA1 signature and the parsing of the
 * replies. The app key that signs requests is the login-service system argument qqAppKey, beside
 * qqAppId.
 */
public class ConnectUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getOauthNonce() {
        return String.valueOf(Math.abs(RANDOM.nextLong()));
    }

    public static String getOauthTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getOauthversion() {
        return "1.0";
    }

    /**
     * Signs the request: the base string is method, URL and the parameters sorted by name and
     * value, each part percent-encoded and joined by "&"; the key is the app key and the token
     * secret joined by "&".
     */
    public static String getOauthSignature(String method, String url, List<NameValuePair> parameters, String tokenSecret)
            throws Exception {
        List<NameValuePair> sorted = new ArrayList<NameValuePair>(parameters);
        Collections.sort(sorted, new Comparator<NameValuePair>() {
            public int compare(NameValuePair a, NameValuePair b) {
                int c = a.getName().compareTo(b.getName());
                return c != 0 ? c : String.valueOf(a.getValue()).compareTo(String.valueOf(b.getValue()));
            }
        });
        String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(getSerialParameters(sorted, true));
        String key = encode(getAppKey()) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.encodeBase64String(mac.doFinal(base.getBytes("UTF-8")));
    }

    /**
     * name=value pairs in list order joined by "&", values percent-encoded when isEncode.
     */
    public static String getSerialParameters(List<NameValuePair> parameters, boolean isEncode) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : parameters) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = p.getValue() == null ? "" : p.getValue();
            sb.append(isEncode ? encode(p.getName()) : p.getName()).append('=').append(isEncode ? encode(value) : value);
        }
        return sb.toString();
    }

    /**
     * Reads a token reply such as "oauth_token=..&oauth_token_secret=..&openid=..".
     */
    public static Map<String, String> parseTokenResult(String result) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (result == null) {
            return map;
        }
        for (String pair : result.trim().split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    /**
     * The child elements of the reply's root element, by name.
     */
    public static Map<String, Object> parseXmlToMap(String xml) throws Exception {
        return XMLUtil.Dom2Map(xml);
    }

    /**
     * The open API's address: the login-service system argument qqApiUrl, by default Qzone's own.
     */
    public static String getApiUrl() throws Exception {
        JSONObject jUrl = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument_loginservice", "qqApiUrl");
        return jUrl == null ? "http://openapi.qzone.qq.com" : jUrl.optString("value");
    }

    static String getAppKey() throws Exception {
        JSONObject jAppKey = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument_loginservice", "qqAppKey");
        return jAppKey == null ? "" : jAppKey.optString("value");
    }

    static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
