/*
 * Client calls to a remote stored-value card service: changing a card password, reading the
 * balance, reading card details and paying with a card. Each method takes the same path. It checks
 * its required arguments, then reads ucAppId, ucAppKey and an endpoint URL from system arguments.
 * It builds a JSON body, passes it through encSign with the key and a fresh IV, and sends code,
 * ucAppId and iv through execute. The reply is mapped onto setResultInfo with shared codes: "-1"
 * bad arguments, "-2" URL unset, "-3" service reported failure, "-4" blank reply, "0" success.
 */
package net.taltevan.isone.modules.exchangeapi.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class StoredCardHttpHandler extends BaseHttpHandler {

    //修改储值卡密码
    public static JSONObject reSetStoredCardPassword(String sCardNo, String oldPwd, String newPwd, String safeCode, String ip) throws Exception {
        // All four of these values must be non-blank or the call returns "-1" at once; ip is not
        // checked and is sent as given.
        if (!StringUtils.isBlank(sCardNo) && !StringUtils.isBlank(oldPwd) && !StringUtils.isBlank(newPwd) && !StringUtils.isBlank(safeCode)) {
            //appId
            String ucAppId = getSysArgumentValue("ucAppId");
            //商户密钥
            String ucAppKey = getSysArgumentValue("ucAppKey");
            //请求路径
            String goUrl = getSysArgumentValue("reSetStoredCardPasswordUrl");

            // Only the endpoint is checked here, so a missing URL returns "-2" before any request
            // is built or sent.
            if (StringUtils.isBlank(goUrl)) {
                return setResultInfo("-2", "请求路径未设置");
            }
            JSONObject jCode = new JSONObject();
            jCode.put("cardNumber", sCardNo);
            jCode.put("oldPwd", oldPwd);
            jCode.put("newPwd", newPwd);
            jCode.put("safeCode", safeCode);
            jCode.put("ip", ip);
            // A new 8-character alphanumeric IV is drawn for each request, for example "a3Kq9Zx2".
            // It goes to encSign and is also sent unchanged as the iv parameter, so the receiver
            // gets both the code and the IV it was made with.
            String iv = RandomStringUtils.randomAlphanumeric(8);
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            // A blank reply is reported as "-4". A non-blank reply must be valid JSON, or the
            // JSONObject constructor throws out of this method.
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jResult = new JSONObject(strResult);
                // optBoolean gives false when success is missing or not boolean-like, so such
                // replies fall to "-3" with the service's msg, which is an empty string if absent.
                boolean success = jResult.optBoolean("success");
                if (success) {
                    return setResultInfo("0", jResult.optString("msg"));
                } else {
                    return setResultInfo("-3", jResult.optString("msg"));
                }
            } else {
                return setResultInfo("-4", "设置失败");
            }
        } else {
            return setResultInfo("-1", "参数有误");
        }

    }

    //查询储值卡余额
    public static JSONObject getStoredCardBalance(String sCardNo, String password, String safeCode) throws Exception {
        if (!StringUtils.isBlank(sCardNo) && !StringUtils.isBlank(password) && !StringUtils.isBlank(safeCode)) {
            //appId
            String ucAppId = getSysArgumentValue("ucAppId");
            //商户密钥
            String ucAppKey = getSysArgumentValue("ucAppKey");
            //请求路径
            String goUrl = getSysArgumentValue("getStoredCardBalanceUrl");

            if (StringUtils.isBlank(goUrl)) {
                return setResultInfo("-2", "请求路径未设置");
            }
            JSONObject jCode = new JSONObject();
            jCode.put("cardNumber", sCardNo);
            jCode.put("password", password);
            jCode.put("safeCode", safeCode);
            String iv = RandomStringUtils.randomAlphanumeric(8);
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jResult = new JSONObject(strResult);
                boolean success = jResult.optBoolean("success");
                if (success) {
                    // The balance is taken from the reply's result field as plain text, unlike
                    // getStoredCardInfo, which decodes result with decSign.
                    return setResultInfo("0", jResult.optString("result"));
                } else {
                    return setResultInfo("-3", jResult.optString("msg"));
                }
            } else {
                return setResultInfo("-4", "获取失败");
            }
        } else {
            return setResultInfo("-1", "参数有误");
        }
    }

    //查询储值卡信息
    public static JSONObject getStoredCardInfo(String sCardNo, String password, String safeCode) throws Exception {
        if (!StringUtils.isBlank(sCardNo) && !StringUtils.isBlank(password) && !StringUtils.isBlank(safeCode)) {
            //appId
            String ucAppId = getSysArgumentValue("ucAppId");
            //商户密钥
            String ucAppKey = getSysArgumentValue("ucAppKey");
            //请求路径
            String goUrl = getSysArgumentValue("getStoredCardInfoUrl");

            if (StringUtils.isBlank(goUrl)) {
                return setResultInfo("-2", "请求路径未设置");
            }
            JSONObject jCode = new JSONObject();
            jCode.put("cardNumber", sCardNo);
            jCode.put("password", password);
            jCode.put("safeCode", safeCode);
            String iv = RandomStringUtils.randomAlphanumeric(8);
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jResult = new JSONObject(strResult);
                boolean success = jResult.optBoolean("success");
                // A success reply with an empty result still counts as failure ("-3"). decSign
                // uses the iv that comes back in the reply, not the one generated for the request.
                if (success && StringUtils.isNotBlank(jResult.optString("result"))) {
                    String storedCard = decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
                    // Parsing the decoded text makes a non-JSON payload throw a JSONException; the
                    // message returned is the re-serialised object.
                    JSONObject jStoredCard = new JSONObject(storedCard);
                    return setResultInfo("0", jStoredCard.toString());
                } else {
                    return setResultInfo("-3", jResult.optString("msg"));
                }
            } else {
                return setResultInfo("-4", "获取失败");
            }
        } else {
            return setResultInfo("-1", "参数有误");
        }
    }

    //储值卡支付
    public static JSONObject storedCardPay(String sCardId, String transAmount, String merchantId, String orderAliases, String ip, String reason) throws Exception {
        // Only card ID, amount and merchant are required. The three lines below turn blank or null
        // orderAliases, ip and reason into empty strings, so the body always carries all six keys.
        if (!StringUtils.isBlank(sCardId) && !StringUtils.isBlank(transAmount) && !StringUtils.isBlank(merchantId)) {
            orderAliases = StringUtils.isBlank(orderAliases) ? "" : orderAliases;
            ip = StringUtils.isBlank(ip) ? "" : ip;
            reason = StringUtils.isBlank(reason) ? "" : reason;
            //appId
            String ucAppId = getSysArgumentValue("ucAppId");
            //商户密钥
            String ucAppKey = getSysArgumentValue("ucAppKey");
            //请求路径
            String goUrl = getSysArgumentValue("storedCardPayUrl");

            if (StringUtils.isBlank(goUrl)) {
                return setResultInfo("-2", "请求路径未设置");
            }
            JSONObject jCode = new JSONObject();
            jCode.put("sCardId", sCardId);
            jCode.put("transAmount", transAmount);
            jCode.put("merchantId", merchantId);
            jCode.put("orderAliases", orderAliases);
            jCode.put("ip", ip);
            jCode.put("reason", reason);
            String iv = RandomStringUtils.randomAlphanumeric(8);
            String code = encSign(ucAppKey, jCode.toString(), iv);
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jResult = new JSONObject(strResult);
                boolean success = jResult.optBoolean("success");
                // Same rule as getStoredCardInfo: success needs a non-empty encoded result, which
                // is decoded with the reply's own iv.
                if (success && StringUtils.isNotBlank(jResult.optString("result"))) {
                    String transRecord = decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
                    JSONObject jTransRecord = new JSONObject(transRecord);
                    // Only tranSerialNo is kept from the decoded record. If it is absent, the code
                    // is still "0" and the message is an empty string.
                    return setResultInfo("0", jTransRecord.optString("tranSerialNo"));
                } else {
                    return setResultInfo("-3", jResult.optString("msg"));
                }
            } else {
                return setResultInfo("-4", "支付失败");
            }
        } else {
            return setResultInfo("-1", "参数有误");
        }
    }


}
