/*
 * Stand-in for the Discuz UCenter server that the BBS client (com/fivestars/interfaces/bbs/client/Client) calls:
 * UC_API of uc_client.properties is http://127.0.0.1:9090/ucenter, so the client posts to /ucenter/index.php (m=user,
 * a=register/edit/delete, input = the arguments sealed by the client's authcode with UC_KEY, which this stand-in opens
 * with the UC_KEY of the same file). It keeps the users it registers and answers as UCenter numbers: register the new
 * uid (-1 no user name or an input that does not open, -3 the name is taken), edit 1 (0 no such user, -1 the old
 * password is wrong unless ignoreoldpw), delete 1 (0 no such uid). GET /ucenter/users shows the users.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.fivestars.interfaces.bbs.client.Client;
import com.sun.net.httpserver.HttpExchange;

class UCenter extends PartnerServer.Handler {

    final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    int lastUid;

    String contentType() {
        return "text/plain";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            return new JSONObject(users).toString();
        }
        Map<String, String> call = PartnerServer.form(ex, body);
        String text = Client.authdecode(call.get("input"), Client.config().getProperty("UC_KEY", ""));
        if (text == null || !"user".equals(call.get("m"))) {
            return "-1";
        }
        Map<String, String> args = PartnerServer.form(ex, text);
        String action = call.get("a");
        if (action.equals("delete")) {
            return users.remove(args.get("uid")) == null ? "0" : "1";
        }
        String username = args.get("username");
        JSONObject user = null;
        for (JSONObject u : users.values()) {
            user = username.equals(u.getString("username")) ? u : user;
        }
        if (action.equals("register")) {
            if (username.isEmpty() || user != null) {
                return username.isEmpty() ? "-1" : "-3";
            }
            String uid = String.valueOf(++lastUid);
            users.put(uid, new JSONObject().put("uid", uid).put("username", username).put("password", args.get("password")).put("email", args.get("email")));
            return uid;
        }
        if (action.equals("edit")) {
            if (user == null) {
                return "0";
            }
            if (!"1".equals(args.get("ignoreoldpw")) && !args.get("oldpw").equals(user.getString("password"))) {
                return "-1";
            }
            user.put("password", args.get("newpw").isEmpty() ? user.get("password") : args.get("newpw"));
            user.put("email", args.get("email").isEmpty() ? user.get("email") : args.get("email"));
            return "1";
        }
        return null;
    }
}
