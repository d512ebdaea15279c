/*
 * Stand-in for the JD open platform server (sysarg jdUrl, e.g. http://127.0.0.1:9090/jd/routerjson). Orders are put
 * in with POST /jd/orders (one order in JD's snake_case form: order_id, order_state, item_info_list with sku_id,
 * outer_sku_id, ware_id, ..., consignee_info); GET /jd/orders shows them with the shipments. The router answers
 * jingdong.order.search (the orders in the asked states), jingdong.ware.sku.get (a sku of those orders, its outer
 * id) and jingdong.order.sop.outstorage (keeps the shipment); any other method is an error reply.
 */
package partners;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class JdOpenApi extends PartnerServer.Handler {

    final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if (sub(ex).equals("orders")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject order = new JSONObject(body);
                orders.put(order.getString("order_id"), order);
            }
            return new JSONObject(orders).toString();
        }
        // Only method and 360buy_param_json are read in this stub, so app_key, access_token,
        // timestamp and sign go unchecked. JD's router checks the signature and the token before
        // it answers.
        Map<String, String> form = PartnerServer.form(ex, body);
        String method = String.valueOf(form.get("method"));
        JSONObject p = new JSONObject(form.get("360buy_param_json") == null ? "{}" : form.get("360buy_param_json"));
        if (method.equals("jingdong.order.search")) {
            List<String> states = Arrays.asList(p.optString("order_state").split(","));
            JSONArray list = new JSONArray();
            for (JSONObject o : orders.values()) {
                if (p.optString("order_state").isEmpty() || states.contains(o.optString("order_state"))) {
                    list.put(o);
                }
            }
            return response(method, new JSONObject().put("code", "0").put("order_info_result",
                    new JSONObject().put("order_info_list", list).put("order_total", String.valueOf(list.length()))));
        }
        if (method.equals("jingdong.ware.sku.get")) {
            for (JSONObject o : orders.values()) {
                JSONArray items = o.optJSONArray("item_info_list");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.optString("sku_id").equals(p.optString("sku_id"))) {
                        return response(method, new JSONObject().put("code", "0").put("sku", new JSONObject().put("sku_id", item.optString("sku_id"))
                                .put("ware_id", item.optString("ware_id")).put("outer_id", item.optString("outer_sku_id"))
                                .put("jd_price", item.optString("jd_price")).put("attributes", "")));
                    }
                }
            }
            return response(method, new JSONObject().put("code", "1").put("zh_desc", "sku不存在:" + p.optString("sku_id")));
        }
        if (method.equals("jingdong.order.sop.outstorage")) {
            JSONObject o = orders.get(p.optString("order_id"));
            if (o == null || !o.optString("order_state").equals("WAIT_SELLER_STOCK_OUT")) {
                return response(method, new JSONObject().put("code", "10400001").put("zh_desc", "订单不存在或不是等待出库状态"));
            }
            o.put("order_state", "WAIT_GOODS_RECEIVE_CONFIRM").put("waybill", p.optString("waybill")).put("logistics_id", p.optString("logistics_id"));
            return response(method, new JSONObject().put("code", "0"));
        }
        return new JSONObject().put("error_response", new JSONObject().put("code", "19").put("zh_desc", "无此方法:" + method)).toString();
    }

    private static String response(String method, JSONObject content) throws Exception {
        return new JSONObject().put(method.substring(method.indexOf('.') + 1).replace('.', '_') + "_response", content).toString();
    }
}
