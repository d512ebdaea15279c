/*
 * Stand-in for the Kaixin open API's OAuth 2.0 login at /kaixin/ (a sign-in service: plain stand-in); the caller gives
 * the URL, e.g. http://127.0.0.1:9090/kaixin/oauth2/access_token. POST /kaixin/users {"uid","name",...} puts in a
 * user. GET oauth2/authorize?uid=.. is the held user's consent ({"code"}); oauth2/access_token?code=.. gives
 * {"access_token"} for it; users/me (.json)?access_token=.. answers the token's user. An unknown code or token is
 * answered with the error and error_code the client reads, on status 500.
 */
package partners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class KaixinOAuth extends PartnerServer.Handler {

    final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** The uid of each code and of each access token. */
    final Map<String, String> codes = new HashMap<String, String>();
    final Map<String, String> tokens = new HashMap<String, String>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String sub = sub(ex);
        if (sub.equals("users")) {
            JSONObject user = new JSONObject(body);
            users.put(user.getString("uid"), user);
            return user.toString();
        }
        Map<String, String> q = PartnerServer.form(ex, body);
        if (sub.equals("oauth2/authorize")) {
            if (!users.containsKey(q.get("uid"))) {
                throw new Refused("no such user", 40001);
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, q.get("uid"));
            return new JSONObject().put("code", code).toString();
        }
        if (sub.equals("oauth2/access_token")) {
            String uid = codes.remove(String.valueOf(q.get("code")));
            if (uid == null) {
                throw new Refused("invalid code", 40002);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, uid);
            return new JSONObject().put("access_token", token).toString();
        }
        if (sub.equals("users/me") || sub.equals("users/me.json")) {
            String uid = tokens.get(q.get("access_token"));
            if (uid == null) {
                throw new Refused("invalid access_token", 40003);
            }
            return users.get(uid).toString();
        }
        return null;
    }

    /** An error reply: the Handler answers it on status 500 with this text, the JSON error and error_code. */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final String json;

        Refused(String error, int code) throws Exception {
            json = new JSONObject().put("error", error).put("error_code", code).toString();
        }

        public String toString() {
            return json;
        }
    }
}
