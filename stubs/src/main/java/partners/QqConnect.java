/*
 * Stand-in for the QQ (Qzone) OAuth 1.0 login server at /qq/ (a sign-in service: plain stand-in), the login-service
 * system argument qqApiUrl, e.g. http://127.0.0.1:9090/qq. POST /qq/apps {"appid","appkey"} puts in an app, POST
 * /qq/users {"openid","nickname",...} a user. GET oauth/qzoneoauth_request_token gives a request token;
 * oauth/qzoneoauth_authorize?oauth_token=..&openid=.. is the held user's consent to it (its oauth_vericode);
 * oauth/qzoneoauth_access_token (token and vericode) gives the access token and openid; user/get_user_info the user's
 * fields as XML. Each call but the consent must carry the HMAC-SHA1 signature over the app's key and the token's
 * secret; anything else is refused with an errorcode.
 */
package partners;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class QqConnect extends PartnerServer.Handler {

    final Map<String, String> appKeys = new HashMap<String, String>();
    final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** Request and access tokens: appid, secret, openid once granted, vericode, access. */
    final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();

    String contentType() {
        return "text/plain";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String sub = sub(ex);
        if (sub.equals("apps")) {
            JSONObject app = new JSONObject(body);
            appKeys.put(app.getString("appid"), app.getString("appkey"));
            return app.toString();
        }
        if (sub.equals("users")) {
            JSONObject user = new JSONObject(body);
            users.put(user.getString("openid"), user);
            return user.toString();
        }
        Map<String, String> q = PartnerServer.form(ex, body);
        JSONObject token = tokens.get(q.get("oauth_token"));
        if (sub.equals("oauth/qzoneoauth_authorize")) {
            if (token == null || token.optBoolean("access") || !users.containsKey(q.get("openid"))) {
                return "errorcode=3&msg=no such request token or user";
            }
            token.put("openid", q.get("openid")).put("vericode", UUID.randomUUID().toString());
            return "oauth_token=" + q.get("oauth_token") + "&openid=" + q.get("openid") + "&oauth_vericode=" + token.get("vericode");
        }
        if (!signed(ex, q, token)) {
            return "errorcode=2&msg=wrong app or signature";
        }
        if (sub.equals("oauth/qzoneoauth_request_token")) {
            return issue(new JSONObject().put("appid", q.get("oauth_consumer_key")));
        }
        if (sub.equals("oauth/qzoneoauth_access_token")) {
            if (token == null || token.optBoolean("access") || !token.optString("vericode").equals(q.get("oauth_vericode"))) {
                return "errorcode=3&msg=request token not granted";
            }
            tokens.remove(q.get("oauth_token"));
            String openid = token.getString("openid");
            return issue(new JSONObject().put("appid", token.get("appid")).put("openid", openid).put("access", true)) + "&openid=" + openid;
        }
        if (sub.equals("user/get_user_info")) {
            if (token == null || !token.optBoolean("access") || !token.getString("openid").equals(q.get("openid"))) {
                return "<data><ret>3</ret><errorcode>3</errorcode><msg>no such access token</msg></data>";
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><data><ret>0</ret><msg></msg>");
            JSONObject user = users.get(token.getString("openid"));
            for (String key : JSONObject.getNames(user)) {
                xml.append('<').append(key).append('>').append(StringEscapeUtils.escapeXml(user.optString(key))).append("</").append(key).append('>');
            }
            return xml.append("</data>").toString();
        }
        return null;
    }

    private String issue(JSONObject token) {
        String id = UUID.randomUUID().toString().replace("-", "");
        tokens.put(id, token.put("secret", UUID.randomUUID().toString().replace("-", "")));
        return "oauth_token=" + id + "&oauth_token_secret=" + token.optString("secret");
    }

    /**
     * Whether oauth_signature is the HMAC-SHA1 of the OAuth 1.0 base string (method, URL and the other parameters
     * sorted, each percent-encoded, joined by "&") under the app's key and the token's secret, for a token of that app.
     */
    private boolean signed(HttpExchange ex, Map<String, String> q, JSONObject token) throws Exception {
        String appKey = appKeys.get(q.get("oauth_consumer_key"));
        if (appKey == null || token != null && !token.getString("appid").equals(q.get("oauth_consumer_key"))) {
            return false;
        }
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(q).entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                params.append(params.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
        String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(appKey) + "&" + encode(token == null ? "" : token.getString("secret"))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(q.get("oauth_signature"));
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
