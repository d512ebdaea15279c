/*
 * Stand-in for the IM server's online check (the service URL the callers of ChatFunction.getCheckServicesOnline and
 * MerchantUtil.getOnlineAdmins / getOnlineChats pass, e.g. http://127.0.0.1:9090/im/query). POST /im/online
 * {"name":true|false,...} puts in who is online; GET with p={"mt":"qs","jsa":[{"name":...,"nick":...}],...} answers
 * each name asked as {"name","online":"y"|"n"} (with its nick when sent). GET /im/online shows who it holds.
 */
package partners;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class ImServer extends PartnerServer.Handler {

    final JSONObject online = new JSONObject();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if (sub(ex).equals("online")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject in = new JSONObject(body);
                for (String name : JSONObject.getNames(in) == null ? new String[0] : JSONObject.getNames(in)) {
                    online.put(name, in.getBoolean(name));
                }
            }
            return online.toString();
        }
        String p = PartnerServer.form(ex, body).get("p");
        if (p == null || !"qs".equals(new JSONObject(p).optString("mt"))) {
            return null;
        }
        JSONArray asked = new JSONObject(p).getJSONArray("jsa");
        JSONArray out = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject service = asked.getJSONObject(i);
            out.put(service.put("online", online.optBoolean(service.optString("name")) ? "y" : "n"));
        }
        return out.toString();
    }
}
