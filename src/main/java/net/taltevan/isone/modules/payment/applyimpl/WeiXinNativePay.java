/*
 * Runs the WeChat Pay scan-code flow against the order and refund services. getPayHTML places a
 * prepay order with the gateway and returns an auto-posting form that leads to a QR-code page.
 * getFromBank applies a signed payment notification to the order. refund submits a refund request,
 * and query and downloadAccountFile hand follow-up work to background task queues. Each
 * gateway-facing method first loads the merchant parameter map by paymentId and copies its keys
 * into instance fields, so those fields carry state from call to call. getPayHTML and refund pass
 * real-pay records to WeiXinNativePayRealPay instead.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Random;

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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.WxRefundHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHttpClient;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayReturnHelper;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration fields keep whatever an earlier call loaded when an optional key is absent.
 * getPayHTML ends by calling query, which reloads appId, partner and partnerKey for the same
 * paymentId.
 */
public class WeiXinNativePay extends AbstractPayInterface {

    /**
     * Unified-order endpoint for the prepay request; a gateWay key in the merchant parameters
     * replaces it for this instance.
     */
    private String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    private String appId;//微信分配的公众账号ID
    private String mch_id;//微信支付分配的商户号
    /**
     * Optional; it goes out as device_info only when it is non-blank.
     */
    private String device_info;//终端设备号(门店号或收银设备ID)
    /**
     * Stored after PaymentUtil.getHttpUrl resolves it against /payment; a blank result stops
     * getPayHTML with an error message.
     */
    private String notify_url;//异步通知地址
    /**
     * Signing key used to sign outgoing requests and to verify notifications and refund responses.
     */
    private String partnerKey;
    /**
     * Charset handed to the signer and to the notification check; refund also uses it to turn the
     * request XML into bytes.
     */
    private String character = "utf-8";
    /**
     * Page the returned form posts to. The default is used exactly as written, while a configured
     * actionUrl is first resolved against / by PaymentUtil.getHttpUrl.
     */
    private String actionUrl = "/shopping/wxqrcode.jsp";

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        if (RealPayRecordUtil.isRealPayRec(payRec)) {
            WeiXinNativePayRealPay pay = new WeiXinNativePayRealPay();
            return pay.getPayHTML(payRec);
        }
        String msg = "";
        StringBuffer html = new StringBuffer();
        try {
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty map means no parameters are configured. Every failure in this method is
            // reported by returning a message string in place of the HTML.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if (hm.containsKey("gateWay")) {
                this.gateWay = (String) hm.get("gateWay");
            }
            if (hm.containsKey("device_info")) {
                this.device_info = (String) hm.get("device_info");
            }
            // The required keys are checked in order (appId, partner, partnerKey, notify_url), and
            // the first missing one ends the call with its own message.
            if (!hm.containsKey("appId")) {
                msg = "参数appid没有配置，请与管理员联系";
                return msg;
            }
            this.appId = (String) hm.get("appId");
            if (!hm.containsKey("partner")) {
                msg = "参数mch_id没有配置，请与管理员联系";
                return msg;
            }
            // The merchant number is read from the partner key but is sent to the gateway as
            // mch_id.
            this.mch_id = (String) hm.get("partner");
            if (!hm.containsKey("partnerKey")) {
                msg = "参数partnerKey没有配置，请与管理员联系";
                return msg;
            }
            this.partnerKey = (String) hm.get("partnerKey");
            if (!hm.containsKey("notify_url")) {
                msg = "参数notify_url没有配置，请与管理员联系";
                return msg;
            }
            this.notify_url = (String) hm.get("notify_url");
            this.notify_url = PaymentUtil.getHttpUrl(this.notify_url, "/payment");
            if (StringUtils.isBlank(this.notify_url)) {
                msg = "参数notify_url没有配置，请与管理员联系！";
                return msg;
            }
            if (hm.containsKey("character")) {
                this.character = (String) hm.get("character");
            }
            if (hm.containsKey("actionUrl")) {
                this.actionUrl = (String) hm.get("actionUrl");
                this.actionUrl = PaymentUtil.getHttpUrl(this.actionUrl, "/");
            }
            // The order's aliasCode becomes the goods description. payRecId becomes out_trade_no,
            // which query later sends again to look up the same trade.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
            String body = jOrder.optString("aliasCode");
            String out_trade_no = payRec.optString("payRecId");
            // needPayMoneyAmount is sent as a whole-number string, so 1250 becomes "1250"; optLong
            // gives 0 when the key is absent.
            String fee = String.valueOf(payRec.optLong("needPayMoneyAmount"));
            // Eighteen characters drawn from letters and digits by buildRandomStr.
            String nonce_str = this.buildRandomStr(18);//随机字符串
            String customerIp = payRec.optString("ip");
            //生成签名
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setParameter("appid", this.appId);
            nativePayHelper.setParameter("mch_id", this.mch_id);
            nativePayHelper.setParameter("out_trade_no", out_trade_no);
            nativePayHelper.setParameter("total_fee", fee);
            nativePayHelper.setParameter("trade_type", "NATIVE");
            nativePayHelper.setParameter("notify_url", notify_url);
            nativePayHelper.setParameter("body", body);
            nativePayHelper.setParameter("nonce_str", nonce_str);
            nativePayHelper.setParameter("spbill_create_ip", customerIp);
            if (StringUtils.isNotBlank(this.device_info))
                nativePayHelper.setParameter("device_info", this.device_info);
            nativePayHelper.setCharacter(this.character);
            nativePayHelper.createSign();
            String paramXml = nativePayHelper.parametersToXml();
            //向微信网关提交预支付单
            Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay, paramXml);
            //通信失败
            if (resultMap == null) {
                msg = "请求提交失败,请与管理员联系！";
                return msg;
            }
            //通信错误，没有下单成功
            String return_code = (String) resultMap.get("return_code");
            // Only an explicit FAIL is reported here. A blank or any other value falls through to
            // the SUCCESS check below.
            if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
                String return_msg = (String) resultMap.get("return_msg");
                msg = "通信出错,原因为:" + return_msg;
                return msg;
            }
            //业务错误，下单成功但是业务处理失败
            String result_code = (String) resultMap.get("result_code");
            if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
                String err_code = (String) resultMap.get("err_code");
                String err_code_des = (String) resultMap.get("err_code_des");
                msg = "业务出错,错误代码为:" + err_code + "，原因为:" + err_code_des;
                return msg;
            }
            String code_url = "";
            //通信与业务都成功
            if (!StringUtils.equals("SUCCESS", return_code) || !StringUtils.equals("SUCCESS", result_code)) {
                msg = "接口返回数据有误，请与管理联系";
                return msg;
            }
            code_url = (String) resultMap.get("code_url");
            // The QR page receives code_url after Md5Service.encString has transformed it with a
            // fixed key, not the raw gateway value.
            code_url = Md5Service.encString(code_url, "!@#a_z_8888");
            // The form has no data fields; codeUrl and payRecId travel only in the action URL's
            // query string.
            String payActionUrl = actionUrl + "?codeUrl=" + code_url + "&payRecId=" + payRec.optString("payRecId");
            //生成隐藏提交表单
            html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + payActionUrl + "'>");
            html.append("<input type='submit'  value='' style='cursor:pointer;'>");
            html.append("</form>");
            // The status query is queued only after the gateway has accepted the prepay order. An
            // exception thrown here reaches the catch below and turns the result into an error
            // message, even though the order was placed.
            query(payRec);
        } catch (Exception e) {
            // Any exception, including one from the order lookup, becomes a message that contains
            // its text.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            return msg;
        }
        return html.toString();
    }

    /**
     * Handles the gateway's payment notification for payRec. An empty return string means the
     * notification was accepted, including a repeat of one already applied. Any other string is
     * the error text.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // With an empty map this whole block is skipped, and the method falls through to the
            // not-configured message at the end.
            if (hm.size() > 0) {
                if (hm.containsKey("partnerKey")) {
                    this.partnerKey = (String) hm.get("partnerKey");
                    if (hm.containsKey("character")) {
                        this.character = (String) hm.get("character");
                    }

                    // The notification fields must already be parsed into a String map and stored
                    // as the notifyMsgMap request attribute before this method runs.
                    Map<String, String> msgMap = (Map<String, String>) request.getAttribute("notifyMsgMap");
                    if (msgMap != null) {
                        String sign = msgMap.get("sign");
                        // checkSign computes the expected signature from the map with partnerKey.
                        // It must equal the received sign exactly before any order data is
                        // touched.
                        String mySign = WxNativePayReturnHelper.checkSign(msgMap, this.partnerKey, this.character);
                        if (StringUtils.equals(sign, mySign)) {
                            // The result codes are trusted only after the signature matches, and
                            // both must be SUCCESS.
                            if (!StringUtils.equals("SUCCESS", msgMap.get("return_code")) || !StringUtils.equals("SUCCESS", msgMap.get("result_code"))) {
                                return "支付结果不成功，请与管理员联系！";
                            }

                            //改变订单状态
                            String orderId = payRec.getString("orderId");
                            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                            String userId = jBuyInfo.optString("userId");

                            String tranSerialNo = msgMap.get("transaction_id");
                            String total_fee = msgMap.get("total_fee");
                            // total_fee is parsed with BigDecimal and truncated to a long, so
                            // "3000" gives 3000. A non-numeric value throws and is reported
                            // through the catch below.
                            long LAmount = new BigDecimal(total_fee).longValue();
                            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                            JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                            // A pay record already in state 1 means this notification was applied
                            // before. Returning the empty string reports success without adding
                            // the amount again, so repeated notifications do not count twice.
                            if (newPayRec != null && StringUtils.equals("1", newPayRec.optString("state"))) {
                                //该支付记录已处理过
                                return errorMsg;
                            }
                            // The recorded payment is the notified total_fee, not the amount first
                            // requested, and nothing is left owing on this record.
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
                            newPayRec.put("tranSerialNo", tranSerialNo);
                            newPayRec.put("state", "1");
                            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                            // The detail entry uses the same timestamp for creation and payment,
                            // and is attached to the record under the buyer's userId.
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
                            OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                            //设置支付总额
                            JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                            totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
                            if (totalOrderNeedPayPrice < 0) {
                                totalOrderNeedPayPrice = 0;
                            }
                            totalOrderPayPrice = totalOrderPayPrice + LAmount;
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                            // The order is saved before paySuccess runs, so the new totals are
                            // stored even if the status change fails.
                            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                            // paySuccess runs when nothing is owing or when
                            // PaymentUtil.checkCancelPay returns true for the order. A partial
                            // payment returns success without changing the order status.
                            if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                                Boolean isOk = paySuccess(request, orderId, userId);
                                if (isOk) {
                                    return errorMsg;
                                }
                                errorMsg = "修改订单状态失败，请与管理员联系！";
                                return errorMsg;
                            } else {
                                return errorMsg;
                            }
                        } else {
                            errorMsg = "返回参数验签不通过，请与管理员联系！";
                            return errorMsg;
                        }
                    } else {
                        errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
                        return errorMsg;
                    }
                } else {
                    errorMsg = "参数key没有配置，请与管理员联系！";
                    return errorMsg;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions, such as getString throwing on a missing orderId, become an error message
            // instead of propagating.
            errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
            return errorMsg;
        }
        errorMsg = "支付接口参数没有配置，请与管理员联系";
        return errorMsg;
    }

    /**
     * Sends a refund for one refund record, marks the record as in progress, and queues a refund
     * query task; the JSON result carries success and msg. Each step is appended to bufferLogs,
     * and the finally block writes that log on every exit, including the early returns.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        String realPayRecId = jRefundRec.optString("realPayRecId");
        // The choice depends on realPayRecId from the argument, not on the stored record.
        if (RealPayRecordUtil.isRealPayRec(realPayRecId)) {
            WeiXinNativePayRealPay nativePayRealPay = new WeiXinNativePayRealPay();
            return nativePayRealPay.refund(jRefundRec);
        }
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            long currTime = System.currentTimeMillis();
            String payRecId = jRefundRec.optString("payRecId");
            bufferLogs.append("【^-^】").append(DateUtil.getLongDate(currTime)).append(" 微信扫码支付退款开始,支付Id为" + payRecId + "\n");
            if (StringUtils.isBlank(payRecId)) {
                bufferLogs.append("【^-^】退款信息参数payRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 payRecId ，请与管理员联系！");
            }
            //获取原支付订单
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

            // The gateway transaction id saved by getFromBank identifies the trade to refund;
            // without it no request is made.
            String tranSerialNo = jPayRec.optString("tranSerialNo");
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n");
                return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
            }
            // money is read from the argument before jRefundRec is replaced by the stored record
            // below.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }
            String refundRecId = jRefundRec.optString("id");
            //获取refundDocId
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
            bufferLogs.append("【^-^】退款订单号为" + OrderUtil.getOrderAliasCode(jOrder) + "\n");
            //获取退款单
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            //根据退款记录refundRecId获取退款信息
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State 1 means an earlier refund already succeeded. That case is reported as success,
            // and no second request is sent.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            // Credentials come from the paymentId recorded on the pay record, not from the refund
            // argument.
            String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            this.appId = (String) hm.get("appId");
            this.partner = (String) hm.get("partner");
            this.partnerKey = (String) hm.get("partnerKey");
            // The refund call cannot go out without certPath, which WxRefundHelper receives below.
            // The refund and refund-query URLs have defaults that the parameter map may override.
            String certPath = (String) hm.get("certPath");
            if (StringUtils.isBlank(certPath)) {
                bufferLogs.append("【^-^】退款证书未配置\n");
                return QueryHelper.getReturnInfo(false, "支付失败,原因为退款证书未配置");
            }
            String wxRefundUrl = "https://api.mch.weixin.qq.com/secapi/pay/refund";
            if (hm.containsKey("wxRefundUrl")) {
                wxRefundUrl = (String) hm.get("wxRefundUrl");
            }
            String wxRefundQueryUrl = "https://api.mch.weixin.qq.com/pay/refundquery";
            if (hm.containsKey("wxRefundQueryUrl")) {
                wxRefundQueryUrl = (String) hm.get("wxRefundQueryUrl");
            }
            if (hm.containsKey("character")) {
                this.character = (String) hm.get("character");
            }
            // total_fee is the amount actually paid on this record, and refund_fee is the
            // requested amount. For example, paid 5000 with money 2000 asks for a partial refund
            // of 2000.
            long totalPayAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
            String currDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            // A 14-digit yyyyMMddHHmmss timestamp plus 4 random digits gives an 18-character
            // refund number. It is also saved by RelationUtil against refundRecId.
            String out_refund_no = currDate + RandomStringUtils.randomNumeric(4);
            //提交退款申请
            //组装请求XML
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setParameter("appid", this.appId);
            nativePayHelper.setParameter("mch_id", this.partner);
            nativePayHelper.setParameter("nonce_str", WXUtil.getNonceStr());
            // The trade is identified by transaction_id, while out_trade_no goes out as an empty
            // value.
            nativePayHelper.setParameter("out_trade_no", "");
            nativePayHelper.setParameter("transaction_id", tranSerialNo);
            nativePayHelper.setParameter("out_refund_no", out_refund_no);
            nativePayHelper.setParameter("total_fee", String.valueOf(totalPayAmount));
            nativePayHelper.setParameter("refund_fee", String.valueOf(refundMoney));
            nativePayHelper.setParameter("op_user_id", partner);
            nativePayHelper.createSign();
            String paramXml = nativePayHelper.parametersToXml();
            bufferLogs.append("【^-^】提交的报文为:" + paramXml + "\n");

            // WxRefundHelper is driven through static members. mch_id and certPath must be set
            // before httpsPostMethod, and the response code and content are read from it right
            // after that call.
            WxRefundHelper.setMch_id(this.partner);
            WxRefundHelper.setCertPath(certPath);
            WxRefundHelper.httpsPostMethod(wxRefundUrl, paramXml.getBytes(this.character));
            int responseCode = WxRefundHelper.getResponseCode();
            String resultXml = WxRefundHelper.getResContent();
            // Only HTTP 200 continues; in any other case the response body is not logged.
            if (responseCode != 200) {
                bufferLogs.append("【^-^】通信请求响应失败,响应码为:" + responseCode + "\n");
                return QueryHelper.getReturnInfo(false, "支付失败,通信请求响应失败");
            }
            bufferLogs.append("【^-^】请求返回报文为:" + resultXml + "\n");
            //解析返回报文
            Map mapResult = WxNativePayHttpClient.doXMLParse(resultXml);
            if (mapResult == null) {
                bufferLogs.append("【^-^】返回数据有误\n");
                return QueryHelper.getReturnInfo(false, "支付失败,返回数据有误");
            }
            //通信返回状态码
            String return_code = (String) mapResult.get("return_code");
            // Checks run in order: return_code, then result_code, then the response signature.
            // Only a response that passes all three leads to any record change.
            if (!StringUtils.equals(return_code, "SUCCESS")) {
                String return_msg = (String) mapResult.get("return_msg");
                bufferLogs.append("【^-^】支付通信出错,返回状态码为:" + return_code + " 原因为:" + return_msg + "\n");
                return QueryHelper.getReturnInfo(false, "支付通信出错,原因为:" + return_msg);
            }
            String result_code = (String) mapResult.get("result_code");
            if (!StringUtils.equals("SUCCESS", result_code)) {
                String err_code = (String) mapResult.get("err_code");
                String err_code_des = (String) mapResult.get("err_code_des");
                bufferLogs.append("【^-^】返回业务结果失败,错误代码为:" + err_code + " 错误信息为:" + err_code_des + "\n");
                return QueryHelper.getReturnInfo(false, "返回业务结果失败,原因为:" + err_code_des);
            }
            boolean isCheck = WXUtil.validate(mapResult, this.partnerKey, this.character);
            if (!isCheck) {
                bufferLogs.append("【^-^】返回数据校验不通过\n");
                return QueryHelper.getReturnInfo(false, "返回数据校验不通过");
            }
            // 获得退款单号
            String refund_id = (String) mapResult.get("refund_id");
            jRefundRec.put("refund_id", refund_id);
            jRefundRec.put("state", "2");//1:成功 0：失败 2:退款中,根据对应查询结果更新
            //此处已更新退款记录,故不需要重新获取
            if (jRefundInfo.length() == 0)
                jRefundInfo.put(jRefundRec);
            jRefundDoc.put("refundInfo", jRefundInfo);
            // setRefundState runs on the document, with u_sys as the operator, before the document
            // is saved.
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            //更新退款单里refundInfo数组
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            //保存退款查询所需关联数据信息
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relWXJsPay.name(), out_refund_no, refundRecId);
            //向退款查询队列加入任务
            String payInterfaceId = OrderPayRecUtil.getPayRecPayInterfaceId(jPayRec);
            // The task receives the credentials, charset, query URL, refund_id and the refund
            // document, record, pay interface and pay record ids, so it needs no parameter map of
            // its own.
            JSONObject jParam = new JSONObject();
            jParam.put("partner", this.partner);
            jParam.put("partnerKey", this.partnerKey);
            jParam.put("appId", this.appId);
            jParam.put("refundDocId", refundDocId);
            jParam.put("refund_id", refund_id);
            jParam.put("wxRefundQueryUrl", wxRefundQueryUrl);
            jParam.put("character", this.character);
            jParam.put("refundRecId", refundRecId);
            jParam.put("payInterfaceId", payInterfaceId);
            jParam.put("payRecId", payRecId);
            WeiXinJsPayRefundQueryTask.addTaskQueue(jParam.toString());
            // Success here means the gateway accepted the request; the record is left in state 2.
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
            bufferLogs.append("【^-^】退款处理成功, 微信退款单号为" + refund_id + "\n");
        } catch (Exception e) {
            // Exceptions become a failed result, and the finally block still writes the log.
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append("【^-^】" + error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging failures are caught so that they cannot replace the method's result.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_refundLog", bufferLogs.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * Makes no gateway call itself. It reloads the credentials for the pay record's paymentId,
     * queues a WeiXinJsPayQueryTask, and returns success once the task is queued.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            this.appId = (String) hm.get("appId");
            this.partner = (String) hm.get("partner");
            this.partnerKey = (String) hm.get("partnerKey");
            if (hm.containsKey("character")) {
                this.character = (String) hm.get("character");
            }
            String queryGateWay = "https://api.mch.weixin.qq.com/pay/orderquery";
            if (hm.containsKey("queryGateWay")) {
                queryGateWay = (String) hm.get("queryGateWay");
            }
            //向交易查询队列加入任务
            JSONObject jParam = new JSONObject();
            jParam.put("appId", this.appId);
            jParam.put("partnerId", this.partner);
            jParam.put("character", this.character);
            jParam.put("queryGateWay", queryGateWay);
            jParam.put("key", this.partnerKey);
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("payRecId"));
            // out_trade_no equals payRecId, the value getPayHTML sent as out_trade_no when placing
            // the order.
            jParam.put("out_trade_no", jPayRec.optString("payRecId"));
            WeiXinJsPayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");

    }

    /**
     * 根据长度，随机生成字符串
     *
     * @param length
     * @return
     * @throws Exception
     */
    private String buildRandomStr(int length) throws Exception {

        // Each character is drawn from these 62 letters and digits. A length of 18 gives an
        // 18-character string, and zero or a negative length gives an empty string.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuffer sb = new StringBuffer();
        Random random = null;
        int number = 0;
        for (int i = 0; i < length; i++) {
            random = new Random();
            number = random.nextInt(chars.length());
            sb.append(chars.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 获取对账单文件
     *
     * @param paymentId
     * @param date
     * @throws Exception
     */
    @Override
    public void downloadAccountFile(String paymentId,String date) throws Exception{
        // A blank paymentId or date ends the call without any action. Otherwise only a task is
        // queued, and the download itself is left to WeiXinJsPayAccountFileDownloadTask.
        if(!StringUtils.isNotBlank(paymentId) ||
                !StringUtils.isNotBlank(date)){
            return;
        }
        //加入对账单下载队列
        JSONObject jParam = new JSONObject();
        jParam.put("date",date);
        jParam.put("paymentId",paymentId);
        WeiXinJsPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
    }
    /**
     * 获取微信对账单文件内容
     *
     * @param payInterfaceId
     * @param date
     * @return List<String>
     * @throws Exception
     */
    @Override
    public List<String> getAccountFileContent (String payInterfaceId,String date,String type,String merchantId,String encoding)throws Exception{
        // Each step returns null on a miss: no file record, no fileId, or null or empty bytes.
        // Otherwise the stored bytes are read as text lines using the caller's encoding.
        JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId,date,type,merchantId);
        if(jAccountFile==null){
            return null;
        }
        String fileId = jAccountFile.optString("fileId");
        if(StringUtils.isBlank(fileId)){
            return null;
        }
        // The file content is fetched by fileId through StaticPigeonEngine's flex object factory.
        byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
        if(bytes==null || bytes.length==0){
            return null;
        }
        InputStream inputStream = new ByteArrayInputStream(bytes);
        return FileReaderUtil.readTextFromStream(inputStream,encoding);
    }

}
