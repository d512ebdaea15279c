/*
 * Stand-in for the one-card (RedFlag) web service at /onecard/ (sysarg redFlagWebServiceUrl, e.g.
 * http://127.0.0.1:9090/onecard/RedFlagModelService; SOAP over Axis, namespace http://product.openwebservice/). Card
 * sales are put in with POST /onecard/sales {"billNo", ...}, billNo being the order pay record that the card paid (the
 * billNo of the one-card pay form); GET /onecard/sales shows them with the number of calls made on each and the last flag. saleNegativeByElectric
 * (arg0 the pay record, arg1 the terminal flag) answers the RedFlagEntity the client reads: errorCode 1 for a sale it
 * holds, -1 with the reason for any other.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class RedFlagOneCard extends PartnerServer.Handler {

    final Map<String, JSONObject> sales = new LinkedHashMap<String, JSONObject>();

    String contentType() {
        return "text/xml";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if (sub(ex).equals("sales")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject sale = new JSONObject(body);
                sales.put(sale.getString("billNo"), sale);
            }
            return new JSONObject(sales).toString();
        }
        PartnerServer.SoapCall call = new PartnerServer.SoapCall(body);
        if (!call.operation.equals("saleNegativeByElectric")) {
            return entity(call, -1, "未知操作" + call.operation);
        }
        JSONObject sale = sales.get(call.get("arg0"));
        if (sale == null) {
            return entity(call, -1, "没有单号" + call.get("arg0") + "的刷卡记录");
        }
        sale.put("calls", sale.optInt("calls") + 1).put("flag", call.get("arg1"));
        return entity(call, 1, "");
    }

    private static String entity(PartnerServer.SoapCall call, int code, String text) {
        return call.replyXml("<return><errorCode>" + code + "</errorCode><errorText>" + text + "</errorText></return>");
    }
}
