/*
 * Stand-in for the CRC ESB (the enterprise service bus of the CRV member card and coupon systems, SOAP) at /esb/: the
 * head_merchant sysarg esb_url of col_sysargument_interaction, e.g. http://127.0.0.1:9090/esb/. A call is the
 * envelope ESBUtil builds: ESB_ATTRS (ESB_SERVICE_ID, ESB_SN, ...) and REQUEST_DATA (JSON text). POST /esb/cards
 * {"cardNo","memberId","shopId","points",...} puts in a member card with its points; POST /esb/rolltypes
 * {"rollType","startDate","couponYDate"} a coupon type with its validity (yyyyMMdd); GET /esb/ shows what it holds.
 * Services: 2E060000000001 card info (the held card), 2E060000000009 and 2E060000000010 points trading and order
 * points (directflag 1 adds, -1 takes off, kept on the card with the request), 2E180000000001 coupon creation (a
 * coupon of a held type for the cardNo), 2E180000000002 coupon check and 2E180000000003 coupon consumption (a coupon
 * issued to that cardNo, unused and within its dates). Answers RETURN_CODE S000A000 with RETURN_DATA (flag "0");
 * anything refused answers E000A001 with the reason in RETURN_DESC.
 */
package partners;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class CrcEsb extends PartnerServer.Handler {

    final Map<String, JSONObject> cards = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> rollTypes = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> coupons = new LinkedHashMap<String, JSONObject>();

    String contentType() {
        return "text/xml";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            return new JSONObject().put("cards", cards).put("rolltypes", rollTypes).put("coupons", coupons).toString();
        }
        if (sub(ex).equals("cards")) {
            JSONObject card = new JSONObject(body);
            cards.put(card.getString("cardNo"), card);
            return card.toString();
        }
        if (sub(ex).equals("rolltypes")) {
            JSONObject type = new JSONObject(body);
            rollTypes.put(type.getString("rollType"), type);
            return type.toString();
        }
        PartnerServer.SoapCall call = new PartnerServer.SoapCall(body);
        String service = call.element.getElementsByTagNameNS("*", "ESB_SERVICE_ID").item(0).getTextContent();
        JSONObject in = new JSONObject(call.get("REQUEST_DATA"));
        if (service.startsWith("2E0600")) {
            JSONObject card = cards.get(in.optString("cardno"));
            if (card == null || !card.optString("memberId").equals(in.optString("memberid"))) {
                return reply("E000A001", "会员卡不存在:" + in.optString("cardno"), null);
            }
            if (service.equals("2E060000000001")) {
                return reply("S000A000", "", new JSONObject(card.toString()).put("flag", "0"));
            }
            if (service.equals("2E060000000009") || service.equals("2E060000000010")) {
                BigDecimal points = new BigDecimal(card.optString("points", "0"));
                BigDecimal change = new BigDecimal(in.optString("points"));
                points = "-1".equals(in.optString("directflag")) ? points.subtract(change) : points.add(change);
                if (points.signum() < 0) {
                    return reply("E000A001", "积分不足", null);
                }
                card.put("points", points.toPlainString());
                JSONArray records = card.optJSONArray("records");
                card.put("records", (records == null ? records = new JSONArray() : records).put(in));
                return reply("S000A000", "", new JSONObject().put("flag", "0").put("points", card.get("points")));
            }
        }
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (service.equals("2E180000000001")) {
            JSONObject type = rollTypes.get(in.optString("rollType"));
            if (type == null) {
                return reply("E000A001", "券类型不存在:" + in.optString("rollType"), null);
            }
            String rollNo = in.optString("rollType") + String.format("%06d", coupons.size() + 1);
            JSONObject coupon = new JSONObject(in.toString()).put("rollNo", rollNo).put("startDate", type.optString("startDate"))
                    .put("couponYDate", type.optString("couponYDate")).put("used", false);
            coupons.put(rollNo, coupon);
            return reply("S000A000", "", new JSONObject(coupon.toString()).put("flag", "0"));
        }
        if (service.equals("2E180000000002") || service.equals("2E180000000003")) {
            JSONObject coupon = coupons.get(in.optString("rollNo"));
            if (coupon == null || !coupon.optString("cardNo").equals(in.optString("cardNo"))) {
                return reply("E000A001", "券不存在:" + in.optString("rollNo"), null);
            }
            if (coupon.optBoolean("used") || today.compareTo(coupon.optString("startDate")) < 0 || today.compareTo(coupon.optString("couponYDate")) > 0) {
                return reply("E000A001", "券已使用或不在有效期内:" + in.optString("rollNo"), null);
            }
            if (service.equals("2E180000000003")) {
                coupon.put("used", true).put("consume", in);
            }
            return reply("S000A000", "", new JSONObject(coupon.toString()).put("flag", "0"));
        }
        return reply("E000A001", "未知服务:" + service, null);
    }

    /** The reply envelope that ESBUtil reads: RESPONSE with RETURN_CODE, RETURN_DESC and RETURN_DATA (JSON text). */
    private static String reply(String code, String desc, JSONObject data) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:esb=\"http://w3.ibm.com/gbs/ais/ei/esb\">"
                + "<soapenv:Header/><soapenv:Body><esb:RESPONSE><esb:RETURN_CODE>" + code + "</esb:RETURN_CODE><esb:RETURN_DESC>"
                + text(desc) + "</esb:RETURN_DESC><esb:RETURN_DATA>" + text(data == null ? "" : data.toString())
                + "</esb:RETURN_DATA></esb:RESPONSE></soapenv:Body></soapenv:Envelope>";
    }

    private static String text(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
