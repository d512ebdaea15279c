/*
 * Builds the HTML form that sends an order payment to the CFCA gateway as a signed Tx1111 request,
 * and applies the gateway's Notice1118 callback back onto the order. getPayHTML passes real
 * payment records to CFCAPayRealPay. For order payment records it reads the merchant's gateway
 * parameters by paymentId, then runs the log4j and PaymentEnvironment setup once per class load
 * under a class lock, and signs the request. Every call after that first setup moves the record to
 * a newly generated payRecId before signing, so later forms carry a fresh payment number.
 * getFromBank marks the record paid, adds the amount into the order totals, saves the order and
 * may complete it.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.json.JSONObject;

import payment.api.notice.Notice1118Request;
import payment.api.system.PaymentEnvironment;
import payment.api.tx.merchantorder.Tx1111Request;

/**
 * CFCA 支付接口（Tx1111 交易）
 */
public class CFCAPay extends AbstractPayInterface {

    /**
     * Class-wide setup flag, 0 until the first getPayHTML has configured log4j and
     * PaymentEnvironment, then 1. In this class it is read and written only inside the block
     * synchronized on CFCAPay.class.
     */
    private static int isInitialize = 0;
    String txCode = "1111"; //交易代码为1111
    String institutionID; //合作单位
    String paymentNo; //支付订单号
    /**
     * Amounts are plain longs passed straight to Tx1111Request; needPayMoneyAmount is copied from
     * the record with no unit conversion.
     */
    long amount = 0; //本次交易金额
    long fee = 0; //手续费
    String payerID = ""; // 付款方交易ID
    String payerName = ""; // 付款方交易名称
    String settlementFlag; //清算方式
    String usage = "网上订单支付"; // 本次交易的用途
    String remark = ""; //备注
    String notificationURL; //通知发送网址
    /**
     * Taken from config when present; otherwise the record's bankCode is used, but only while this
     * field is still blank. Because this is an instance field, a bankID found on one call stays in
     * place for later calls on the same object.
     */
    String bankID; //银行代码
    /**
     * The default is replaced on every request, because accountType is a required parameter and is
     * parsed before the request is built.
     */
    int accountType = 11; //付款方账户类型
    String paymentConfigPath = ""; //文件路径
    String systemConfigPath = ""; //文件路径

    /**
     * The result is either the form HTML or a Chinese error message, both returned as plain
     * strings. Each missing required parameter ends the method early with a message that names it.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // 判断是否是真实支付记录，如果是，用另外一个类处理
        if(RealPayRecordUtil.isRealPayRec(payRec)){
            // Real payment records are handled entirely by CFCAPayRealPay. That class keys the
            // request by outerId instead of payRecId and keeps its own setup flag.
            CFCAPayRealPay p = new CFCAPayRealPay();
            return p.getPayHTML(payRec);
        }
        String msg = "";
        StringBuffer html = new StringBuffer();
        try {
            //通过支付ID，获得参数
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.getString("paymentId"));
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }

            //合作单位
            if (!hm.containsKey("institutionID")) {
                msg = "参数institutionID没有配置，请与管理员联系！";
                return msg;
            }
            institutionID = (String) hm.get("institutionID");

            //清算方式
            if (!hm.containsKey("settlementFlag")) {
                msg = "参数settlementFlag没有配置，请与管理员联系！";
                return msg;
            }
            settlementFlag = (String) hm.get("settlementFlag");

            //URL通知地址
            if (!hm.containsKey("notificationURL")) {
                msg = "参数notificationURL没有配置，请与管理员联系！";
                return msg;
            }
            notificationURL = PaymentUtil.getHttpUrl((String) hm.get("notificationURL"), "/payment");

            //银行ID
            if (hm.containsKey("bankID")) {
                bankID = (String) hm.get("bankID");
            }

            //accountType
            if (!hm.containsKey("accountType")) {
                msg = "参数accountType没有配置，请与管理员联系！";
                return msg;
            }
            String accountTypeStr = (String) hm.get("accountType");
            accountType = Util.parseInt(accountTypeStr);

            //paymentConfigPath
            if (!hm.containsKey("paymentConfigPath")) {
                msg = "参数paymentConfigPath没有配置，请与管理员联系！";
                return msg;
            }
            paymentConfigPath = (String) hm.get("paymentConfigPath");

            //systemConfigPath
            if (!hm.containsKey("systemConfigPath")) {
                msg = "参数systemConfigPath没有配置，请与管理员联系！";
                return msg;
            }
            systemConfigPath = (String) hm.get("systemConfigPath");

            //fee
            if (hm.containsKey("fee")) {
                String feeStr = (String) hm.get("fee");
                try {
                    // A fee that does not parse as a long leaves fee unchanged: 0 on a new
                    // instance, or whatever an earlier call on this instance set.
                    fee = Long.parseLong(feeStr);
                } catch (Exception e) {
                    //格式错误时保留原手续费
                }
            }

            //usage
            if (hm.containsKey("usage")) {
                usage = (String) hm.get("usage");
            }

            //remark
            if (hm.containsKey("remark")) {
                remark = (String) hm.get("remark");
            }

            //从payRec获取
            if (StringUtils.isBlank(bankID)) {
                bankID = payRec.optString("bankCode");
            }
            if (StringUtils.isBlank(bankID)) {
                msg = "参数bankID没有配置，请与管理员联系！";
                return msg;
            }

            //进行初始化
            boolean initialized;
            // The check and the one-time setup share one lock, so only one thread runs the setup.
            // initialized records whether setup had already happened before this call.
            synchronized (CFCAPay.class) {
                initialized = isInitialize != 0;
                if (!initialized) {
                    // log4j.xml must sit directly inside systemConfigPath; for example "/opt/cfca"
                    // becomes "/opt/cfca/log4j.xml" where the separator is '/'.
                    String log4jConfigFile = systemConfigPath + File.separatorChar + "log4j.xml";
                    DOMConfigurator.configure(log4jConfigFile);
                    PaymentEnvironment.initialize(paymentConfigPath);
                    isInitialize = 1;
                }
            }
            // Only calls after the first since class load get a new payRecId; the very first call
            // keeps the record's existing id. The order is reloaded so the rename works on its
            // stored pay records, and payRec is replaced by the renamed record for the rest of the
            // method.
            if (initialized)
            {
                //在非第一次使用的情况下，取得新的支付订单号。
                String oldPayRecId = payRec.optString("payRecId");
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder( payRec.optString("orderId") );
                payRec = resetPayRecId(jOrder, oldPayRecId);
            }

            //支付订单号
            paymentNo = payRec.optString("payRecId");

            //需要支付的金额。
            amount = payRec.optLong("needPayMoneyAmount");

            Tx1111Request tx1111Request = new Tx1111Request();
            tx1111Request.setInstitutionID(institutionID);
            tx1111Request.setPaymentNo(paymentNo);
            tx1111Request.setAmount(amount);
            tx1111Request.setFee(fee);
            tx1111Request.setPayerID(payerID);
            tx1111Request.setPayerName(payerName);
            tx1111Request.setSettlementFlag(settlementFlag);
            tx1111Request.setUsage(usage);
            tx1111Request.setRemark(remark);
            tx1111Request.setNotificationURL(notificationURL);
            tx1111Request.setBankID(bankID);
            tx1111Request.setAccountType(accountType);
            // process() produces the request message and signature read below, so the form must be
            // built after this call.
            tx1111Request.process();

            // The form posts the message and signature as hidden fields to the gateway URL. That
            // URL is read from PaymentEnvironment after initialize has run.
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + PaymentEnvironment.paymentURL + "\">");
            html.append("<input type = \"hidden\" name = \"message\" value = \"" + tx1111Request.getRequestMessage() + "\">");
            html.append("<input type = \"hidden\" name = \"signature\" value = \"" + tx1111Request.getRequestSignature() + "\">");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");

        } catch (Exception e) {
            // Any exception gives this one generic message, and its stack trace goes to standard
            // error. That includes a missing paymentId in payRec (getString throws), a missing old
            // pay record in resetPayRecId, or a failed signing.
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    /**
     * Returns an empty string on success, otherwise a message. The notice must already be parsed
     * and stored as the "notice1118Request" request attribute; strMs and signMs are not read here.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";

        try {
            Notice1118Request noticeReq = (Notice1118Request) request.getAttribute("notice1118Request");
            if (noticeReq != null) {
                //处理支付完成后的数据通知信息
                String orderId = payRec.getString("orderId");
                JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);

                String userId = jBuyInfo.optString("userId");

                //交易流水号
                String tranSerialNo = noticeReq.getBankNotificationTime();

                //交易金额
                long LAmount = noticeReq.getAmount();

                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);

                // payRec supplies only orderId and payRecId; the record updated is looked up by
                // payRecId among the freshly loaded order's pay records. If no record has that id,
                // the next line throws and the generic failure message is returned.
                JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                // State "1" means this notice was already applied. Returning here keeps a repeated
                // callback from adding the amount to the totals twice.
                if ("1".equals(newPayRec.optString("state"))) {
                    return errorMsg;
                }
                //更新订单相关参数
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                newPayRec.put("tranSerialNo", tranSerialNo);
                newPayRec.put("state", "1");
                newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                //加入列表：支付记录->单条支付记录-> 支付流水管理
                JSONObject jPayDetails = new JSONObject();
                jPayDetails.put("paymentId",     newPayRec.optString("paymentId"));
                jPayDetails.put("paymentName",   newPayRec.optString("paymentName"));
                jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                jPayDetails.put("tranSerialNo",  tranSerialNo);
                jPayDetails.put("state",    "1");
                jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                String curTime = String.valueOf(System.currentTimeMillis());
                jPayDetails.put("createTime", curTime);
                jPayDetails.put("payTime",   curTime);
                OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                //订单价格表
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

                //支付完成之后，总的订单需要支付金额更新。
                totalOrderNeedPayPrice -= LAmount;
                if (totalOrderNeedPayPrice < 0) {
                    totalOrderNeedPayPrice = 0;
                }

                //更新总的支付Price
                totalOrderPayPrice += LAmount;

                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                //保存order
                IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                // A repeated notice for a record already in state 1 returns before updating.
                if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                    Boolean isOk = paySuccess(request, orderId, userId);
                    if (!isOk) {
                        errorMsg = "修改订单状态失败，请与管理员联系！";
                    }
                }

            } else {
                errorMsg = "获取参数错误（notice1118Request），请与管理员联系！";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    /**
     * Both refund and query return null without contacting the gateway.
     */
    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }
    
    /**
     * Moves one pay record from oldPayRecId to a freshly generated key. The record is copied out
     * of the order, given the new id, stamped with the buyer as last modifier and stored under the
     * new key. The order is then saved and the new id mapped back to the order id. A missing old
     * record makes optString return "", and new JSONObject("") throws.
     */
    private JSONObject resetPayRecId (JSONObject jOrder, String oldPayRecId) throws Exception{
        // Exactly one key is requested, so the list's first element is the only new id used.
        List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        JSONObject jOnePayRec = new JSONObject(jPayRecs.optString(oldPayRecId));
        jPayRecs.remove(oldPayRecId);
        String userId = OrderUtil.getBuyerId(jOrder);
        String newPayRecId = newPayRecIdList.get(0);
        OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);
        jOnePayRec.put("lastModifyUserId", userId);
        jOnePayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jPayRecs.put(newPayRecId,jOnePayRec);
        OrderUtil.setPayRecsInfo(jOrder, jPayRecs);
        IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, userId);
        OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));

        return jOnePayRec;
    }
}
