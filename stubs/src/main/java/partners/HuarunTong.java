/*
 * Stand-in for the Huarun Tong open API (a payment platform is not rebuilt) at /hrt/: the url of a merchant's pigeon
 * record hrt_exchangeArg_<merchantId>_Args, e.g. http://127.0.0.1:9090/hrt/api. POST /hrt/merchants
 * {"merChantCode","key"} puts in a merchant with its signing key; POST /hrt/payments {"merChantCode","outPayNo",
 * "paidFee"} a payment made there; GET /hrt/ shows them with their refunds. It checks each call's Sign as the
 * client makes it with the merchant's key (of REQUEST_DATA's merChantCode): MD5, in upper-case hex, of the HRT_ATTRS
 * but Sign and REQUEST_DATA (its JSON text) as name=value sorted by name and joined by "&", then "&" and the key.
 * The one call it has, the refund (Api_ID crt.ec.public.doO2ORefund), refunds refundFee of the held payment outPayNo
 * and answers RETURN_CODE S0A00000 with RETURN_DATA isSuccess "success". A wrong sign, an unknown payment or
 * merchant, a repeated outRefundId or more than is left to refund answers E0A00001 with the reason in RETURN_DESC.
 * It never reports a payment as made: payments are only what it was given.
 */
package partners;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class HuarunTong extends PartnerServer.Handler {

    final Map<String, String> keys = new LinkedHashMap<String, String>();
    final Map<String, JSONObject> payments = new LinkedHashMap<String, JSONObject>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            return new JSONObject().put("merchants", keys.keySet()).put("payments", payments).toString();
        }
        if (sub(ex).equals("merchants")) {
            JSONObject m = new JSONObject(body);
            keys.put(m.getString("merChantCode"), m.getString("key"));
            return m.toString();
        }
        if (sub(ex).equals("payments")) {
            JSONObject p = new JSONObject(body).put("refunds", new JSONArray());
            payments.put(p.getString("merChantCode") + "/" + p.getString("outPayNo"), p);
            return p.toString();
        }
        JSONObject request = new JSONObject(body).getJSONObject("REQUEST");
        JSONObject attrs = request.getJSONObject("HRT_ATTRS");
        JSONObject data = request.getJSONObject("REQUEST_DATA");
        String key = keys.get(data.optString("merChantCode"));
        if (key == null) {
            return reply("E0A00001", "商户不存在:" + data.optString("merChantCode"), null);
        }
        Map<String, String> signed = new TreeMap<String, String>();
        for (String name : JSONObject.getNames(attrs)) {
            signed.put(name, attrs.optString(name));
        }
        signed.remove("Sign");
        signed.put("REQUEST_DATA", data.toString());
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        if (!DigestUtils.md5Hex(text.append('&').append(key).toString()).toUpperCase().equals(attrs.optString("Sign"))) {
            return reply("E0A00001", "签名错误", null);
        }
        if (!"crt.ec.public.doO2ORefund".equals(attrs.optString("Api_ID"))) {
            return reply("E0A00001", "未知接口:" + attrs.optString("Api_ID"), null);
        }
        JSONObject payment = payments.get(data.optString("merChantCode") + "/" + data.optString("outPayNo"));
        if (payment == null) {
            return reply("E0A00001", "支付单不存在:" + data.optString("outPayNo"), null);
        }
        JSONArray refunds = payment.getJSONArray("refunds");
        BigDecimal left = new BigDecimal(payment.getString("paidFee"));
        for (int i = 0; i < refunds.length(); i++) {
            if (refunds.getJSONObject(i).optString("outRefundId").equals(data.optString("outRefundId"))) {
                return reply("E0A00001", "退款单号重复:" + data.optString("outRefundId"), null);
            }
            left = left.subtract(new BigDecimal(refunds.getJSONObject(i).getString("refundFee")));
        }
        if (left.compareTo(new BigDecimal(data.optString("refundFee"))) < 0) {
            return reply("E0A00001", "退款金额超过可退金额" + left, null);
        }
        refunds.put(data);
        return reply("S0A00000", "", new JSONObject().put("isSuccess", "success").put("outRefundId", data.optString("outRefundId"))
                .put("refundFee", data.optString("refundFee")));
    }

    private static String reply(String code, String desc, JSONObject data) throws Exception {
        JSONObject response = new JSONObject().put("RETURN_CODE", code).put("RETURN_DESC", desc).put("RETURN_DATA", data);
        return new JSONObject().put("RESPONSE", response).toString();
    }
}
