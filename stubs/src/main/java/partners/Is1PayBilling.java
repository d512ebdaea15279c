/*
 * Stand-in for the is1pay billing service at /is1pay/ (a billing service is not rebuilt): the charge URL of a merchant's
 * is1pay config, e.g. http://127.0.0.1:9090/is1pay/charge. It keeps each charge it is sent (the form: merchantId,
 * appId, iv and the sealed order) and answers it unpaid, as the ResultStatus JSON the is1pay client reads.
 * GET /is1pay/charges shows the charges.
 */
package partners;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class Is1PayBilling extends PartnerServer.Handler {

    final JSONArray charges = new JSONArray();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            return charges.toString();
        }
        charges.put(new JSONObject(PartnerServer.form(ex, body)));
        return new JSONObject().put("success", false).put("msg", "未支付").toString();
    }
}
