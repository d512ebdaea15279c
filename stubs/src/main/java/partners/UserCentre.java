/*
 * Stand-in for the user centre (members and their accounts) that the program's exchangeapi http handlers call: one
 * path per operation, /usercentre/<name> for each URL setting <name>Url of head_merchant col_sysargument_interaction
 * (getAccountBalanceUrl = http://127.0.0.1:9090/usercentre/getAccountBalance, ...). The calls that carry a code are
 * the form ucAppId, iv and code, the JSON arguments in 3DES (net.taltevan.encryption) with the app key, hex: the
 * stand-in's own local app below (the seed's ucAppId and ucAppKey). Replies are {"success", "msg", "result", "iv"},
 * result sealed the same way where the handler opens it. It keeps the members and accounts it is given and answers
 * from them: POST /usercentre/users {"id", "loginId", "mobilPhone", "email", "memberCards": [...]} puts in a member
 * (toRegister adds one too, id uc_N); POST /usercentre/accounts {"objId", "merchantId", "accountType", "balance",
 * "discountRate"} an account (id uca_N); updateAccountBalance adds the amount to the account (made at the first one)
 * and keeps the log. The balance is asked by the id given: an account's id or its objId. GET /usercentre/ shows all.
 */
package partners;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.taltevan.encryption.EncryptUtils;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class UserCentre extends PartnerServer.Handler {

    static final String APP_ID = "isone-local";
    static final String APP_KEY = "isone-local-usercentre-k";

    final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    final List<JSONObject> accounts = new ArrayList<JSONObject>();
    final Map<String, JSONArray> logs = new LinkedHashMap<String, JSONArray>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String op = sub(ex);
        if ("GET".equals(ex.getRequestMethod())) {
            return new JSONObject().put("users", users).put("accounts", accounts).put("logs", logs).toString();
        }
        if (op.equals("users")) {
            return addUser(new JSONObject(body)).toString();
        }
        if (op.equals("accounts")) {
            JSONObject in = new JSONObject(body);
            return addAccount(in.optString("objId"), in.optString("merchantId"), in.optString("accountType"), in).toString();
        }
        Map<String, String> form = PartnerServer.form(ex, body);
        if (op.equals("judgeMemberField")) {
            return reply(true, memberId(form.get("fieldValue")), null);
        }
        if (op.equals("getAccountBalance")) {
            JSONObject a = account(form.get("objId"), null, null);
            return a == null ? reply(false, "账户不存在", null) : reply(true, "", new JSONObject().put("balance", a.optLong("balance")).toString());
        }
        if (op.equals("getUserAccounts")) {
            JSONArray out = new JSONArray();
            for (JSONObject a : accounts) {
                if (form.get("objId").equals(a.getString("objId"))) {
                    out.put(a);
                }
            }
            return sealed(out.toString());
        }
        if (!APP_ID.equals(form.get("ucAppId"))) {
            return reply(false, "应用不存在", null);
        }
        JSONObject code = new JSONObject(new String(EncryptUtils.decryptDes3(APP_KEY.getBytes("UTF-8"), Hex.decodeHex(form.get("code").toCharArray()),
                form.get("iv").getBytes("UTF-8")), "UTF-8"));
        if (op.equals("getToRegister")) {
            JSONObject u = code.getJSONObject("jUser");
            if (!u.optString("loginId").isEmpty() && !"null".equals(memberId(u.optString("loginId")))) {
                return reply(false, "此帐号已经注册过", null);
            }
            return sealed(new JSONObject().put("user", addUser(u)).toString());
        }
        if (op.equals("getUserMemberCards")) {
            JSONObject u = users.get(code.optString("userId"));
            return u == null ? reply(false, "会员不存在", null) : sealed(u.optJSONArray("memberCards") == null ? "[]" : u.getJSONArray("memberCards").toString());
        }
        if (op.equals("getAccountLogsByObjId")) {
            JSONArray all = logs.containsKey(code.optString("accountId")) ? logs.get(code.optString("accountId")) : new JSONArray();
            JSONArray page = new JSONArray();
            for (int i = code.optInt("start"); i >= 0 && i < Math.min(all.length(), code.optInt("start") + code.optInt("limit")); i++) {
                page.put(all.get(i));
            }
            return sealed(new JSONObject().put("lists", page).put("total", all.length()).toString());
        }
        String objId = code.optString("objId");
        JSONObject a = account(objId, code.optString("merchantId"), code.optString("accountType"));
        String rate = a == null || a.optString("discountRate").isEmpty() ? "1" : a.optString("discountRate");
        if (op.equals("getAccountId")) {
            return a == null ? reply(false, "账户不存在", null) : sealed(a.getString("id"));
        }
        if (op.equals("getAccountDiscountRate")) {
            return reply(true, "", new JSONObject().put("discountRate", rate).toString());
        }
        if (op.equals("getRealTransactionAmt")) {
            long real = new BigDecimal(code.getLong("amount")).multiply(new BigDecimal(rate)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
            return reply(true, "", new JSONObject().put("realTransAmt", real).toString());
        }
        if (op.equals("updateAccountBalance")) {
            a = a == null ? addAccount(objId, code.optString("merchantId"), code.optString("accountType"), new JSONObject()) : a;
            a.put("balance", a.optLong("balance") + code.getLong("amount"));
            JSONObject log = new JSONObject(code.toString()).put("id", "ucl_" + UUID.randomUUID()).put("accountId", a.get("id")).put("balance", a.get("balance"));
            logs.get(a.getString("id")).put(log);
            return reply(true, "", new JSONObject().put("status", true).put("msg", "").put("logId", log.get("id")).toString());
        }
        return null;
    }

    private JSONObject addUser(JSONObject u) throws Exception {
        users.put(u.put("id", u.optString("id", "uc_" + (users.size() + 1))).getString("id"), u);
        return u;
    }

    /** The id of the member that has this login id, mobile or e-mail, else "null" (judgeMemberField). */
    private String memberId(String value) {
        for (JSONObject u : users.values()) {
            if (value.equals(u.optString("loginId")) || value.equals(u.optString("mobilPhone")) || value.equals(u.optString("email"))) {
                return u.optString("id");
            }
        }
        return "null";
    }

    private JSONObject addAccount(String objId, String merchantId, String accountType, JSONObject a) throws Exception {
        a.put("id", a.optString("id", "uca_" + (accounts.size() + 1))).put("objId", objId).put("merchantId", merchantId).put("accountType", accountType);
        accounts.add(a.put("balance", a.optLong("balance")));
        logs.put(a.getString("id"), new JSONArray());
        return a;
    }

    /** The account of that id, or the first one of that member (of that merchant and type, where given). */
    private JSONObject account(String id, String merchantId, String accountType) {
        for (JSONObject a : accounts) {
            if (merchantId == null && id.equals(a.optString("id"))) {
                return a;
            }
        }
        for (JSONObject a : accounts) {
            if (id.equals(a.optString("objId")) && (merchantId == null || merchantId.equals(a.optString("merchantId")) && accountType.equals(a.optString("accountType")))) {
                return a;
            }
        }
        return null;
    }

    private static String reply(boolean success, String msg, String result) throws Exception {
        return new JSONObject().put("success", success).put("msg", msg).put("result", result == null ? "" : result).toString();
    }

    /** A successful reply whose result is the text in 3DES with the app key under a new iv. */
    private static String sealed(String text) throws Exception {
        String iv = UUID.randomUUID().toString().substring(0, 8);
        String result = Hex.encodeHexString(EncryptUtils.encryptDes3(APP_KEY.getBytes("UTF-8"), text.getBytes("UTF-8"), iv.getBytes("UTF-8")));
        return new JSONObject(reply(true, "", result)).put("iv", iv).toString();
    }
}
