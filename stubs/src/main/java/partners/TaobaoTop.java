/*
 * Stand-in for the Taobao TOP server (a shop's topUrl / sysarg topUrl, e.g. http://127.0.0.1:9090/taobao/router).
 * Trades are put in with POST /taobao/trades (one trade in TOP's snake_case form: tid, status, created, orders
 * {"order":[{num_iid, sku_id, outer_sku_id, num, price, ...}]}, receiver_*); GET /taobao/trades shows them with
 * their shipments. The router answers taobao.trades.sold.get and .increment.get (the trades in the asked status),
 * taobao.item.sku.get (a sku of those trades, its outer id), taobao.trade.amount.get, taobao.logistics.offline.send,
 * .online.confirm and .dummy.send (keep the shipment, the trade goes to WAIT_BUYER_CONFIRM_GOODS) and
 * taobao.logistics.orders.get (the shipments kept); anything else is an error_response.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class TaobaoTop extends PartnerServer.Handler {

    final Map<String, JSONObject> trades = new LinkedHashMap<String, JSONObject>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if (sub(ex).equals("trades")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject trade = new JSONObject(body);
                trades.put(trade.getString("tid"), trade);
            }
            return new JSONObject(trades).toString();
        }
        // Only the form arguments are read here. The real TOP router rejects a call whose app_key,
        // timestamp or sign does not check, but this stub verifies none of them and answers any
        // caller.
        Map<String, String> p = PartnerServer.form(ex, body);
        String method = String.valueOf(p.get("method"));
        String key = method.substring(method.indexOf('.') + 1).replace('.', '_') + "_response";
        JSONObject trade = trades.get(String.valueOf(p.get("tid")));
        if (method.equals("taobao.trades.sold.get") || method.equals("taobao.trades.sold.increment.get")) {
            JSONArray list = new JSONArray();
            for (JSONObject t : trades.values()) {
                if (p.get("status") == null || p.get("status").equals(t.optString("status"))) {
                    list.put(t);
                }
            }
            // Every trade in the asked status comes back in one reply with has_next false. TOP
            // pages results by page_no and page_size and returns only the fields named in the
            // fields argument, but this stub ignores both arguments.
            return new JSONObject().put(key, new JSONObject().put("trades", new JSONObject().put("trade", list))
                    .put("total_results", list.length()).put("has_next", false)).toString();
        }
        if (method.equals("taobao.item.sku.get")) {
            for (JSONObject t : trades.values()) {
                JSONArray orders = t.getJSONObject("orders").getJSONArray("order");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    if (o.optString("sku_id").equals(p.get("sku_id"))) {
                        return new JSONObject().put(key, new JSONObject().put("sku", new JSONObject().put("outer_id", o.optString("outer_sku_id"))
                                .put("properties", o.optString("sku_properties", "")))).toString();
                    }
                }
            }
            return error("isv.item-sku-not-exist", "sku不存在:" + p.get("sku_id"));
        }
        if (trade == null) {
            return error("isv.trade-not-exist", "交易不存在:" + p.get("tid"));
        }
        if (method.equals("taobao.trade.amount.get")) {
            return new JSONObject().put(key, new JSONObject().put("trade_amount", new JSONObject().put("alipay_no", "A" + p.get("tid"))
                    .put("created", trade.optString("created")).put("pay_time", trade.optString("pay_time", trade.optString("created"))))).toString();
        }
        if (method.startsWith("taobao.logistics.") && method.endsWith(".send") || method.equals("taobao.logistics.online.confirm")) {
            if (!trade.optString("status").equals("WAIT_SELLER_SEND_GOODS")) {
                return error("isv.logistics-trade-status-error", "交易状态不是等待卖家发货:" + trade.optString("status"));
            }
            trade.put("status", "WAIT_BUYER_CONFIRM_GOODS").put("shipping", new JSONObject().put("company_name", String.valueOf(p.get("company_code")))
                    .put("out_sid", String.valueOf(p.get("out_sid"))).put("is_success", true));
            return new JSONObject().put(key, new JSONObject().put("shipping", new JSONObject().put("is_success", true))).toString();
        }
        if (method.equals("taobao.logistics.orders.get")) {
            JSONArray shippings = new JSONArray();
            if (trade.has("shipping")) {
                shippings.put(trade.getJSONObject("shipping"));
            }
            return new JSONObject().put(key, new JSONObject().put("shippings", new JSONObject().put("shipping", shippings))
                    .put("total_results", shippings.length())).toString();
        }
        return new JSONObject().put("error_response", new JSONObject().put("code", 22).put("msg", "Invalid method:" + method)).toString();
    }

    private static String error(String subCode, String subMsg) throws Exception {
        return new JSONObject().put("error_response", new JSONObject().put("code", 15).put("msg", "Remote service error")
                .put("sub_code", subCode).put("sub_msg", subMsg)).toString();
    }
}
