/*
 * Stand-in for the Taifu web service under /taifu/ (SOAP over Axis): the stored-value card service (wcfECExtend,
 * namespace http://tempuri.org/: GetAccessKey, ChkCardPSWordEx, ChkCardEx, UpdateCardEx, ChangeCardPSWord), reached
 * through sysarg storedCardWSDL_url or storeCardWSUrl, and the ERP's stock operations (webServiceUrl), which answer
 * as AngJie's do. Cards are the ones put in with POST /taifu/cards {"sCardNo","sPassword","decDeposit"}; a check of
 * any other card number fails. GET /taifu/cards shows the cards and their movements.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class TaifuCardService extends PartnerServer.Handler {

    /** How long an access key lives, in milliseconds. */
    static final long KEY_LIFE = 2 * 3600 * 1000L;

    final Map<String, JSONObject> cards = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> movements = new LinkedHashMap<String, JSONObject>();
    final Map<String, Long> keys = new LinkedHashMap<String, Long>();
    final AngJieErp.ErpStock stock = new AngJieErp.ErpStock();

    String contentType() {
        return "text/xml";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if (sub(ex).equals("cards")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject card = new JSONObject(body);
                cards.put(card.getString("sCardNo"), card);
            }
            return new JSONObject().put("cards", cards).put("movements", movements).put("stock", stock.quantities).toString();
        }
        if (sub(ex).equals("stock")) {
            stock.set(new JSONObject(body));
            return stock.quantities.toString();
        }
        PartnerServer.SoapCall call = new PartnerServer.SoapCall(body);
        String stockReply = stock.answer(call);
        if (stockReply != null) {
            return stockReply;
        }
        String op = call.operation;
        if (op.equals("GetAccessKey")) {
            String key = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            long now = System.currentTimeMillis();
            keys.put(key, now + KEY_LIFE);
            return call.reply("true", "iCode", "0", "sMessage", "", "sResult", new JSONObject().put("<strKey>k__BackingField", key)
                    .put("<dtStart>k__BackingField", "/Date(" + now + "+0800)/").put("<dtEnd>k__BackingField", "/Date(" + (now + KEY_LIFE) + "+0800)/"));
        }
        if (keys.isEmpty()) {
            return call.reply("false", "iCode", "-1", "sMessage", "没有有效的AccessKey");
        }
        JSONObject card = cards.get(call.get("sCardNo"));
        if (card == null) {
            return call.reply("false", "iCode", "-1", "sMessage", "卡号" + call.get("sCardNo") + "不存在");
        }
        if (op.equals("ChkCardPSWordEx")) {
            if (!card.optString("sPassword").equals(call.get("sPassword"))) {
                return call.reply("false", "iCode", "-1", "sMessage", "密码错误");
            }
            return call.reply("true", "iCode", "0", "sMessage", "", "sResult", new JSONObject().put("sCardNo", card.optString("sCardNo")));
        }
        if (op.equals("ChkCardEx")) {
            return call.reply("true", "iCode", "0", "sMessage", "", "sResult", new JSONArray().put(new JSONObject(card.toString()).put("sPassword", "")));
        }
        if (op.equals("ChangeCardPSWord")) {
            if (!card.optString("sPassword").equals(call.get("sOldPassword"))) {
                return call.reply("false", "iCode", "-1", "sMessage", "原密码错误");
            }
            card.put("sPassword", call.get("sNewPassword"));
            return call.reply("true", "iCode", "0", "sMessage", "");
        }
        if (op.equals("UpdateCardEx")) {
            // a payment takes decPay off the balance; one with a source GUID puts that earlier payment back
            String source = call.get("sSourceGuid");
            double balance = card.optDouble("decDeposit", 0);
            double pay;
            if (source.isEmpty() || source.equals("-1")) {
                pay = Double.parseDouble(call.get("decPay").isEmpty() ? "0" : call.get("decPay"));
                if (pay > balance) {
                    return call.reply("false", "iCode", "-1", "sMessage", "余额不足");
                }
            } else {
                JSONObject earlier = movements.get(source);
                if (earlier == null) {
                    return call.reply("false", "iCode", "-1", "sMessage", "原交易" + source + "不存在");
                }
                pay = -earlier.optDouble("pay");
            }
            card.put("decDeposit", balance - pay);
            movements.put(call.get("sGUID"), new JSONObject().put("sCardNo", card.optString("sCardNo")).put("pay", pay)
                    .put("sId", call.get("sId")).put("source", source));
            return call.reply("true", "iCode", "0", "sMessage", "");
        }
        return call.reply("false", "iCode", "-1", "sMessage", "未知操作" + op);
    }
}
