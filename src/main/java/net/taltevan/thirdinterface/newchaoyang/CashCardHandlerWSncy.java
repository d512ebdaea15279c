/*
 * Connects the order and payment modules to an external stored-value card service over SOAP 1.1
 * through Apache Axis, covering password change, card lookup, multi-card debit and debit reversal.
 * Each public operation reads the service address from StoredCardSysArgConfig, then calls a *WS
 * helper. The helper builds a one-off Axis Call and flattens its return value and output
 * parameters into a JSONObject, and the operation wraps the outcome as a {status, msg} object.
 * State is shared through the pigeon flex-object store, where card passwords and per-card,
 * per-order debit serials are saved. When charging, the password sent is the one last saved by a
 * lookup or password change. The serial named in a reversal is the one saved by useStoredCardPay.
 */
package net.taltevan.thirdinterface.newchaoyang;

import java.math.BigDecimal;
import java.util.Map;

import javax.xml.namespace.QName;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardSysArgConfig;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.soap.SOAPConstants;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so all state between calls lives in the flex-object
 * store.
 */
public class CashCardHandlerWSncy {

    /**
     * 修改卡密码接口
     * @param sCardNo
     * @param oldPassword
     * @param newPassword
     * @return 返回json对象
     *  status: 0表示成功
     *          -1 表示ws url没有配置
     *          -2 表示ws服务器连接失败
     *          -3 修改密码失败
     *  msg:    status 不为0时，msg为错误提示内容
     * @throws Exception
     */
    public static JSONObject changeCardPassword(String sCardNo, String oldPassword, String newPassword) throws Exception {
        // A blank or missing address returns -1 before any network call is attempted.
        String webServiceUrl = StoredCardSysArgConfig.getWebServiceSoapAddress();
        if (StringUtils.isBlank(webServiceUrl)) {
            return setResultInfo("-1", "ws url没有配置");
        }
        try {
            // Only a state of exactly "0" counts as failure; any other value, including a missing
            // one (optString gives ""), falls through to success. On success the new password is
            // saved, so later debits and reversals, which read the password from the store instead
            // of taking it as a parameter, send the current one.
            JSONObject jResult = changeCardPasswordWS(sCardNo, oldPassword, newPassword, webServiceUrl);
            if (StringUtils.equals("0", jResult.optString("state"))) {
                return setResultInfo("-3", "获取失败," + jResult.optString("retMsg"));
            }
            // 保存最新的密码
            saveCardPassword(sCardNo, newPassword);
            return setResultInfo("0", "修改成功");
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from URL parsing, the SOAP call or saving the password lands here and
            // becomes -2 with the exception message.
            return setResultInfo("-2", "ws服务器连接失败:"+e.getMessage());
        }
    }

    /**
     * A new Service and Call are built for every request, so no connection or call state is reused
     * between invocations.
     */
    private static JSONObject changeCardPasswordWS(String sCardNo, String oldPassword, String newPassword, String webServiceUrl) throws Exception {
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));

        String namespace = "http://efuture.com.cn/card";
        call.setSOAPActionURI(namespace + "/" + "alterCardPwd");
        call.setOperationName(new QName(namespace, "alterCardPwd"));

        // A null encoding style with xsi types and multi-refs turned off makes Axis send plain
        // literal elements without type attributes or href references; the other two WS helpers
        // use the same settings.
        call.setEncodingStyle(null);
        call.setProperty("sendXsiTypes", Boolean.FALSE);
        call.setProperty("sendMultiRefs", Boolean.FALSE);
        call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

        // Declaration order must match the order of values in the invoke array below.
        call.addParameter(new QName(namespace, "cardNo"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "oldPwd"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "newPwd"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);

        call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
        // Axis takes the timeout in milliseconds, so this is 60000 ms.
        call.setTimeout(1000 * 60);

        Object oResult = null;
        oResult = call.invoke(new Object[]{sCardNo, oldPassword, newPassword});

        String state = (String) oResult;
        // Output parameters exist only after invoke and are looked up by QName in the same
        // namespace; a missing entry is null, and putting null into an org.json JSONObject leaves
        // the key absent, so later optString calls read "".
        Map resultMap = call.getOutputParams();

        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("retCode", resultMap.get(new QName(namespace, "retCode")));
        result.put("retMsg", resultMap.get(new QName(namespace, "retMsg")));

        // The debug flag is reread from the store on every call, so it can be switched without a
        // restart.
        boolean isDebug = getDeBugState();
        if (isDebug) {
            System.out.println("changeCardPasswordWS result is " + result.toString());
        }
        return result;
    }

    /**
     * 获取储值卡信息
     * @param sCardNo
     * @param password
     * @return  json格式
     * status -1 表示ws url没有配置
     * -2 表示ws服务器连接失败
     * -3 获取失败
     * -4 卡状态不可用
     * msg:  status不为0,则为错误提示；否则为储值卡信息
     */

    public static JSONObject getCashCardInfo(String sCardNo, String password) throws Exception {
        String webServiceUrl = StoredCardSysArgConfig.getWebServiceSoapAddress();
        if (StringUtils.isBlank(webServiceUrl)) {
            return setResultInfo("-1", "ws url没有配置");
        }
        try {
            JSONObject jResult = getCashCardInfoWS(sCardNo, password, webServiceUrl);
            if (StringUtils.equals("0", jResult.optString("state"))) {
                return setResultInfo("-3", "获取失败," + jResult.optString("retMsg"));
            }

            // The card must report exactly "正常"; any other flag, or none, returns -4 before the
            // password is saved.
            if (!StringUtils.equals("正常", jResult.optString("cardFlag"))) {
                return setResultInfo("-4", "卡状态不可用,请与管理员联系");
            }

            // 保存最新的密码
            saveCardPassword(sCardNo, password);
            // 返回的储值卡信息
            JSONObject jStoredCard = new JSONObject();
            // cardBalance is present only when the service state was "1"; for any other non-"0"
            // state this yields "".
            jStoredCard.put("remainAmount", jResult.optString("cardBalance"));
            jStoredCard.put("cardNumber", sCardNo);
            // The id is the card number with the ncy_ prefix, e.g. "6200" gives "ncy_6200", the
            // same key the password was just saved under.
            jStoredCard.put("id", getCashCardId(sCardNo));
            // msg carries the card object serialized as a string, so callers must parse it again
            // to read the fields.
            return setResultInfo("0", jStoredCard.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-2", "ws服务器连接失败:"+e.getMessage());
        }
    }

    private static JSONObject getCashCardInfoWS(String sCardNo, String password, String webServiceUrl) throws Exception {
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));

        String namespace = "http://efuture.com.cn/card";
        call.setSOAPActionURI(namespace + "/" + "findCard");
        call.setOperationName(new QName(namespace, "findCard"));

        call.setEncodingStyle(null);
        call.setProperty("sendXsiTypes", Boolean.FALSE);
        call.setProperty("sendMultiRefs", Boolean.FALSE);
        call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

        call.addParameter(new QName(namespace, "operType"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "cardNo"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "cardPwd"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);

        call.setReturnType(XMLType.XSD_STRING);
        call.setTimeout(1000 * 60);

        Object oResult = null;
        String operType = "03";
        oResult = call.invoke(new Object[]{operType, sCardNo, password});

        String state = (String) oResult;
        Map resultMap = call.getOutputParams();

        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("retCode", resultMap.get(new QName(namespace, "retCode")));
        result.put("retMsg", resultMap.get(new QName(namespace, "retMsg")));

        result.put("cardFlag", resultMap.get(new QName(namespace, "cardFlag")));

        // The balance is parsed only for state "1"; BigDecimal with toPlainString normalises the
        // text, e.g. "1.5E+2" becomes "150". A missing balance makes the constructor throw, which
        // getCashCardInfo reports as -2.
        if (StringUtils.equals("1", state)) {
            String cardBalance = (String) resultMap.get(new QName(namespace, "cardBalance"));
            BigDecimal balanceVal = new BigDecimal(cardBalance);
            result.put("cardBalance", balanceVal.toPlainString());
        }

        boolean isDebug = getDeBugState();
        if (isDebug) {
            System.out.println("getCashCardInfoWS result is " + result.toString());
        }
        return result;
    }

    /**
     *
     * @param jUsedCards    使用的卡以及对应使用的金额
     * @param merchantId
     * @param orderId
     * @param orderAliases
     * @param reason
     * @return          返回json对象
     *  status: 0表示成功
     *          -1 表示ws url没有配置
     *          -2 表示ws服务器连接失败
     *          -3 部分失败
     *  msg:    status 不为0时，msg为错误提示内容
     */
    public static JSONObject useStoredCardPay(JSONArray jUsedCards, String merchantId, String orderId,
                                              String orderAliases, String reason) throws Exception {
        String webServiceUrl = StoredCardSysArgConfig.getWebServiceSoapAddress();
        if (StringUtils.isBlank(webServiceUrl)) {
            return setResultInfo("-1", "ws url没有配置");
        }

        try {
            // 保存支付成功的卡
            JSONArray successArray = new JSONArray();
            // Maps each card number to its debit serial; it becomes msg only when every card
            // succeeds.
            JSONObject jTranSerialNo = new JSONObject();

            StringBuffer msgBuffer = new StringBuffer();
            String operType = "01";         // 01 消费
            int length = jUsedCards.length();
            // Cards are debited in array order and the first failure stops the loop, so
            // successArray holds exactly the cards debited before it.
            for (int i = 0; i < length; i++) {
                JSONObject jUsedCard = jUsedCards.optJSONObject(i);
                String sCardNo = jUsedCard.optString("cardNumber");
                long usedAmount = jUsedCard.optLong("usedAmount");
                // 金额参数默认 元
                String decPayAmt = PriceUtil.getMoneyValue(usedAmount);
                // 交易流水号
                String transNo = StringUtils.substring(orderAliases, 4) + RandomStringUtils.randomNumeric(3);
                // The serial built above is orderAliases from index 4 plus three random digits,
                // e.g. "AB12345678" gives "345678" plus "042" = "345678042"; an alias of four
                // characters or fewer leaves only the digits.
                String checker = "1001";        // 扣减余额，标志1001  消费冲正标志：1002
                // The password comes from the store; with nothing saved for the card it is "" and
                // is sent as such.
                String password = getCardPassword(sCardNo);
                JSONObject jResult;
                try {
                    jResult = useStoredCardPayWS(operType, transNo, sCardNo, password, decPayAmt, "", checker,
                                        webServiceUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    msgBuffer.append("扣减卡余额失败!卡号为:" + sCardNo + " ,原因为:" + e.getMessage() + "\n");
                    // An exception also stops the loop; cards already debited are reversed further
                    // down.
                    break;
                }
                if (StringUtils.equals("0", jResult.optString("state"))) {
                    msgBuffer.append("扣减卡余额失败!卡号为:" + sCardNo + " ,原因为:" + jResult.optString("retMsg") + "\n");
                    break;
                }
                // 保存消费的流水号
                saveCardTransNo(sCardNo, orderAliases, transNo);
                // The serial is saved under cardNumber_orderAliases before the card counts as
                // success, so the reversal below and rollbackStoredCardPay can find the original
                // debit.
                successArray.put(jUsedCard);

                jTranSerialNo.put(sCardNo, transNo);
                // 保存交易日志
                try {
                    long transTime = System.currentTimeMillis();
                    // A logging failure is printed and ignored; the debit stands and the loop goes
                    // on to the next card.
                    IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(sCardNo, String.valueOf(usedAmount),
                                        transTime, merchantId, reason, orderAliases);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("--------------保存卡支付日志失败");
                }
            }
            // 如果全部成功,返回交易流水集合
            if (successArray.length() > 0 && successArray.length() == length) {
                // Requires at least one card and every card debited. An empty array therefore
                // skips both this return and the reversal loop, and returns -3 with an empty
                // message.
                return setResultInfo("0", jTranSerialNo.toString());
            }

            // 回滚返回使用的金额
            operType = "02";        // 02 消费冲正
            // Each debited card is reversed with type "02" and checker "1002", passing the saved
            // original serial as saleSeqNo. A reversal answering "0" only adds a line to the
            // message and the loop continues, while an exception goes to the outer catch and
            // returns -2.
            for (int i = 0; i < successArray.length(); i++) {
                JSONObject jRollbackCard = successArray.optJSONObject(i);
                String sCardNo = jRollbackCard.optString("cardNumber");
                long usedAmount = jRollbackCard.optLong("usedAmount");
                // 金额参数默认 元
                String decPayAmt = PriceUtil.getMoneyValue(usedAmount);
                String checker = "1002";
                String password = getCardPassword(sCardNo);
                // 交易流水号
                String transNo = StringUtils.substring(orderAliases, 4) + RandomStringUtils.randomNumeric(3);
                // 被冲正交易流水号(原交易流水)
                String orgTransNo = getCardTransNo(sCardNo, orderAliases);
                JSONObject jResult = useStoredCardPayWS(operType, transNo, sCardNo, password, decPayAmt, orgTransNo,
                    checker, webServiceUrl);
                // 还原失败的情况
                if (StringUtils.equals("0", jResult.optString("state"))) {
                    msgBuffer.append("消费冲正失败!卡号为:" + sCardNo + " ,原因为:" + jResult.optString("retMsg") + "\n");
                }
            }
            // The message holds the debit failure line followed by any reversal failures, one per
            // line.
            return setResultInfo("-3", msgBuffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-2", "ws服务器连接失败:"+e.getMessage());
        }
    }

    /**
     * Shared by debit and reversal: seqNo is the new serial, and saleSeqNo is empty for a debit
     * and the original debit serial for a reversal.
     */
    public static JSONObject useStoredCardPayWS(String operType,  String seqNo, String sCardNo, String password,
                String consumeMoney, String saleSeqNo, String checker, String webServiceUrl) throws Exception {

        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));

        String namespace = "http://efuture.com.cn/card";
        call.setSOAPActionURI(namespace + "/" + "sendCard");
        call.setOperationName(new QName(namespace, "sendCard"));

        call.setEncodingStyle(null);
        call.setProperty("sendXsiTypes", Boolean.FALSE);
        call.setProperty("sendMultiRefs", Boolean.FALSE);
        call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);

        call.addParameter(new QName(namespace, "operType"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "seqNo"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "cardNo"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "cardPwd"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "consumeMoney"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "saleSeqNo"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter(new QName(namespace, "checker"), XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);

        call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
        call.setTimeout(1000 * 60);

        Object oResult = null;
        // Values map positionally onto the seven parameters declared above.
        oResult = call.invoke(new Object[]{operType,seqNo,sCardNo, password, consumeMoney, saleSeqNo, checker});

        String state = (String) oResult;
        Map resultMap = call.getOutputParams();

        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("retCode", resultMap.get(new QName(namespace, "retCode")));
        result.put("retMsg", resultMap.get(new QName(namespace, "retMsg")));

        boolean isDebug = getDeBugState();
        if (isDebug) {
            System.out.println("useStoredCardPayWS result is " + result.toString());
        }
        return result;
    }

    /**
     *
     * @param jUsedCards    使用的卡以及对应使用的金额
     * @return          返回json对象
     *  status: 0表示成功
     *          -1 表示ws url没有配置
     *          -2 表示部分失败
     *  msg： 错误提示内容
     * @throws Exception
     */
    public static JSONObject rollbackStoredCardPay(JSONArray jUsedCards, JSONObject jOrder, String reason) throws Exception {
        String webServiceUrl = StoredCardSysArgConfig.getWebServiceSoapAddress();
        if (StringUtils.isBlank(webServiceUrl)) {
            return setResultInfo("-1", "ws url没有配置");
        }
        // One timestamp is used for every log entry written by this call.
        long transTime = System.currentTimeMillis();
        // The order alias serves both to build the new serials and to find each card's saved debit
        // serial.
        String orderAliases = OrderUtil.getOrderAliasCode(jOrder);
        String merchantId = OrderUtil.getSellerId(jOrder);

        StringBuffer msgBuf = new StringBuffer();
        StringBuffer tranSerialNoBuf = new StringBuffer();
        int length = jUsedCards.length();
        // Unlike useStoredCardPay, every card is attempted whatever earlier results were. With no
        // try/catch here, an exception from the service or the store propagates to the caller.
        for (int i = 0; i < length; i++) {
            JSONObject jUsedCard = jUsedCards.optJSONObject(i);
            String sCardNo = jUsedCard.optString("cardNumber");
            long usedAmount = jUsedCard.optLong("usedAmount");
            // 金额参数默认 元
            String decPayAmt = PriceUtil.getMoneyValue(usedAmount);
            String checker = "1002";
            String password = getCardPassword(sCardNo);
            // 交易流水号
            String transNo = StringUtils.substring(orderAliases, 4) + RandomStringUtils.randomNumeric(3);
            // 被冲正交易流水号(原交易流水)
            String orgTransNo = getCardTransNo(sCardNo, orderAliases);
            String operType = "02";         // 02 消费冲正
            // The original serial is whatever useStoredCardPay saved for this card and alias, read
            // back from the store.
            JSONObject jResult = useStoredCardPayWS(operType, transNo, sCardNo, password, decPayAmt, orgTransNo,
                checker, webServiceUrl);
            // 还原失败的情况
            if (StringUtils.equals("0", jResult.optString("state"))) {
                msgBuf.append("消费冲正失败!卡号为:" + sCardNo + " ,原因为:" + jResult.optString("retMsg") + "\n");
            } else {
                tranSerialNoBuf.append(transNo).append(",");
                // Successful reversals are logged with the amount negated, e.g. usedAmount 500 is
                // logged as "-500".
                IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(sCardNo, String.valueOf(-usedAmount),
                                    transTime, merchantId, reason, orderAliases);
            }
        }
        int sbLength = tranSerialNoBuf.length();
        if (sbLength > 0) {
            // Drops the trailing comma, e.g. "111,222," becomes "111,222".
            tranSerialNoBuf = tranSerialNoBuf.delete(sbLength-1, sbLength);
        }

        if (msgBuf.length() == 0) {
            // Status 0 only when no reversal failed; msg is then the comma-separated list of new
            // reversal serials, empty when jUsedCards is empty.
            return setResultInfo("0", tranSerialNoBuf.toString());
        }
        // Any failed reversal returns -2 with the failure lines, even if other cards were
        // reversed; the serial list is not returned.
        return setResultInfo("-2", msgBuf.toString());
    }

    // 获取调试的状态,默认为false
    private static boolean getDeBugState() throws Exception {
        // The flag is stored under the key "_setDeBug".
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("_setDeBug");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        // parseBoolean gives true only for "true" in any letter case; any other text means false.
        return Boolean.parseBoolean(value);
    }

    // 将卡密码加密保存
    private static void saveCardPassword(String sCardNo, String password) throws Exception {
        // getCardPassword reverses this with decString and the same key literal, so the two
        // literals must change together or saved passwords can no longer be read back.
        String id = getCashCardId(sCardNo);
        String key = "!#@$%123";
        password = Md5Service.encString(password, key);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, password);
    }

    // 获取储值卡的密码
    private static String getCardPassword(String sCardNo) throws Exception {
        String id = getCashCardId(sCardNo);
        // Nothing saved for the card returns "" without attempting to decode.
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String key = "!#@$%123";
        return Md5Service.decString(value, key);
    }

    // 将每张卡扣款的流水号保存
    private static void saveCardTransNo(String sCardNo, String orderAliases, String seqNo) throws Exception {
        // The key joins card and alias, e.g. "6200_AB12345678"; a second debit of the same card
        // for the same alias overwrites the earlier serial.
        String id = sCardNo + "_" + orderAliases;
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, seqNo);
    }

    // 获取储值卡扣款的原流水号
    private static String getCardTransNo(String sCardNo, String orderAliases) throws Exception {
        String id = sCardNo + "_" + orderAliases;
        // The stored text is returned as is, with no blank check.
        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
    }

    /**
     * Builds the {status, msg} envelope returned by the public operations; status is a string such
     * as "0" or "-2", not a number.
     */
    private static JSONObject setResultInfo(String status, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }

    /**
     * The prefix keeps these keys apart in the shared store; the same id serves as the password
     * key and as the card id returned by getCashCardInfo.
     */
    private static String getCashCardId(String sCardNo) {
        return "ncy_" + sCardNo;
    }


}
