/*
 * Client for the remote card service, covering password change and reset, transaction history,
 * balance lookup, payment, refund and activation transfer. Each call reads its URL and the shared
 * DES key from StoredCardSysArgConfig, builds a JSON payload, encrypts it with
 * DESEncryptUtil.encSign under a fresh IV from newIv, and posts {iv, code} through HttpUtil. A
 * response with status "0" is returned unchanged, any other status becomes -1 carrying the remote
 * msg, and an empty reply becomes -2. setResultInfo builds these {status, msg} objects for this
 * class and the others, while queryCardTransDetail instead returns the reply as a JSON array
 * without a status check.
 */
package net.taltevan.thirdinterface.huarunwanjia.utils;

import java.security.SecureRandom;

import net.taltevan.isone.commons.DESEncryptUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardSysArgConfig;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CULWSHelper {
    /**
     * One SecureRandom supplies the IV of every request made by this class.
     */
    private static final SecureRandom IV_RANDOM = new SecureRandom();

    private static String newIv() {
        // Produces eight characters drawn only from letters and digits; start and end of 0 let
        // commons-lang choose from its default character range before filtering.
        return RandomStringUtils.random(8, 0, 0, true, true, null, IV_RANDOM);
    }

    /**
     * 修改安全卡密码
     */
    public static JSONObject changeCardPasswordWS(String sCardNo, String oldPwd, String newPwd) throws Exception {
        String getChangePwdUrl = StoredCardSysArgConfig.getHuaRunChangeCardPwdUrl();
        String desKey = StoredCardSysArgConfig.getHuaRunDESKey();

        JSONObject jCode = new JSONObject();
        jCode.put("cardNo", sCardNo);
        jCode.put("oldPwd", oldPwd);
        jCode.put("newPwd", newPwd);

        String iv = newIv();
        // The IV is sent in plain text beside the ciphertext in jParams, so the service needs
        // both, plus the shared key, to read the payload.
        String code = DESEncryptUtil.encSign(desKey, iv, jCode.toString());

        JSONObject jParams = new JSONObject();
        jParams.put("iv", iv);
        jParams.put("code", code);
        String result = HttpUtil.post(getChangePwdUrl, jParams);
        // A blank reply gives -2; a reply that is not a JSON object makes the JSONObject
        // constructor throw out of this method.
        if (StringUtils.isNotBlank(result)) {
            JSONObject jResult = new JSONObject(result);

            String status = jResult.optString("status");
            // Only status "0" counts as success; otherwise the remote msg is passed through under
            // status -1.
            if (!StringUtils.equals("0", status)) {
                return setResultInfo("-1", jResult.optString("msg"));
            }
            return jResult;
        }
        return setResultInfo("-2", "修改密码失败");
    }

    /**
     * 重置安全卡密码
     */
    public static JSONObject reSetCardPasswordWS(String sCardNo, String passWord) throws Exception {
        String getReSetPwdUrl = StoredCardSysArgConfig.getHuaRunReSetCardPwdUrl();
        String desKey = StoredCardSysArgConfig.getHuaRunDESKey();

        JSONObject jCode = new JSONObject();
        jCode.put("cardNo", sCardNo);
        jCode.put("pwd", passWord);

        String iv = newIv();
        String code = DESEncryptUtil.encSign(desKey, iv, jCode.toString());

        JSONObject jParams = new JSONObject();
        jParams.put("iv", iv);
        jParams.put("code", code);
        String result = HttpUtil.post(getReSetPwdUrl, jParams);
        if (StringUtils.isNotBlank(result)) {
            JSONObject jResult = new JSONObject(result);
            String status = jResult.optString("status");
            if (!StringUtils.equals("0", status)) {
                return setResultInfo("-1", jResult.optString("msg"));
            }
            return jResult;
        }
        return setResultInfo("-2", "重置密码失败");
    }

    /**
     * 查询安全卡记录
     */
    public static JSONArray queryCardTransDetail(String sCardNo, String password, String billNo, String dateFrom,
                                                 String dateTo, String pageNo, String pageSize) throws Exception {

        String getQueryCardTransDetailUrl = StoredCardSysArgConfig.getHuaRunQueryCardTransDetailUrl();
        String desKey = StoredCardSysArgConfig.getHuaRunDESKey();

        // Blank filters are sent as empty strings and paging defaults to page 1 with 10 rows, so
        // the service always receives every key.
        sCardNo = StringUtils.isBlank(sCardNo) ? "" : sCardNo;
        password = StringUtils.isBlank(password) ? "" : password;
        billNo = StringUtils.isBlank(billNo) ? "" : billNo;
        dateFrom = StringUtils.isBlank(dateFrom) ? "" : dateFrom;
        dateTo = StringUtils.isBlank(dateTo) ? "" : dateTo;
        pageNo = StringUtils.isBlank(pageNo) ? "1" : pageNo;
        pageSize = StringUtils.isBlank(pageSize) ? "10" : pageSize;

        JSONObject jCode = new JSONObject();
        jCode.put("cardNo", sCardNo);
        jCode.put("pwd", password);
        jCode.put("billNo", billNo);
        jCode.put("dateFrom", dateFrom);
        jCode.put("dateTo", dateTo);
        jCode.put("pageNo", pageNo);
        jCode.put("pageSize", pageSize);

        String iv = newIv();
        String code = DESEncryptUtil.encSign(desKey, iv, jCode.toString());

        JSONObject jParams = new JSONObject();
        jParams.put("iv", iv);
        jParams.put("code", code);
        String result = HttpUtil.post(getQueryCardTransDetailUrl, jParams);
        // The reply is parsed as a JSON array of records with no status check, and a blank reply
        // yields an empty array.
        if (StringUtils.isNotBlank(result)) {
            return new JSONArray(result);
        }
        return new JSONArray();
    }

    /**
     * 查询安全卡余额
     * <p>
     * 参数:
     * code   DES加密串，内容为 cardNo、password、isVerifyPwd
     */
    public static JSONObject getCashCardInfoWS(String sCardNo, String password, String isVerifyPwd) throws Exception {

        String getCardInfoUrl = StoredCardSysArgConfig.getHuaRunCardInfoUrl();
        String desKey = StoredCardSysArgConfig.getHuaRunDESKey();

        JSONObject jCode = new JSONObject();
        jCode.put("cardNo", sCardNo);
        jCode.put("password", password);
        jCode.put("isVerifyPwd", isVerifyPwd);

        String iv = newIv();
        String code = DESEncryptUtil.encSign(desKey, iv, jCode.toString());

        JSONObject jParams = new JSONObject();
        jParams.put("iv", iv);
        jParams.put("code", code);
        String result = HttpUtil.post(getCardInfoUrl, jParams);

        if (StringUtils.isNotBlank(result)) {
            JSONObject jResult = new JSONObject(result);
            String status = jResult.optString("status");
            if (!StringUtils.equals("0", status)) {
                return setResultInfo("-1", jResult.optString("msg"));
            }

            // The whole remote response is returned, so callers can read whatever fields the
            // service adds beyond status and msg.
            return jResult;
        }
        return setResultInfo("-2", "获取返回数据为空");
    }

    /***
     * 使用安全卡进行支付
     * useStoredCardPay
     * gdadBeanJson 是通过json转换后的字符串。
     */
    public static JSONObject useStoredCardPayWS(String gdadBeanJson) throws Exception {
        String getCardPayUrl = StoredCardSysArgConfig.getHuaRunCardPayUrl();
        String desKey = StoredCardSysArgConfig.getHuaRunDESKey();

        JSONObject jCode = new JSONObject();
        // The bean arrives already serialised and is wrapped as a single string field, so the
        // encrypted payload holds JSON text nested inside JSON.
        jCode.put("gdadBeanJson", gdadBeanJson);

        String iv = newIv();
        String code = DESEncryptUtil.encSign(desKey, iv, jCode.toString());

        JSONObject jParams = new JSONObject();
        jParams.put("iv", iv);
        jParams.put("code", code);
        String result = HttpUtil.post(getCardPayUrl, jParams);
        if (StringUtils.isNotBlank(result)) {
            JSONObject jResult = new JSONObject(result);
            String status = jResult.optString("status");
            if (!StringUtils.equals("0", status)) {
                return setResultInfo("-1", jResult.optString("msg"));
            }
            return jResult;
        }
        return setResultInfo("-2", "银商卡支付失败");
    }

    /**
     * 安全卡退款
     * rollbackStoredCardPay
     */
    public static JSONObject rollbackStoredCardPayWS(String rfBeanJson) throws Exception {
        String getCardPayUrl = StoredCardSysArgConfig.getHuaRunCardRefundUrl();
        String desKey = StoredCardSysArgConfig.getHuaRunDESKey();

        JSONObject jCode = new JSONObject();
        // As with payment, the refund bean travels as one string field holding JSON text.
        jCode.put("rfBeanJson", rfBeanJson);

        String iv = newIv();
        String code = DESEncryptUtil.encSign(desKey, iv, jCode.toString());

        JSONObject jParams = new JSONObject();
        jParams.put("iv", iv);
        jParams.put("code", code);
        String result = HttpUtil.post(getCardPayUrl, jParams);
        if (StringUtils.isNotBlank(result)) {
            JSONObject jResult = new JSONObject(result);
            String status = jResult.optString("status");
            if (!StringUtils.equals("0", status)) {
                return setResultInfo("-1", jResult.optString("msg"));
            }
            return jResult;
        }
        return setResultInfo("-2", "银商卡退款失败");
    }

    /**
     * 安全卡消费卡、储值卡激活充值【从消费卡划款到储值卡】
     * sellToActivation
     */
    public static JSONObject sellToActivation(String cardNoFrom, String cardNoTo, String amount, String totalAmount, String billNo) throws Exception {
        String getCardPayUrl = StoredCardSysArgConfig.getHuaRunActivationUrl();
        String desKey = StoredCardSysArgConfig.getHuaRunDESKey();

        // Blank inputs become empty strings so that every key is present in the encrypted payload.
        cardNoFrom = StringUtils.isBlank(cardNoFrom) ? "" : cardNoFrom;
        cardNoTo = StringUtils.isBlank(cardNoTo) ? "" : cardNoTo;
        amount = StringUtils.isBlank(amount) ? "" : amount;
        totalAmount = StringUtils.isBlank(totalAmount) ? "" : totalAmount;
        billNo = StringUtils.isBlank(billNo) ? "" : billNo;

        JSONObject jCode = new JSONObject();
        jCode.put("cardNoFrom", cardNoFrom);
        jCode.put("cardNoTo", cardNoTo);
        jCode.put("billNo", billNo);
        jCode.put("amount", amount);
        jCode.put("totalAmount", totalAmount);
        jCode.put("billNo", billNo);

        String iv = newIv();
        String code = DESEncryptUtil.encSign(desKey, iv, jCode.toString());

        JSONObject jParams = new JSONObject();
        jParams.put("iv", iv);
        jParams.put("code", code);
        String result = HttpUtil.post(getCardPayUrl, jParams);
        if (StringUtils.isNotBlank(result)) {
            JSONObject jResult = new JSONObject(result);
            String status = jResult.optString("status");
            if (!StringUtils.equals("0", status)) {
                return setResultInfo("-1", jResult.optString("msg"));
            }
            return jResult;
        }
        return setResultInfo("-2", "银商卡激活失败");
    }

    /**
     * Builds the {status, msg} object that these classes return for failures and for some
     * successes. Status values are strings such as "-1", and each caller defines what its own
     * codes mean.
     */
    public static JSONObject setResultInfo(String status, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }
}
