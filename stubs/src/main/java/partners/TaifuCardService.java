/*
 * Stand-in for the Taifu web service under /taifu/ (SOAP over Axis): the stored-value card service (wcfECExtend,
 * namespace http://tempuri.org/: GetAccessKey, ChkCardPSWordEx, ChkCardEx, UpdateCardEx, ChangeCardPSWord), reached
 * through sysarg storedCardWSDL_url or storeCardWSUrl, and the ERP's stock operations (webServiceUrl), which answer
 * as AngJie's do. Cards are the ones put in with POST /taifu/cards {"sCardNo","sPassword","decDeposit"}; a check of
 * any other card number fails. An access key goes out DES-encrypted with the transport key that the client decrypts
 * it with; each card call's sToken must be the card data (for UpdateCardEx led by its sGUID) DES-encrypted with a live
 * access key.
 * The same cards answer BD e-mall's cash-card service (CrmCashCardWebService: GetCashCard, ChangeCardPassowrd,
 * Prepare/Confirm/CancelTransCashCardPayment), whose card numbers and passwords come DES-encrypted with the local
 * key BD_KEY (sysarg storedCardWSDL_encryptKey). GET /taifu/cards shows the cards and their movements.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.taltevan.isone.openwebservice.bdemall.util.DesEncryptBD;
import net.taltevan.thirdinterface.taifu.utils.DESEncrypt;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class TaifuCardService extends PartnerServer.Handler {

    /** How long an access key lives, in milliseconds. */
    static final long KEY_LIFE = 2 * 3600 * 1000L;
    /** The key the access key travels under: the plain local value that the project's client decrypts it with. */
    static final String TRANSPORT_KEY = "CHANGEME";

    /** BD e-mall's encrypt key (storedCardWSDL_encryptKey): a plain local value of this stand-in. */
    static final String BD_KEY = "isonebd1";

    final Map<String, JSONObject> transactions = new LinkedHashMap<String, JSONObject>();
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
        String bd = bdEmall(call);
        if (bd != null) {
            return bd;
        }
        if (op.equals("GetAccessKey")) {
            String key = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            long now = System.currentTimeMillis();
            keys.put(key, now + KEY_LIFE);
            return call.reply("true", "iCode", "0", "sMessage", "", "sResult", new JSONObject().put("<strKey>k__BackingField", DESEncrypt.encrypt(key, TRANSPORT_KEY))
                    .put("<dtStart>k__BackingField", "/Date(" + now + "+0800)/").put("<dtEnd>k__BackingField", "/Date(" + (now + KEY_LIFE) + "+0800)/"));
        }
        if (!tokenValid(call.get("sToken"), op.equals("UpdateCardEx") ? call.get("sGUID") + call.get("sCardNo") : call.get("sCardNo"))) {
            return call.reply("false", "iCode", "-1", "sMessage", "sToken无效");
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

    /** BD e-mall's cash-card operations; null for any other operation. */
    private String bdEmall(PartnerServer.SoapCall call) throws Exception {
        String op = call.operation;
        if (op.equals("GetCashCard") || op.equals("ChangeCardPassowrd")) {
            JSONObject card = cards.get(DesEncryptBD.decrypt(call.get("cashCardNo"), BD_KEY));
            String pwd = DesEncryptBD.decrypt(call.get(op.equals("GetCashCard") ? "cashcardPwd" : "oldPassword"), BD_KEY);
            if (card == null || !card.optString("sPassword").equals(pwd)) {
                return bdReply(call, false, card == null ? "卡号不存在" : "密码错误", "");
            }
            if (op.equals("ChangeCardPassowrd")) {
                card.put("sPassword", DesEncryptBD.decrypt(call.get("newPassword"), BD_KEY));
                return bdReply(call, true, "", "");
            }
            return bdReply(call, true, "", "<returnCashCard><cardId>" + cardId(card) + "</cardId><cardCode>"
                    + DesEncryptBD.encrypt(card.getString("sCardNo"), BD_KEY) + "</cardCode><balance>" + card.optDouble("decDeposit", 0) + "</balance></returnCashCard>");
        }
        if (op.equals("PrepareTransCashCardPayment")) {
            JSONArray pays = new JSONArray();
            for (org.w3c.dom.Node n = call.element.getElementsByTagNameNS("*", "PayMoneys").item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof org.w3c.dom.Element) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    String id = e.getElementsByTagNameNS("*", "cardId").item(0).getTextContent();
                    double money = Double.parseDouble(e.getElementsByTagNameNS("*", "payMoney").item(0).getTextContent());
                    JSONObject card = null;
                    for (JSONObject c : cards.values()) {
                        card = cardId(c) == Integer.parseInt(id) ? c : card;
                    }
                    if (card == null || card.optDouble("decDeposit", 0) < money) {
                        return bdReply(call, false, card == null ? "卡" + id + "不存在" : "余额不足", "<returnTransId>0</returnTransId>");
                    }
                    pays.put(new JSONObject().put("sCardNo", card.getString("sCardNo")).put("pay", money));
                }
            }
            int transId = transactions.size() + 1;
            transactions.put(String.valueOf(transId), new JSONObject().put("pays", pays).put("state", "prepared").put("billId", call.get("billId")));
            return bdReply(call, true, "", "<returnTransId>" + transId + "</returnTransId>");
        }
        if (op.equals("ConfirmTransCashCardPayment") || op.equals("CancelTransCashCardPayment")) {
            JSONObject t = transactions.get(call.get("transId"));
            if (t == null || !t.getString("state").equals("prepared")) {
                return bdReply(call, false, "交易" + call.get("transId") + "不存在或已结束", "");
            }
            boolean confirm = op.startsWith("Confirm");
            t.put("state", confirm ? "confirmed" : "cancelled");
            JSONArray pays = t.getJSONArray("pays");
            for (int i = 0; confirm && i < pays.length(); i++) {
                JSONObject card = cards.get(pays.getJSONObject(i).getString("sCardNo"));
                card.put("decDeposit", card.optDouble("decDeposit", 0) - pays.getJSONObject(i).getDouble("pay"));
            }
            return bdReply(call, true, "", "");
        }
        return null;
    }

    private int cardId(JSONObject card) {
        return new java.util.ArrayList<String>(cards.keySet()).indexOf(card.getString("sCardNo")) + 1;
    }

    private static String bdReply(PartnerServer.SoapCall call, boolean ok, String message, String result) {
        String msgName = call.operation.endsWith("TransCashCardPayment") && !call.operation.startsWith("Prepare") ? "rettunMessage" : "returnMessage";
        return call.replyXml("<returnSuccessful>" + ok + "</returnSuccessful><" + msgName + ">" + message + "</" + msgName + ">" + result);
    }

    /**
     * Whether the token is data that starts with the card number (for UpdateCardEx the call's GUID and card number),
     * encrypted with an access key still alive.
     */
    private boolean tokenValid(String token, String prefix) {
        for (Map.Entry<String, Long> e : keys.entrySet()) {
            String data = e.getValue() > System.currentTimeMillis() ? DESEncrypt.decrypt(token, e.getKey()) : null;
            if (data != null && data.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
