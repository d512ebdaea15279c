/*
 * Stand-in for the ZTE order API: POST /zte/auth (appid, auth_code: the stand-in's own local values below) gives an
 * auth_token; POST /zte/api (auth_token, platform, function, type, data) answers push_order (keeps the order),
 * query_logistics_info and order_url with the codes the client reads (1000, 2010, 3011, 3012, 5000, 5011, ...).
 * GET /zte/orders shows the orders received; POST /zte/logistics {"order_no", ...} keeps an order's logistics.
 */
package partners;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class ZteApi extends PartnerServer.Handler {

    static final String APP_ID = "isone-local";
    static final String AUTH_CODE = "zte-local-auth";

    final Set<String> tokens = new HashSet<String>();
    final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String sub = sub(ex);
        if (sub.equals("orders")) {
            return new JSONObject(orders).toString();
        }
        if (sub.equals("logistics")) {
            JSONObject logistics = new JSONObject(body);
            JSONObject order = orders.get(logistics.optString("order_no"));
            if (order == null) {
                return reply(3011, "订单不存在", null);
            }
            order.put("logistics", logistics);
            return reply(1000, "成功", logistics);
        }
        Map<String, String> form = PartnerServer.form(ex, body);
        if (sub.equals("auth")) {
            if (!APP_ID.equals(form.get("appid"))) {
                return reply(1002, "appid错误", null);
            }
            if (!AUTH_CODE.equals(form.get("auth_code"))) {
                return reply(1003, "auth_code错误", null);
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return reply(1000, "成功", new JSONObject().put("auth_token", token));
        }
        if (!sub.equals("api")) {
            return null;
        }
        if (form.get("auth_token") == null || form.get("auth_token").isEmpty()) {
            return reply(1006, "缺少信息:auth_token", null);
        }
        if (!tokens.contains(form.get("auth_token"))) {
            return reply(1008, "认证失败,auth_token错误", null);
        }
        String function = form.get("function");
        JSONObject data = new JSONObject(form.get("data") == null ? "{}" : form.get("data"));
        if ("push_order".equals(function)) {
            JSONObject order = data.optJSONObject("order");
            if (order == null) {
                return reply(2011, "订单数据错误:order", null);
            }
            String no = order.optString("order_no");
            if (no.isEmpty()) {
                return reply(2012, "缺少订单号:order_no", null);
            }
            if (orders.containsKey(no)) {
                return reply(2010, "订单order_no,已经存在", null);
            }
            if (order.optJSONArray("detail_items") == null || order.optJSONArray("detail_items").length() == 0) {
                return reply(2041, "缺少商品信息:detail_items内容", null);
            }
            orders.put(no, order);
            return reply(1000, "成功", new JSONObject().put("url", url(no)));
        }
        JSONObject order = orders.get(data.optString("order_no"));
        if ("query_logistics_info".equals(function)) {
            if (order == null) {
                return reply(3011, "订单不存在", null);
            }
            if (!order.has("logistics")) {
                return reply(3012, "订单未发货", null);
            }
            return reply(1000, "成功", order.getJSONObject("logistics"));
        }
        if ("order_url".equals(function)) {
            if (order == null) {
                return reply(5011, "订单不存在", null);
            }
            return reply(5000, "成功", new JSONObject().put("url", url(data.optString("order_no"))));
        }
        return reply(1010, "请求方法名称错误", null);
    }

    private static String url(String orderNo) {
        return "http://127.0.0.1:" + Integer.getInteger("partners.port", 9090) + "/zte/orders#" + orderNo;
    }

    private static String reply(int code, String msg, JSONObject data) throws Exception {
        JSONObject r = new JSONObject().put("code", code).put("msg", msg);
        if (data != null) {
            r.put("data", data);
        }
        return r.toString();
    }
}
