/*
 * Stand-in for the Suning open API server (the Suning SDK stand-in sends here when system property
 * suningServerUrl is http://127.0.0.1:9090/suning/api/http/sopRequest). Orders are put in with POST /suning/orders
 * (one order in Suning's form: orderCode, orderTotalStatus, orderDetail [{orderLineNumber, productCode, ...}]);
 * GET /suning/orders shows them with their deliveries. The API answers suning.custom.order.get,
 * suning.custom.orderdelivery.add and suning.custom.orderselfdist.add (keep the delivery; an unknown or already
 * shipped order gets sn_error), by the AppMethod header.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class SuningOpenApi extends PartnerServer.Handler {

    final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if (sub(ex).equals("orders")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject order = new JSONObject(body);
                orders.put(order.getString("orderCode"), order);
            }
            return new JSONObject(orders).toString();
        }
        String method = String.valueOf(ex.getRequestHeaders().getFirst("AppMethod"));
        JSONObject snBody = new JSONObject(body).getJSONObject("sn_request").getJSONObject("sn_body");
        JSONObject request = snBody.optJSONObject((String) snBody.keys().next());
        JSONObject order = orders.get(request.optString("orderCode"));
        if (method.equals("suning.custom.order.get")) {
            if (order == null) {
                return error("biz.order.ordercode-value:inexistence");
            }
            return content(new JSONObject().put("orderGet", order));
        }
        if (method.equals("suning.custom.orderdelivery.add") || method.equals("suning.custom.orderselfdist.add")) {
            if (request.optString("orderCode").isEmpty()) {
                return error("biz.orderDelivery.missing-parameter:orderCode");
            }
            if (order == null) {
                return error("biz.orderDelivery.ordercode-value:inexistence");
            }
            if (order.has("delivery")) {
                return error("biz.orderDelivery.order-status:error");
            }
            order.put("delivery", request).put("orderTotalStatus", "30");
            JSONArray lines = request.getJSONObject("orderLineNumbers").getJSONArray("orderLineNumber");
            JSONArray sendDetail = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                sendDetail.put(new JSONObject().put("orderLineNumber", lines.getString(i)).put("sendresult", "Y"));
            }
            return content(new JSONObject().put("orderDelivery", new JSONObject().put("orderCode", request.optString("orderCode"))
                    .put("sendDetail", sendDetail)));
        }
        return error("sys.check.api-method:invalid " + method);
    }

    private static String content(JSONObject snBody) throws Exception {
        return new JSONObject().put("sn_responseContent", new JSONObject().put("sn_body", snBody)).toString();
    }

    private static String error(String code) throws Exception {
        return new JSONObject().put("sn_responseContent", new JSONObject().put("sn_error", new JSONObject().put("error_code", code))).toString();
    }
}
