/*
 * Reads merchant and system settings through SysArgumentFunction or SysArgumentUtil, and turns
 * them into strings, flags, URLs, exchange rates and card-score rules. The sendURL overloads share
 * one procedure. Each looks up a key stored under EDCodeKey for head_merchant, encrypts the
 * outgoing values with TelecomPay.NewEncryptAsDoNet, and posts them as form fields. The remaining
 * static helpers publish account-change events, list merchant ids, convert amounts between units
 * and hundredths with BigDecimal, flatten exception traces and build timestamps. The class keeps
 * no state apart from its public static strings and the base100 constant.
 */
package net.taltevan.isone.modules.interaction.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.base.init.Environment;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.Constants;
import net.taltevan.isone.modules.interaction.base.processevent.EventBus;
import net.taltevan.isone.modules.payment.applyimpl.TelecomPay;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InteractionUtils {

    public static String STR_TYPE = "String";
    public static String BOOL_TYPE = "Bool";
    public static String IS_CRM = "isCRM";
    public static String IS_DSS = "isDSS";
    public static String IS_ERP = "isERP";
    /**
     * Used by every sendURL overload as the setting name whose value is the encryption key for
     * request fields.
     */
    public static String EDCodeKey = "EDCodeKey";

    /**
     * Returns null when the setting does not exist. If the setting exists but has no "value"
     * entry, optString returns an empty string.
     */
    public static String getStrSysArgument(String merchantId, String typeId, String argName) throws Exception {
        JSONObject arg = SysArgumentFunction.getSysArgument(merchantId, typeId, argName);
        if (arg == null)
            return null;
        return arg.optString("value");
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "yes", "1" and a missing
     * setting all give false.
     */
    public static boolean getBoolSysArgument(String merchantId, String typeId, String argName) throws Exception {
        JSONObject arg = SysArgumentFunction.getSysArgument(merchantId, typeId, argName);
        if (arg == null)
            return Boolean.FALSE;
        return Boolean.valueOf(arg.optString("value"));
    }

    /**
     * Always reads the head_merchant entry in col_sysargument, whatever the calling merchant is.
     */
    public static String getCallCenterUrl() throws Exception {
        String typeId = "col_sysargument";
        String argName = "callCenterUrl";
        JSONObject arg = SysArgumentFunction.getSysArgument("head_merchant", typeId, argName);
        if (arg == null)
            return null;
        return arg.optString("value");
    }

    public static String getArgument(String argName) throws Exception {
        String typeId = "col_sysargument";
        JSONObject arg = SysArgumentFunction.getSysArgument("head_merchant", typeId, argName);
        if (arg == null)
            return null;
        return arg.optString("value");
    }

    /**
     * Head_merchant settings are held in col_sysargument, and every other merchant's are held in
     * col_m_sysargument. Level 3 maps to lowRule, 2 to middleRule and 1 to highRule. Any other
     * level returns 0 without a lookup.
     */
    public static double getCardScoreConvertRule(String merchantId, int leve) throws Exception {
        String typeId = "col_sysargument";
        if (!merchantId.equals("head_merchant")) {
            typeId = "col_m_sysargument";
        }
        if (leve == 3) {
            JSONObject arg = SysArgumentFunction.getSysArgument(merchantId, typeId, "lowRule");
            if (arg == null)
                return 0d;
            return arg.optDouble("value");
        }
        if (leve == 2) {
            JSONObject arg = SysArgumentFunction.getSysArgument(merchantId, typeId, "middleRule");
            if (arg == null)
                return 0d;
            return arg.optDouble("value");
        }
        if (leve == 1) {
            JSONObject arg = SysArgumentFunction.getSysArgument(merchantId, typeId, "highRule");
            if (arg == null)
                return 0d;
            return arg.optDouble("value");
        }

        return 0d;
    }

    /**
     * Chooses a rule from the user's effective groups, with c_103 taking priority over c_102. For
     * example, a user in both groups gets highRule, a user only in c_102 gets middleRule, and a
     * user in neither gets lowRule.
     */
    public static double getCardScoreConvertRuleByUserId(String merchantId, String userId) throws Exception {
        String typeId = "col_sysargument";
        if (!merchantId.equals("head_merchant")) {
            typeId = "col_m_sysargument";
        }
        boolean isHigh = false;
        boolean isMiddle = false;
        Collection<String> idList = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
        for (String id : idList) {
            if (id.equals("c_103")) {
                isHigh = true;
                break;
            }
        }
        // The second scan runs only when c_103 was not found, so the high rule always wins.
        if (!isHigh) {
            for (String id : idList) {
                if (id.equals("c_102")) {
                    isMiddle = true;
                    break;
                }
            }
        }
        JSONObject arg;
        if (isHigh) {
            arg = SysArgumentFunction.getSysArgument(merchantId, typeId, "highRule");
            if (arg == null)
                return 0d;
            return arg.optDouble("value");
        } else if (isMiddle) {
            arg = SysArgumentFunction.getSysArgument(merchantId, typeId, "middleRule");
            if (arg == null)
                return 0d;
            return arg.optDouble("value");
        } else {
            arg = SysArgumentFunction.getSysArgument(merchantId, typeId, "lowRule");
            if (arg == null)
                return 0d;
            return arg.optDouble("value");
        }
    }

    /**
     * A rule of 0, which is also what a missing setting produces, means no conversion, and the
     * amount is returned unchanged. Otherwise the amount is divided by the rule through
     * PriceUtil.div, with 2 as its scale argument.
     */
    public static double getCardScore(String merchantId, String userId, double rmbbAmount) throws Exception {
        double rule = getCardScoreConvertRuleByUserId(merchantId, userId);
        if (rule != 0d) {
            return PriceUtil.div(rmbbAmount, rule, 2);
        }
        return rmbbAmount;
    }

    /**
     * Works like getCardScore but multiplies by the rule instead of dividing. A rule of 0 again
     * returns the amount unchanged.
     */
    public static double getMemberScore(String merchantId, String userId, double rmbbAmount) throws Exception {
        double rule = getCardScoreConvertRuleByUserId(merchantId, userId);
        if (rule != 0d) {
            return PriceUtil.mul(rmbbAmount, rule);
        }
        return rmbbAmount;
    }

    /**
     * The caller prepares postMethod, and this method only adds the body and runs it. Fields go in
     * this order: the encrypted edcode as acId, then any pairs that postMethod builds from the
     * key. Timeouts come from postMethod. With commons-httpclient 3, the caller reads the response
     * from postMethod after this returns.
     */
    public static void sendURL(UTF8PostMethod postMethod, String edcode) throws Exception {
        String sysArgumentKey = InteractionUtils.EDCodeKey;
        String typeId = "col_sysargument_interaction";
        String merchantId = "head_merchant";
        JSONObject secretKeyObject = SysArgumentUtil.getSysArgument(merchantId, typeId,
                sysArgumentKey);
        String key = secretKeyObject.optString("value");
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        NameValuePair pair1 = new NameValuePair();
        pair1.setName("acId");
        pair1.setValue(TelecomPay.NewEncryptAsDoNet(edcode, key));
        pairs.add(pair1);
        List<NameValuePair> pairList = null;
        pairList = postMethod.getNameValuePairListByEDCode(key);
        // Extra pairs are optional, so a null or empty list adds nothing.
        if (null != pairList && 0 < pairList.size()) {
            pairs.addAll(pairList);
        }
        NameValuePair[] pairArray = new NameValuePair[0];
        postMethod.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
        postMethod.setRequestBody(pairs.toArray(pairArray));
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(postMethod.getConnectionTimeOut());
        client.getHttpConnectionManager().getParams().setSoTimeout(postMethod.getReadTimeOut());
        client.executeMethod(postMethod);
    }

    /**
     * Encrypts the whole JSON array as a single string under paramName, plus the encrypted edcode
     * as acId. Posts both through HttpUtil.post and returns that call's result.
     */
    public static String sendURL(String URL, JSONArray params, String edcode, String paramName) throws Exception {
        String sysArgumentKey = InteractionUtils.EDCodeKey;
        String typeId = "col_sysargument_interaction";
        String merchantId = "head_merchant";
        JSONObject secretKeyObject = SysArgumentUtil.getSysArgument(merchantId, typeId,
                sysArgumentKey);
        String key = secretKeyObject.optString("value");
        String str = params.toString();
        str = TelecomPay.NewEncryptAsDoNet(str, key);
        edcode = TelecomPay.NewEncryptAsDoNet(edcode, key);
        Map<String, String> map = new HashMap<String, String>();
        map.put("acId", edcode);
        map.put(paramName, str);
        return HttpUtil.post(URL, map);
    }

    /**
     * Sends only two fields, paramName and acId. Unlike the other postMethod overloads, it does
     * not append postMethod's key-derived pairs.
     */
    public static int sendURL(JSONArray params, String edcode, String paramName, UTF8PostMethod postMethod)
            throws Exception {
        int retcode = 0;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String sysArgumentKey = InteractionUtils.EDCodeKey;
        String typeId = "col_sysargument_interaction";
        String merchantId = "head_merchant";
        JSONObject secretKeyObject = SysArgumentUtil.getSysArgument(merchantId, typeId,
                sysArgumentKey);
        String key = secretKeyObject.optString("value");
        String str = params.toString();
        str = TelecomPay.NewEncryptAsDoNet(str, key);
        edcode = TelecomPay.NewEncryptAsDoNet(edcode, key);
        NameValuePair pair = new NameValuePair();
        pair.setName(paramName);
        pair.setValue(str);
        pairs.add(pair);
        NameValuePair pair1 = new NameValuePair();
        pair1.setName("acId");
        pair1.setValue(edcode);
        pairs.add(pair1);

        NameValuePair[] pairArray = new NameValuePair[0];
        postMethod.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
        postMethod.setRequestBody(pairs.toArray(pairArray));
        HttpClient client = new HttpClient();

        // Fixed timeouts apply here: 5000 ms to connect and 3600000 ms (one hour) to read. The
        // values postMethod carries are not used.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
        client.getHttpConnectionManager().getParams().setSoTimeout(3600000);
        // executeMethod returns the HTTP status code, for example 200, and the method passes it
        // back.
        retcode = client.executeMethod(postMethod);
        return retcode;
    }

    /**
     * Sends three encrypted fields: the JSON array under paramName1, edcode as acId, and
     * paramValue2 under paramName2. Any key-derived pairs from postMethod follow them. The connect
     * timeout is fixed at 5000 ms, and the read timeout comes from the caller.
     */
    public static void sendURL(JSONArray params, String edcode, String paramName1, String paramName2,
            String paramValue2, UTF8PostMethod postMethod, int readTimeOut) throws Exception {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String sysArgumentKey = InteractionUtils.EDCodeKey;
        String typeId = "col_sysargument_interaction";
        String merchantId = "head_merchant";
        JSONObject secretKeyObject = SysArgumentUtil.getSysArgument(merchantId, typeId,
                sysArgumentKey);
        String key = secretKeyObject.optString("value");
        String str = params.toString();
        str = TelecomPay.NewEncryptAsDoNet(str, key);
        edcode = TelecomPay.NewEncryptAsDoNet(edcode, key);
        paramValue2 = TelecomPay.NewEncryptAsDoNet(paramValue2, key);
        NameValuePair pair = new NameValuePair();
        pair.setName(paramName1);
        pair.setValue(str);
        pairs.add(pair);
        NameValuePair pair1 = new NameValuePair();
        pair1.setName("acId");
        pair1.setValue(edcode);
        pairs.add(pair1);
        NameValuePair pair2 = new NameValuePair();
        pair2.setName(paramName2);
        pair2.setValue(paramValue2);
        pairs.add(pair2);
        List<NameValuePair> pairList = null;
        pairList = postMethod.getNameValuePairListByEDCode(key);
        if (null != pairList && 0 < pairList.size()) {
            pairs.addAll(pairList);
        }
        NameValuePair[] pairArray = new NameValuePair[0];
        postMethod.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
        postMethod.setRequestBody(pairs.toArray(pairArray));
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
        client.getHttpConnectionManager().getParams().setSoTimeout(readTimeOut);
        client.executeMethod(postMethod);
    }

    /**
     * 更新账户信息后,将发生改变的account log发布到消息总线上
     */
    public static void fireEventAfterUpdateAccount(JSONObject jAccount, JSONObject jAccountLog)
            throws Exception {
        // get the event bus bean
        EventBus eventBus = (EventBus) Environment.getEnv().getBean("InteractionEventBus");
        // construct the content of the incoming message
        ConcurrentHashMapExt msgContent = new ConcurrentHashMapExt();
        // Listeners on the bus receive both the updated account and its log entry in one message,
        // under these two constant keys.
        msgContent.put(Constants.INTERACTION_ACCOUNT, jAccount);
        msgContent.put(Constants.INTERACTION_ACCOUNT_LOG, jAccountLog);
        // post the message to event bus
        eventBus.fireEvent(Constants.INTERACTION_MEMBER_POINT_LOG, msgContent);
    }

    public static List getAllMerchandiseIds() throws Exception {
        // Fetches the full col_merchant_all list by asking for the range from 0 to its size. The
        // size is a long and is narrowed to int for getRange.
        ISortList listMerchandises = IsoneModulesEngine.merchantService.getList("col_merchant_all");
        List<SortListObject> midList = listMerchandises.getRange(0, (int) listMerchandises.getSize());

        return Util.getIds(midList);
    }

    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Scale 2 only affects the preferred scale of a quotient. Every result below is rescaled
     * explicitly anyway.
     */
    private static BigDecimal base100 = new BigDecimal("100.00");

    /**
     * new BigDecimal(float) keeps the exact binary value, and ties round half-even. For example,
     * 0.125 becomes 12.5 and then 12, while 0.375 becomes 37.5 and then 38.
     */
    public static long multiply100(float price) throws Exception {
        BigDecimal bd = new BigDecimal(price);
        BigDecimal result = bd.multiply(base100);
        return result.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
    }

    public static float divide100(double price) throws Exception {
        BigDecimal bd = new BigDecimal(price);
        // Division by 100 always ends, so divide without a MathContext cannot fail for lack of a
        // terminating quotient.
        BigDecimal result = bd.divide(base100);
        return result.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
    }

    /**
     * The exact binary value matters here. 1.005 is stored as 1.00499999…, so it becomes 100.499…
     * and rounds to 100, not 101.
     */
    public static long multiply100(double price) throws Exception {
        BigDecimal bd = new BigDecimal(price);
        BigDecimal result = bd.multiply(base100);
        return result.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
    }

    /**
     * Converts hundredths back to units. For example, 12345 gives 123.45, and -5 gives -0.05.
     */
    public static double divide100(long price) throws Exception {
        BigDecimal bd = new BigDecimal(price);
        BigDecimal result = bd.divide(base100);
        // The rounded value is returned through doubleValue.
        return result.setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
    }

    /**
     * Appends each stack frame to the message, ending each with ";". If getMessage() is null,
     * string concatenation makes the result start with "null".
     */
    public static String getExceptionLog(Exception e) {
        String exceptionMessage = e.getMessage();
        StackTraceElement[] messages = e.getStackTrace();
        int length = messages.length;
        for (int i = 0; i < length; i++) {
            exceptionMessage += (messages[i].toString() + ";");
        }
        return exceptionMessage;
    }

    /**
     * Reads the rate as text and parses it. A missing setting yields the text "1" and so 1.0. A
     * value that cannot be parsed is swallowed and gives 0.
     */
    public static double getRateOfRmb2IntegralExchange() throws Exception {
        // 人民币兑换积分的汇率。默认汇率为1,即1元人民币兑换一点积分
        double rateOfExchange = 0d;
        String RateOfRmb2IntegralExchange = getSRateOfRmb2IntegralExchange();
        try {
            rateOfExchange = Double.parseDouble(RateOfRmb2IntegralExchange);
        } catch (Exception ee) {
            // 出错时设置该值默认为0
        }
        return rateOfExchange;
    }

    /**
     * The default "1" is replaced only when the head_merchant setting exists. Its value is
     * returned as stored, without any check that it is a number.
     */
    public static String getSRateOfRmb2IntegralExchange() throws Exception {
        // 人民币兑换积分的汇率。默认汇率为1,即1元人民币兑换一点积分
        String rateOfExchange = "1";
        JSONObject ipMatchRegionFlagObject = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument",
                "RateOfRmb2IntegralExchange");
        if (ipMatchRegionFlagObject != null) {
            rateOfExchange = ipMatchRegionFlagObject.optString("value");
        }
        return rateOfExchange;
    }
}
