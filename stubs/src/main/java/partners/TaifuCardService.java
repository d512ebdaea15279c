/*
 * Stand-in for the Taifu web service under /taifu/ (SOAP over Axis): the stored-value card service (wcfECExtend,
 * namespace http://tempuri.org/: GetAccessKey, ChkCardPSWordEx, ChkCardEx, UpdateCardEx, ChangeCardPSWord), reached
 * through sysarg storedCardWSDL_url or storeCardWSUrl, and the ERP's stock operations (webServiceUrl), which answer
 * as AngJie's do. Cards are the ones put in with POST /taifu/cards {"sCardNo","sPassword","decDeposit"}; a check of
 * any other card number fails. An access key goes out DES-encrypted with the transport key that the client decrypts
 * it with; each card call's sToken must be the card data DES-encrypted with a live access key.
 * GET /taifu/cards shows the cards and their movements.
 */
package partners;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class TaifuCardService extends PartnerServer.Handler {

    /** How long an access key lives, in milliseconds. */
    static final long KEY_LIFE = 2 * 3600 * 1000L;
    /** The key the access key travels under: the plain local value that the project's client decrypts it with. */
    static final String TRANSPORT_KEY = "CHANGEME";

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
            return call.reply("true", "iCode", "0", "sMessage", "", "sResult", new JSONObject().put("<strKey>k__BackingField", des(Cipher.ENCRYPT_MODE, key, TRANSPORT_KEY))
                    .put("<dtStart>k__BackingField", "/Date(" + now + "+0800)/").put("<dtEnd>k__BackingField", "/Date(" + (now + KEY_LIFE) + "+0800)/"));
        }
        if (!tokenValid(call.get("sToken"), call.get("sCardNo"))) {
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

    /** Whether the token is data that starts with the card number, encrypted with an access key still alive. */
    private boolean tokenValid(String token, String cardNo) {
        for (Map.Entry<String, Long> e : keys.entrySet()) {
            try {
                if (e.getValue() > System.currentTimeMillis() && des(Cipher.DECRYPT_MODE, token, e.getKey()).startsWith(cardNo)) {
                    return true;
                }
            } catch (Exception wrongKey) {
                // not under this key
            }
        }
        return false;
    }

    /** DES/CBC/PKCS5 with the key as IV, Base64 text: the form the project's Taifu client uses. */
    static String des(int mode, String text, String key) throws Exception {
        byte[] k = key.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)), new IvParameterSpec(k));
        if (mode == Cipher.ENCRYPT_MODE) {
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
        }
        return new String(cipher.doFinal(java.util.Base64.getMimeDecoder().decode(text)), "UTF-8");
    }
}
