/*
 * Builds and processes payment traffic for one bank gateway. getPayHTML loads the merchant's
 * settings into instance fields through getPaymentParam, signs a pipe-joined string of those
 * fields and returns a self-posting HTML form, then queues a status query. getFromBank applies a
 * gateway notification to the order totals. refund signs and posts an XML refund request and
 * records the mapped outcome in the refund document. query, downloadAccountFile and
 * getAccountFileContent queue background tasks or read stored statement files. Every call
 * overwrites the shared instance fields, and BankcommConifg keeps its test flag and certificate
 * statically, so calls on one instance must not overlap.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommConifg;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommUtil;
import net.taltevan.isone.modules.payment.tradequerytask.BankcommPayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.BankcommPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.BankcommRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Title: 交通银行支付接口</p>
 * <p>Description: 交通银行支付接口</p>
 */
public class BankcommPay extends AbstractPayInterface {

    /**
     * First element of the signed source string and also sent as a form field, so both must carry
     * the same value.
     */
    private String interfaceVersion = "1.0.0.0";

    private String merID;

    /**
     * Holds the pay record id rather than the order id, and refund sends that same id back as
     * OrigOrderNo.
     */
    private String orderid;

    /**
     * Formatted from the order's creation time, not the pay record's, as yyyyMMdd; orderTime below
     * uses HHmmss from the same instant.
     */
    private String orderDate;

    private String orderTime;

    private String tranType = "0";

    private String amount;

    private String curType = "CNY";

    private String orderContent = "";

    private String orderMono = "";

    private String phdFlag = "0";

    /**
     * Required setting; getPaymentParam returns an error message when it is absent.
     */
    private String notifyType;

    /**
     * Required setting, resolved through PaymentUtil.getHttpUrl with the "/payment" path before it
     * is signed.
     */
    private String merURL;

    private String goodsURL = "";

    private String jumpSeconds = "";

    /**
     * This field and the three proxy fields below are never assigned here, so they add only empty
     * segments between separators in the signed string.
     */
    private String payBatchNo = "";

    private String proxyMerName = "";

    private String proxyMerType = "";

    private String proxyMerCredentials = "";

    private String netType = "0";

    /**
     * Sent as a form field but left out of sourceMsg, so it is not covered by the signature.
     */
    private String issBankNo = "";

    /**
     * Form action URL; a required setting.
     */
    private String payGateway = "";

    /**
     * Certificate path and password that BankcommConifg.initConfig loads before any signing.
     */
    private String pfxPath = "";

    private String pfxPassword = "";

    /**
     * Kept as text and read with Boolean.parseBoolean, so only "true" in any letter case turns on
     * test mode; any other value means false.
     */
    private String isTest = "false";

    @Override
    public String getPayHTML(JSONObject jPayRec) throws Exception {
        // Real pay records go to BankcommPayRealPay and return before the logging in the finally
        // block below.
        if (RealPayRecordUtil.isRealPayRec(jPayRec)) {
            BankcommPayRealPay pay = new BankcommPayRealPay();
            return pay.getPayHTML(jPayRec);
        }
        // The return value is either the form HTML or an error message; msg carries the message
        // for every early return.
        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer().append("【^-^】交通银行支付提交表单开始:\n");
        try {
            String orderId = jPayRec.optString("orderId");
            String paymentId = jPayRec.optString("paymentId");
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            // A nonblank result names the first missing required setting and is returned unchanged
            // in place of the HTML.
            msg = getPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            this.orderid = jPayRec.optString("payRecId");
            long orderCreateTime = jOrder.optLong("createTime");
            this.orderDate = DateUtil.getStringDate(orderCreateTime, "yyyyMMdd");
            this.orderTime = DateUtil.getStringDate(orderCreateTime, "HHmmss");
            // needPayMoneyAmount is stored as a long and converted with PriceUtil.getMoneyValue
            // into the text that is both signed and posted.
            this.amount = PriceUtil.getMoneyValue(jPayRec.optLong("needPayMoneyAmount"));

            // The field order and the "|" separators must match what the gateway verifies. Empty
            // fields still keep their separators; for example the empty orderContent and orderMono
            // give "CNY|||0" between curType and phdFlag.
            String sourceMsg = interfaceVersion + "|" + merID + "|" + orderid + "|" + orderDate + "|"
                    + orderTime + "|" + tranType + "|" + amount + "|" + curType + "|" + orderContent
                    + "|" + orderMono + "|" + phdFlag + "|" + notifyType + "|" + merURL + "|"
                    + goodsURL + "|" + jumpSeconds + "|" + payBatchNo + "|" + proxyMerName + "|"
                    + proxyMerType + "|" + proxyMerCredentials + "|" + netType;

            // The static test flag is set before initConfig so the certificate setup and signing
            // run in the mode chosen for this merchant.
            BankcommConifg.setIsTest(Boolean.parseBoolean(isTest));
            // A nonblank result means the certificate could not be loaded, and no form is
            // produced.
            String result = BankcommConifg.initConfig(pfxPath, pfxPassword, merID);

            if (StringUtils.isNotBlank(result)) {
                msg = result + ",请与管理员联系";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            // Detached signature over sourceMsg. Every signed form field below must carry exactly
            // the value used in sourceMsg, or the gateway's check of merSignMsg will not match.
            String merSignMsg = BankcommConifg.detachedSign(sourceMsg);
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + payGateway + "\">");
            html.append("<input type = \"hidden\" name = \"interfaceVersion\" value = \"" + this.interfaceVersion + "\">");
            html.append("<input type = \"hidden\" name = \"merID\" value = \"" + merID + "\">");
            html.append("<input type = \"hidden\" name = \"orderid\" value = \"" + orderid + "\">");
            html.append("<input type = \"hidden\" name = \"orderDate\" value = \"" + orderDate + "\">");
            html.append("<input type = \"hidden\" name = \"orderTime\" value = \"" + orderTime + "\">");
            html.append("<input type = \"hidden\" name = \"tranType\" value = \"" + tranType + "\">");
            html.append("<input type = \"hidden\" name = \"amount\" value = \"" + amount + "\">");
            html.append("<input type = \"hidden\" name = \"curType\" value = \"" + curType + "\">");
            html.append("<input type = \"hidden\" name = \"orderContent\" value = \"" + orderContent + "\">");
            html.append("<input type = \"hidden\" name = \"orderMono\" value = \"" + orderMono + "\">");
            html.append("<input type = \"hidden\" name = \"phdFlag\" value = \"" + phdFlag + "\">");
            html.append("<input type = \"hidden\" name = \"notifyType\" value = \"" + notifyType + "\">");
            html.append("<input type = \"hidden\" name = \"merURL\" value = \"" + merURL + "\">");
            html.append("<input type = \"hidden\" name = \"goodsURL\" value = \"" + goodsURL + "\">");
            html.append("<input type = \"hidden\" name = \"jumpSeconds\" value = \"" + jumpSeconds + "\">");
            html.append("<input type = \"hidden\" name = \"payBatchNo\" value = \"" + payBatchNo + "\">");
            html.append("<input type = \"hidden\" name = \"proxyMerName\" value = \"" + proxyMerName + "\">");
            html.append("<input type = \"hidden\" name = \"proxyMerType\" value = \"" + proxyMerType + "\">");
            html.append("<input type = \"hidden\" name = \"proxyMerCredentials\" value = \"" + proxyMerCredentials + "\">");
            html.append("<input type = \"hidden\" name = \"netType\" value = \"" + netType + "\">");
            html.append("<input type = \"hidden\" name = \"merSignMsg\" value = \"" + merSignMsg + "\">");
            html.append("<input type = \"hidden\" name = \"issBankNo\" value = \"" + issBankNo + "\">");
            // The form only has a submit button here, so sending it depends on the page that
            // embeds this HTML.
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");
            bufferLogs.append("【^-^】提交的表单数据为：" + html.toString() + "\n");
//            开始请求查询
            query(jPayRec);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing order, turns into a message returned in place of
            // the HTML.
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            // Runs for every path after the real-pay check, including early returns, so each
            // attempt is logged with whatever bufferLogs holds.
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * Checks the six required keys in a fixed order and stops at the first one missing. Fields
     * assigned before that stop keep their new values. Optional keys that are absent leave their
     * fields as they were, so they keep the values from an earlier call on the same instance. An
     * empty map fails on the first check.
     */
    private String getPaymentParam(String paymentId) throws Exception {
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (!hm.containsKey("payGateway")) {
            return "参数payGateway没有配置，请与管理员联系！";
        } else {
            this.payGateway = (String) hm.get("payGateway");
        }
        if (!hm.containsKey("pfxPath")) {
            return "参数pfxPath没有配置，请与管理员联系！";
        } else {
            this.pfxPath = (String) hm.get("pfxPath");
        }
        if (!hm.containsKey("pfxPassword")) {
            return "参数pfxPassword没有配置，请与管理员联系！";
        } else {
            this.pfxPassword = (String) hm.get("pfxPassword");
        }
        if (!hm.containsKey("merID")) {
            return "参数merID没有配置，请与管理员联系！";
        } else {
            this.merID = (String) hm.get("merID");
        }
        if (!hm.containsKey("notifyType")) {
            return "参数notifyType没有配置，请与管理员联系！";
        } else {
            this.notifyType = (String) hm.get("notifyType");
        }
        if (!hm.containsKey("merURL")) {
            return "参数merURL没有配置，请与管理员联系！";
        } else {
            // Unlike the other settings, the URL is rewritten through getHttpUrl with "/payment"
            // before it is stored.
            this.merURL = PaymentUtil.getHttpUrl((String) hm.get("merURL"), "/payment");
        }
        if (hm.containsKey("goodsURL")) {
            this.goodsURL = PaymentUtil.getHttpUrl((String) hm.get("goodsURL"), "/payment");
        }
        if (hm.containsKey("jumpSeconds")) {
            this.jumpSeconds = (String) hm.get("jumpSeconds");
        }
        if (hm.containsKey("orderMono")) {
            this.orderMono = (String) hm.get("orderMono");
        }
        if (hm.containsKey("issBankNo")) {
            this.issBankNo = (String) hm.get("issBankNo");
        }
        if (hm.containsKey("isTest")) {
            this.isTest = (String) hm.get("isTest");
        }
        // Reached only when every required key is present; the test state is saved with whatever
        // isTest now holds, "false" by default.
        BankcommUtil.saveIsTestState(this.isTest);
        return "";
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            // The notification vector is read from a request attribute. Index 9 is the trade
            // state, 8 the bank serial number and 2 the paid amount. A null vector skips to the
            // parameter error at the end.
            Vector vc = (Vector) request.getAttribute("notifyMsgVec");
            if (vc != null) {
                String tradeState = (String) vc.get(9);
                // Only state "1" changes the order; any other state returns a message and leaves
                // the order untouched.
                if (!StringUtils.equals("1", tradeState)) {
                    errorMsg = "交易未成功,交易状态为:" + tradeState;
                    return errorMsg;
                }
                String orderId = payRec.getString("orderId");
                JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                String userId = jBuyInfo.optString("userId");
                String tranSerialNo = (String) vc.get(8);
                String amt = (String) vc.get(2);
                // The reported amount text is converted into the long unit the order prices use,
                // the reverse of the divide100 used when a refund is sent.
                long LAmount = PriceUtil.multiply100(amt);
                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                // optJSONObject returns the record held inside the order, so the edits below
                // change order itself, and updateOrder saves them.
                JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                // The pay record is marked fully paid: paid amount set to the reported sum, amount
                // still owed set to zero, and state set to "1".
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                newPayRec.put("tranSerialNo", tranSerialNo);
                newPayRec.put("state", "1");
                newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                JSONObject jPayDetails = new JSONObject();
                jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                jPayDetails.put("tranSerialNo", tranSerialNo);
                jPayDetails.put("state", "1");
                jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                String curTime = String.valueOf(System.currentTimeMillis());
                jPayDetails.put("createTime", curTime);
                jPayDetails.put("payTime", curTime);
                // Attaches the payment details built above to the pay record under the buyer's
                // user id.
                OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                // Order totals move by the reported amount. For example, owed 5000 and reported
                // 3000 gives owed 2000 and paid plus 3000. Overpayment clamps owed to 0.
                totalOrderNeedPayPrice -= LAmount;
                if (totalOrderNeedPayPrice < 0) {
                    totalOrderNeedPayPrice = 0;
                }
                totalOrderPayPrice += LAmount;
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                // If money is still owed and PaymentUtil.checkCancelPay returns false, the method
                // returns an empty message without calling paySuccess. Otherwise it goes on to
                // paySuccess.
                if (totalOrderNeedPayPrice != 0) {
                    if (!PaymentUtil.checkCancelPay(orderId)) {
                        return errorMsg;
                    }
                }
                // paySuccess comes from the parent class; a false result is reported as a failure
                // to update the order status.
                Boolean isOk = paySuccess(request, orderId, userId);
                if (isOk) {
                    return errorMsg;
                } else {
                    errorMsg = "修改订单状态失败，请与管理员联系！";
                    return errorMsg;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
            return errorMsg;
        }
        // Reached only when the request carried no notifyMsgVec attribute.
        errorMsg = "获取参数错误（notifyMsgVec），请与管理员联系！";
        return errorMsg;
    }

    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Real pay records are refunded by BankcommPayRealPay; everything below handles ordinary
        // pay records.
        String realPayRecId = jRefundRec.optString("realPayRecId");
        if (RealPayRecordUtil.isRealPayRec(realPayRecId)) {
            BankcommPayRealPay payRealPay = new BankcommPayRealPay();
            return payRealPay.refund(jRefundRec);
        }
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();

        try {
            long currTime = System.currentTimeMillis();
            String payRecId = jRefundRec.optString("payRecId");
            bufferLogs.append("【^-^】").append(DateUtil.getLongDate(currTime)).append(" 交通银行退款开始,支付Id为" + payRecId + "\n");
            // Each check in this chain logs its reason and returns a failure result before any
            // request reaches the bank.
            if (StringUtils.isBlank(payRecId)) {
                bufferLogs.append("【^-^】退款信息参数payRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 payRecId ，请与管理员联系！");
            }

            String orgOrderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
            if (StringUtils.isBlank(orgOrderId)) {
                bufferLogs.append("【^-^】订单内部Id orderId不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到payRecId:" + payRecId + "对应的订单，请与管理员联系！");
            }
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orgOrderId);
            if (jOrder == null) {
                bufferLogs.append("【^-^】订单不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到订单ID是:" + orgOrderId + "对应的订单，请与管理员联系！");
            }

            JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(jOrder, payRecId);
            if (jPayRec == null) {
                bufferLogs.append("【^-^】订单PayRec不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到payRecId:" + payRecId + "的支付信息，请与管理员联系！");
            }
            String tranSerialNo = jPayRec.optString("tranSerialNo");
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n");
                return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
            }
            // refundMoney comes from the caller's record, read before jRefundRec is replaced
            // below, and must be above zero.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
            bufferLogs.append("【^-^】退款订单号为" + OrderUtil.getOrderAliasCode(jOrder) + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");

            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec now points at the record stored inside jRefundInfo, so the state changes
            // below land in the document that is saved.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // A record already in state "1" reports success without sending a second request to
            // the bank.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
            // Settings are read without the required-key checks that getPaymentParam makes. A
            // blank apiUrl falls back to BankcommConifg.getApiURL, which is called only after the
            // test flag is set.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            this.merID = (String) hm.get("merID");
            this.pfxPath = (String) hm.get("pfxPath");
            this.pfxPassword = (String) hm.get("pfxPassword");
            this.isTest = (String) hm.get("isTest");
            String apiUrl = (String) hm.get("apiUrl");
            isTest = StringUtils.isBlank(isTest) ? "false" : isTest;
            BankcommConifg.setIsTest(Boolean.parseBoolean(isTest));
            apiUrl = StringUtils.isBlank(apiUrl) ? BankcommConifg.getApiURL() : apiUrl;
            String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            // The refund number is the 14-digit timestamp plus 4 random digits, 18 characters in
            // all. It is also saved as the relation key further below.
            String out_refund_no = currDate + RandomStringUtils.randomNumeric(4);

            // GatherNo 取原订单号的后6位
            String outerId = payRecId;
            // For example, a 20-character payRecId gives its last 6 characters as GatherNo.
            String gatherNo = StringUtils.substring(outerId, outerId.length() - 6);

            // NPAY1005 request. Amount is refundMoney passed through divide100, and OrigOrderNo is
            // the payRecId that getPayHTML sent as orderid.
            String reqSrc = "<?xml version=\"1.0\" encoding=\"gb2312\"?>"
                    + "<Document>"
                    + "<Head>"
                    + "<TranCode>NPAY1005</TranCode>"
                    + "<MerchNo>" + merID + "</MerchNo>"
                    + "</Head>"
                    + "<Body>"
                    + "<OrderNo>" + out_refund_no + "</OrderNo>"
                    + "<Amount>" + PriceUtil.divide100(refundMoney) + "</Amount>"
                    + "<OrigOrderNo>" + outerId + "</OrigOrderNo>"
                    + "<GatherFlag>0</GatherFlag>"
                    + "<GatherNo>" + gatherNo + "</GatherNo>"
                    + "<RefundType>2</RefundType>"
                    + "</Body>"
                    + "</Document>";

            String result = BankcommConifg.initConfig(pfxPath, pfxPassword, merID);
            if (StringUtils.isNotBlank(result)) {
                bufferLogs.append("【^-^】交通银行退款的加载证书失败\n");
                return QueryHelper.getReturnInfo(false, "交通银行退款的加载证书失败！");
            }
            bufferLogs.append("【^-^】退款提交报文为:" + reqSrc + "\n");
            // The request is signed with the content attached, URL-encoded as GBK and posted as
            // reqData. The reply is verified and unwrapped before it is parsed, and a blank result
            // counts as failure.
            String reqSign = BankcommConifg.attachedSign(reqSrc);
            String resSign = BankcommConifg.post(apiUrl, "reqData=" + URLEncoder.encode(reqSign, "GBK"));
            String resSrc = BankcommConifg.attachedVerify(resSign);
            bufferLogs.append("【^-^】退款返回的报文为:" + resSrc + "\n");
            if (StringUtils.isBlank(resSrc)) {
                bufferLogs.append("【^-^】退款返回的报文为空\n");
                return QueryHelper.getReturnInfo(false, "退款返回的报文为空！");
            }
            // Newlines and tabs are removed. The exact text encoding="GBK" is rewritten, since
            // resSrc is already a decoded Java string by this point.
            resSrc = resSrc.replaceAll("\n", "")
                    .replaceAll("\t", "");
            resSrc = resSrc.replaceAll("encoding=\"GBK\"", "encoding=\"utf-8\"");

            // The Head must report RspType "N"; any other value logs RspCode and RspMsg and
            // returns a failure.
            Map<String, String> resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Head/*");
            String rspType = resultMap.get("RspType");
            if (!StringUtils.equals("N", rspType)) {
                bufferLogs.append("【^-^】交通银行退款的报文响应状态错误,响应code为:" + resultMap.get("RspCode") + ",原因为:" + resultMap.get("RspMsg") + "\n");
                return QueryHelper.getReturnInfo(false, "退款返回的报文为空！");
            }
            // TranState maps to record state: "1" becomes success "1" with the amount and serial
            // number, "0" becomes pending "2", and "2" or "3" become failed "3". Any other value
            // returns early, so nothing is saved and no relation is written.
            resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Body/*");
            String tranState = resultMap.get("TranState");
            if (StringUtils.equals("1", tranState)) {
                bufferLogs.append("【^-^】退款成功,返回的交易状态为：" + tranState + ",\n");
                jRefundRec.put("state", "1");
                jRefundRec.put("factRefundPrice", refundMoney);
                jRefundRec.put("serialNo", resultMap.get("SerialNo"));
                jRefundRec.put("money", refundMoney);
                jRefundRec.put("fMoney", PriceUtil.divide100(refundMoney));

            } else if (StringUtils.equals("0", tranState)) {
                jRefundRec.put("state", "2");
            } else if (StringUtils.equals("2", tranState) || StringUtils.equals("3", tranState)) {
                jRefundRec.put("state", "3");
            } else {
                return QueryHelper.getReturnInfo(false, "退款未处理,请等待！");
            }
            // Set for every outcome that is saved: success, pending and failure.
            jRefundRec.put("refundOrderTime", System.currentTimeMillis());
            if (jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo", jRefundInfo);
            // Updates the document's refund state from its records before the document is saved as
            // "u_sys".
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            // Maps the bank-side refund number back to refundRecId for every saved outcome,
            // failures included.
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relBankcommPay.name(), out_refund_no, refundRecId);
            // Confirmed and pending refunds are queued for follow-up querying.
            if (StringUtils.equals(jRefundRec.optString("state"), "1")
                    || StringUtils.equals(jRefundRec.optString("state"), "2")) {
                // Task parameters match those of query, plus refundRecId; out_trade_no is the
                // payRecId.
                String payInterfaceId = OrderPayRecUtil.getPayRecPayInterfaceId(jPayRec);
                JSONObject jParam = new JSONObject();
                jParam.put("payInterfaceId", payInterfaceId);
                jParam.put("payRecId", payRecId);
                jParam.put("merId", merID);
                jParam.put("pfxPath", pfxPath);
                jParam.put("pfxPassword", pfxPassword);
                jParam.put("isTest", isTest);
                jParam.put("apiUrl", apiUrl);
                jParam.put("out_trade_no", payRecId);
                jParam.put("refundRecId", refundRecId);
                BankcommRefundQueryTask.addTaskQueue(jParam.toString());
            }
            // The result reports success when the refund document was saved with state "1" or
            // "2", and failure when state "3" was recorded.
            boolean refundFailed = StringUtils.equals(jRefundRec.optString("state"), "3");
            jResult.put("success", !refundFailed);
            jResult.put("msg", refundFailed ? "退款失败" : "退款成功");
        } catch (Exception e) {
            // Any exception becomes a failure result; the finally block still logs the trace.
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append("【^-^】" + error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging errors are caught here so they cannot replace the method's result.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_refundLog", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Reloads the merchant settings into the shared fields; for the same paymentId these match
        // what getPaymentParam stored.
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            this.merID = (String) hm.get("merID");
            this.pfxPath = (String) hm.get("pfxPath");
            this.pfxPassword = (String) hm.get("pfxPassword");
            this.isTest = (String) hm.get("isTest");
            String apiUrl = (String) hm.get("apiUrl");
            // Unlike refund, a blank apiUrl stays empty here rather than falling back to
            // BankcommConifg.getApiURL.
            apiUrl = StringUtils.isBlank(apiUrl) ? "" : apiUrl;
            isTest = StringUtils.isBlank(isTest) ? "false" : isTest;
            JSONObject jParam = new JSONObject();
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("payRecId"));
            jParam.put("merId", merID);
            jParam.put("pfxPath", pfxPath);
            jParam.put("pfxPassword", pfxPassword);
            jParam.put("isTest", isTest);
            jParam.put("apiUrl", apiUrl);
            jParam.put("out_trade_no", jPayRec.optString("payRecId"));
            jParam.put("paymentId", paymentId);
            // The query runs later in BankcommPayQueryTask. The success result below means only
            // that the task was queued.
            BankcommPayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "查询出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        // Returned as soon as the task is queued, before any response from the bank.
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {
        // Nothing is queued when either argument is blank, and the caller is not told.
        if (StringUtils.isNotBlank(paymentId)
                && StringUtils.isNotBlank(date)) {

            JSONObject jParam = new JSONObject();
            jParam.put("date", date);
            jParam.put("paymentId", paymentId);
            // The download itself runs later in BankcommPayAccountFileDownloadTask.
            BankcommPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    @Override
    public List<String> getAccountFileContent(String payInterfaceId, String date, String type, String merchantId, String encoding)
            throws Exception {
        // Returns null when there is no stored file record, no fileId, or no stored bytes.
        // Otherwise it returns text decoded from the bytes with the caller's encoding.
        JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
        if (jAccountFile == null) {
            return null;
        }
        String fileId = jAccountFile.optString("fileId");
        if (StringUtils.isBlank(fileId)) {
            return null;
        }
        byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        InputStream inputStream = new ByteArrayInputStream(bytes);
        return FileReaderUtil.readTextFromStream(inputStream, encoding);
    }
}
