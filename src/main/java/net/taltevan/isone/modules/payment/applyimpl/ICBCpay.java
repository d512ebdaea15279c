/*
 * Builds a signed bank B2C payment form, books the bank's payment notification into the order, and
 * handles refund requests and status queries for one payment interface. getPayHTML first calls
 * checkPaymentParam, which validates the merchant configuration and copies it into instance
 * fields. It then builds a GBK XML request, signs it with the merchant key through ReturnValue,
 * wraps it in a hidden-field form and queues a status query through query. getFromBank verifies
 * the notification signature against the configured public certificate, updates the pay record and
 * the order totals, and calls paySuccess once nothing remains due. Real pay records are sent to
 * ICBCpayRealPay for both payment and refund.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import cn.com.infosec.icbc.ReturnValue;

import java.io.FileInputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil.ICBCPayUtil;
import net.taltevan.isone.modules.payment.tradequerytask.ICBCpayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ICBCpay extends AbstractPayInterface {

    /**
     * Per-call configuration. checkPaymentParam overwrites these fields, and getPayHTML reads them
     * right after, so one instance carries state between the two. Any value missing from the
     * configuration keeps what the field held before, starting with these initial values.
     */
    private String paygateway = "";
    private String merId = "";
    private String merAcct = "";
    /**
     * Optional request fields with built-in values, used when the payment configuration gives no
     * entry for them.
     */
    private String resultType = "0";
    private String merReference = "";
    private String goodsType = "1";
    private String merHint = "";
    private String merURL = "";
    private String hangSupportFlag = "1";
    /**
     * Interface version sent both inside the XML and as a form field. A configured
     * interfaceVersion replaces it.
     */
    private String interfaceVersion = "1.0.0.14";
    private String testTransTime = "";

    /**
     * Paths to the merchant certificate and private key, the key's password, and the path to the
     * bank certificate used in getFromBank. checkPaymentParam requires all four to be non-blank.
     */
    private String signerCrtPath = "";
    private String signerKeyPath = "";
    private String keyPassword = "";
    private String publicICBCCrtPath = "";

    /**
     * Returns HTML for the browser on success, or a plain message string on any failure. Callers
     * get a String either way, so they must tell the two apart by content. The request log is
     * written in the finally block on every path, including early returns.
     */
    @Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		if(RealPayRecordUtil.isRealPayRec(payRec)){
			//真实支付记录的支付走隔离分支调用
			ICBCpayRealPay p = new ICBCpayRealPay();
			return p.getPayHTML(payRec);
		}
		String msg = "";
        StringBuffer html = new StringBuffer();
        // Gathers log lines for the whole call. The finally block writes them as one log entry.
        StringBuffer bufferLogs = new StringBuffer("【^-^】工商银行支付提交表单开始:\n");
        try {
            String paymentId = payRec.optString("paymentId");
            // Loads and validates the configuration into the fields. A non-empty result means a
            // required parameter is missing, and that text is returned in place of the form.
            msg = checkPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            // A 14-character timestamp. Characters 0 to 7 are the date and 8 to 13 are HHmmss.
            String orderDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");//支付请求时间yyyymmddhhmmss(*)

            // substring(orderDate, 8) keeps only the HHmmss tail. An 8-character yyyyMMdd value in
            // testTransTime therefore produces a 14-character timestamp again, with the date
            // replaced and the time kept.
            if(StringUtils.isNotBlank(testTransTime)){
                //用测试日期替换请求时间的日期部分
                orderDate = testTransTime + StringUtils.substring(orderDate,8);
            }


            String orderNo = payRec.optString("payRecId");
            // optLong gives 0 when needPayMoneyAmount is absent. The value is sent as whole cents,
            // so 1999 becomes "1999", which is 19.99.
            String amount = String.valueOf(payRec.optLong("needPayMoneyAmount"));//支付金额,以分为单位(*)
            String orderAliasCode = payRec.optString("orderAliasCode");

            //客户端IP
            String customIp = payRec.optString("ip");


            // The request XML is built by string concatenation in the field order shown. The
            // resulting string is both signed and sent, so any change here changes the signed
            // content too.
            StringBuffer tranDataBuf = new StringBuffer();
            tranDataBuf.append("<?xml version=\"1.0\" encoding=\"GBK\" standalone=\"no\"?>");
            tranDataBuf.append("<B2CReq>");
            tranDataBuf.append("<interfaceName>ICBC_PERBANK_B2C</interfaceName>");/*固定值*/
            tranDataBuf.append("<interfaceVersion>" + interfaceVersion + "</interfaceVersion>");
            tranDataBuf.append("<orderInfo>");
            tranDataBuf.append("<orderDate>" + orderDate + "</orderDate>");/*支付请求时间yyyymmddhhmmss(*)*/
            tranDataBuf.append("<curType>001</curType>");/*固定值*/
            tranDataBuf.append("<merID>" + merId + "</merID>");/*商户代码*/
            tranDataBuf.append("<subOrderInfoList>");
            tranDataBuf.append("<subOrderInfo>");
            tranDataBuf.append("<orderid>" + orderNo + "</orderid>");/*商户网站提交的单号*/

            tranDataBuf.append("<amount>" + amount + "</amount>");/*支付金额 以分为单位(*)*/
            tranDataBuf.append("<installmentTimes>1</installmentTimes>");/*支付方式:1=一次性 */
            tranDataBuf.append("<merAcct>" + merAcct + "</merAcct>");/*商户账号*/
            tranDataBuf.append("<goodsID></goodsID>");/*商品在商户系统的ID标识*/
            tranDataBuf.append("<goodsName>" + orderAliasCode + "</goodsName>");/*商品名称*/
            tranDataBuf.append("<goodsNum></goodsNum>");/*商品数量*/
            tranDataBuf.append("<carriageAmt></carriageAmt>");/*邮费和手续费*/
            tranDataBuf.append("</subOrderInfo>");
            tranDataBuf.append("</subOrderInfoList>");
            tranDataBuf.append("</orderInfo>");
            tranDataBuf.append("<custom>");
            tranDataBuf.append("<verifyJoinFlag>0</verifyJoinFlag>");/*数字签名加入标志(*)*/
            tranDataBuf.append("<Language>ZH_CN</Language>");
            tranDataBuf.append("<HangSupportFlag>" + hangSupportFlag + "</HangSupportFlag>");/*挂单支持标志*/
            tranDataBuf.append("<HangTimeInterval>24</HangTimeInterval>");/*有效挂单时间间隔*/
            tranDataBuf.append("</custom>");
            tranDataBuf.append("<message>");
            tranDataBuf.append("<creditType>2</creditType>");/*授信类别*/
            tranDataBuf.append("<notifyType>HS</notifyType>");/*通知类型固定值*/
            tranDataBuf.append("<resultType>" + resultType + "</resultType>");/*返回方式*/
            tranDataBuf.append("<merReference>" + merReference + "</merReference>");
            tranDataBuf.append("<merCustomIp>" + customIp + "</merCustomIp>");/*客户端IP*/
            tranDataBuf.append("<goodsType>" + goodsType + "</goodsType>");/*商品类型*/
            tranDataBuf.append("<merCustomID></merCustomID>");/*买家用户号*/
            tranDataBuf.append("<merCustomPhone></merCustomPhone>");/*买家电话号码*/
            tranDataBuf.append("<goodsAddress></goodsAddress>");/*收货地址*/
            tranDataBuf.append("<merOrderRemark></merOrderRemark>");/*订单备注信息*/
            tranDataBuf.append("<merHint>" + merHint + "</merHint>");/*商户提示信息*/
            tranDataBuf.append("<remark1></remark1>");/*备注1*/
            tranDataBuf.append("<remark2></remark2>");/*备注2*/
            tranDataBuf.append("<merURL>" + merURL + "</merURL>");/*商户页面返回地址*/
            tranDataBuf.append("<merVAR></merVAR>");/*私有域*/
            tranDataBuf.append("</message>");
            tranDataBuf.append("</B2CReq>");
            bufferLogs.append("【^-^】数据明文为:" + tranDataBuf.toString() + "\n");

            //生成签名
            byte[] byteSrc = tranDataBuf.toString().getBytes("GBK");
            // The key file and password are read fresh on every call, so edits to the configured
            // files take effect without a restart.
            char[] keyPass = keyPassword.toCharArray();
            byte[] signerKey = getSignerKey(signerKeyPath);
            // ReturnValue.sign returns null on failure, for example with a wrong key or password.
            // That case is reported as a message rather than an exception.
            byte[] sign = ReturnValue.sign(byteSrc, byteSrc.length, signerKey, keyPass);
            if (sign == null) {
                msg = "签名失败,签名返回为空,请检查证书私钥和私钥保护口令是否正确";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            //base64编码
            byte[] EncSrc = ReturnValue.base64enc(byteSrc);
            String srcMsgBase64 = new String(EncSrc).toString();
            byte[] EncSign = ReturnValue.base64enc(sign);
            String signMsgBase64 = new String(EncSign).toString();
            // The merchant certificate travels with the form as merCert, so the gateway can check
            // merSignMsg against it.
            byte[] signerCert = getSignerCrt(signerCrtPath);
            byte[] EncCert = ReturnValue.base64enc(signerCert);
            String certBase64 = new String(EncCert).toString();

            // The form posts to the configured paygateway and carries only interface identifiers,
            // the signed data, the signature and the certificate. The order details live only
            // inside tranData.
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + paygateway + "\"/>");
            html.append("<input type = \"hidden\" name = \"interfaceName\" value = \"ICBC_PERBANK_B2C\"/>");
            html.append("<input type = \"hidden\" name = \"interfaceVersion\" value = \"" + interfaceVersion + "\"/>");
            html.append("<input type = \"hidden\" name = \"tranData\" value = \"" + srcMsgBase64 + "\"/>");
            html.append("<input type = \"hidden\" name = \"merSignMsg\" value = \"" + signMsgBase64 + "\"/>");
            html.append("<input type = \"hidden\" name = \"merCert\" value = \"" + certBase64 + "\"/>");
            html.append("<input type=\"submit\" value=\"提交付款\"/>");
            html.append("</form>");
            bufferLogs.append("【^-^】" + html.toString() + "\n");
		
		//query after every html built
         query(payRec);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing key file or an encoding failure, is turned into a
            // user-facing message instead of being thrown.
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * 检查支付平台参数
     */
    private String checkPaymentParam(String paymentId) throws Exception {
        // Parameters are looked up by the paymentId of the pay record. An empty map means the
        // interface has no configuration at all.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }

        //支付网关
        if (hm.containsKey("paygateway")) {
            // paygateway, merId and merAcct must be present as map keys. The first missing one
            // ends the check with its own message.
            paygateway = (String) hm.get("paygateway");
        } else {
            return "参数paygateway没有配置，请与管理员联系！";
        }
        //商户号
        if (hm.containsKey("merId")) {
            merId = (String) hm.get("merId");
        } else {
            return "参数merId没有配置，请与管理员联系！";
        }
        //商户账号
        if (hm.containsKey("merAcct")) {
            merAcct = (String) hm.get("merAcct");
        } else {
            return "参数merAcct没有配置，请与管理员联系！";
        }
        //商户服务器返回页面URL
        if (hm.containsKey("merURL")) {
            merURL = (String) hm.get("merURL");
        }
        // merURL is always passed through PaymentUtil.getHttpUrl with "/payment", even when no
        // merURL entry exists. The blank check below applies to the result of that call.
        merURL = PaymentUtil.getHttpUrl(merURL, "/payment");
        if (StringUtils.isBlank(merURL)) {
            return "参数merURL没有配置，请与管理员联系！";
        }
        //返回方式
        if (hm.containsKey("resultType")) {
            resultType = (String) hm.get("resultType");
        }
        //备注
        if (hm.containsKey("merReference")) {
            merReference = (String) hm.get("merReference");
        }
        //商品分类
        if (hm.containsKey("goodsType")) {
            goodsType = (String) hm.get("goodsType");
        }
        //备注
        if (hm.containsKey("merHint")) {
            merHint = (String) hm.get("merHint");
        }
        //挂单支持标志参数
        if (hm.containsKey("hangSupportFlag")) {
            hangSupportFlag = (String) hm.get("hangSupportFlag");
        }
        //签名cer证书路径
        if (hm.containsKey("signerCrtPath")) {
            signerCrtPath = (String) hm.get("signerCrtPath");
        }
        // The field is checked rather than the map entry. A path loaded by an earlier call on the
        // same instance therefore also passes when the current configuration lacks the key.
        if (StringUtils.isBlank(signerCrtPath)) {
            return "参数signerCrtPath没有配置，请与管理员联系！";
        }
        //签名的 key存放的文件路径
        if (hm.containsKey("signerKeyPath")) {
            signerKeyPath = (String) hm.get("signerKeyPath");
        }
        if (StringUtils.isBlank(signerKeyPath)) {
            return "参数signerKeyPath没有配置，请与管理员联系！";
        }
        //验签证书路径
        if (hm.containsKey("publicICBCCrtPath")) {
            publicICBCCrtPath = (String) hm.get("publicICBCCrtPath");
        }
        if (StringUtils.isBlank(publicICBCCrtPath)) {
            return "参数publicICBCCrtPath没有配置，请与管理员联系！";
        }
        //签名证书keyPassword
        if (hm.containsKey("keyPassword")) {
            keyPassword = (String) hm.get("keyPassword");
        }
        if (StringUtils.isBlank(keyPassword)) {
            return "参数keyPassword没有配置，请与管理员联系！";
        }
        if (hm.containsKey("interfaceVersion")) {
            interfaceVersion = (String) hm.get("interfaceVersion");
        }
        // An empty string signals success to getPayHTML.
        return "";
    }

    /**
     * 回调响应后续操作
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jPayRec, String strMs, String signMs) throws Exception {
        // An empty errorMsg means the notification was accepted, including the case where it was
        // already processed. Every rejection path returns a non-empty message.
        String errorMsg = "";
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() > 0) {
                //验证签名证书路径
                if (hm.containsKey("publicICBCCrtPath")) {
                    // Only the verification certificate path is refreshed here. The signing fields
                    // set by checkPaymentParam play no part in this method.
                    publicICBCCrtPath = (String) hm.get("publicICBCCrtPath");
                }

                // orderInfoMap and notifyDataSrc must already be set as request attributes before
                // this method runs. Without either one, the method returns an error message
                // instead of throwing.
                Map<String, String> orderInfoMap = (Map<String, String>) request.getAttribute("orderInfoMap");
                if (orderInfoMap != null) {
                    String notifyDataSrc = (String) request.getAttribute("notifyDataSrc");
                    if (!StringUtils.isBlank(notifyDataSrc)) {
                        //验签操作
                        String signMsg = request.getParameter("signMsg");
                        // Turns spaces back into '+', because URL form decoding changes '+' in
                        // base64 into spaces, and the base64 decode would otherwise give the wrong
                        // signature bytes.
                        signMsg = signMsg.replace(" ", "+");
                        byte[] decSign = ReturnValue.base64dec(signMsg.getBytes());
                        byte[] notifyDataByte = notifyDataSrc.getBytes();
                        byte[] signerCert = getSignerCrt(publicICBCCrtPath);
                        // A return of 0 from verifySign is the only value treated as a valid
                        // signature. Any other code is echoed in the message and stops processing
                        // before the order is touched.
                        int state = ReturnValue.verifySign(notifyDataByte, notifyDataByte.length, signerCert, decSign);
                        if (state != 0) {
                            errorMsg = "验签失败，验证返回码为:" + state + "，请与管理员联系！";
                            return errorMsg;
                        }

                        //返回xml 解析
                        Map<String, String> bankInfoMap = ICBCPayUtil.getBankInfo(notifyDataSrc);
                        String tranStat = bankInfoMap.get("tranStat");
                        // A tranStat of "1" is the only value that books the payment. Any other
                        // value returns a failure that carries the bank's comment field.
                        if (StringUtils.equals("1", tranStat)) {
                            String orderId = jPayRec.getString("orderId");
                            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                            String userId = jBuyInfo.optString("userId");
                            String tranSerialNo = orderInfoMap.get("tranSerialNo");
                            String amt = orderInfoMap.get("amount");
                            //金额以分为单位
                            long LAmount = Long.parseLong(amt);
                            long currTime = System.currentTimeMillis();

                            long currPayTime = currTime;
                            // Uses the bank's notifyDate as the payment time when present and
                            // parsable as yyyyMMddHHmmss. Otherwise the time of processing is
                            // used.
                            String payTime = bankInfoMap.get("notifyDate");
                            if (StringUtils.isNotBlank(payTime)) {
                                currPayTime = DateUtil.getDateTimeFormatByString(payTime, "yyyyMMddHHmmss").getTime();
                            }

                            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                            JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
                            // Repeated notifications for a pay record already in state "1" return
                            // success without adding the amount again. This keeps the order totals
                            // from being counted twice.
                            if (newPayRec != null && StringUtils.equals("1", newPayRec.optString("state"))) {
                                //该支付记录已处理过，不再重复入账
                                return errorMsg;
                            }
                            // The pay record is marked fully paid with the amount the bank
                            // reported, which can differ from the amount that was originally
                            // requested.
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
                            newPayRec.put("tranSerialNo", tranSerialNo);
                            newPayRec.put("state", "1");
                            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                            // Adds a detail entry for the payment under the buyer's userId. It
                            // carries the bank's serial number, the creation time as a string and
                            // the payment time in milliseconds.
                            JSONObject jPayDetails = new JSONObject();
                            jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                            jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                            jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                            OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                            jPayDetails.put("tranSerialNo", tranSerialNo);
                            jPayDetails.put("state", "1");
                            jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));

                            String curTime = String.valueOf(currTime);
                            jPayDetails.put("createTime", curTime);
                            jPayDetails.put("payTime", currPayTime);
                            OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                            // Moves the paid amount from needed to paid on the order. For example,
                            // a need of 10000 with a paid total of 0 and LAmount of 4000 becomes a
                            // need of 6000 and a paid total of 4000.
                            JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                            totalOrderNeedPayPrice -= LAmount;
                            // Overpayment is clamped. A need of 3000 with LAmount of 5000 gives 0,
                            // not -2000, while the paid total still rises by the full 5000.
                            if (totalOrderNeedPayPrice < 0) {
                                totalOrderNeedPayPrice = 0;
                            }
                            totalOrderPayPrice += LAmount;
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                            // The order is saved before the completion check, so a partial payment
                            // is stored even when paySuccess is not called.
                            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                            //未付清且未取消过支付时不做支付完成处理
                            if (totalOrderNeedPayPrice != 0 && !PaymentUtil.checkCancelPay(orderId)) {
                                return errorMsg;
                            }
                            // paySuccess comes from the parent class. A false result is the only
                            // case where the payment is stored but an error message is still
                            // returned.
                            Boolean isOk = paySuccess(request, orderId, userId);
                            if (!isOk) {
                                errorMsg = "修改订单状态失败，请与管理员联系！";
                            }
                        } else {
                            String comment = bankInfoMap.get("comment");
                            errorMsg = "交易失败，原因为:" + comment;
                            return errorMsg;
                        }
                    } else {
                        errorMsg = "获取参数错误（notifyDataSrc），请与管理员联系！";
                        return errorMsg;
                    }
                } else {
                    errorMsg = "获取参数错误（orderInfoMap），请与管理员联系！";
                    return errorMsg;
                }
            } else {
                errorMsg = "支付接口参数没有配置，请与管理员联系";
                return errorMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null pay record or a failed date parse, is reported with
            // this single generic message.
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    /**
     * Checks a refund request step by step: pay record id, order, pay record, bank serial number,
     * a positive amount, the refund document and the stored refund record. Each failure is logged
     * and returned as a getReturnInfo(false, message) result. Real pay records are handed to
     * ICBCpayRealPay first.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
 		String realPayRecId = jRefundRec.optString("realPayRecId");
		// This decision is based on realPayRecId, while the rest of the method works from
		// payRecId.
		if(RealPayRecordUtil.isRealPayRec(realPayRecId)){
			//真实支付记录的退款走隔离分支调用
			ICBCpayRealPay payRealPay = new ICBCpayRealPay();
			return payRealPay.refund(jRefundRec);
		}
        StringBuffer bufferLogs = new StringBuffer();

        JSONObject jResult = new JSONObject();

        try {
            long currTime = System.currentTimeMillis();
            String payRecId = jRefundRec.optString("payRecId");
            bufferLogs.append("【^-^】").append(DateUtil.getLongDate(currTime)).append(" 1-1工商银行退款开始,支付Id为" + payRecId + "\n");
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
            // A refund needs the bank serial number saved by getFromBank. A pay record that was
            // never confirmed is rejected here.
            String tranSerialNo = jPayRec.optString("tranSerialNo");
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n");
                return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
            }

            // optLong gives 0 when money is missing, so an absent amount is rejected by the same
            // check as zero or negative amounts.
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
            // Replaces the record passed in with the stored copy from the refund document. The
            // state check below therefore reads the stored state, not the caller's copy.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            String state = jRefundRec.optString("state");

            // A stored state of "1" returns success with a notice, so a repeated refund call for
            // the same record is not sent again.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
            IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append("【^-^】" + error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Wrapped in its own try so that a logging failure cannot replace the result or
            // exception from the main block.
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
     * Hands the status check to ICBCpayQueryTask's queue instead of querying at once, so success
     * here means only that the task was queued. The query credentials come from the queryPostUrl,
     * queryKeyStorePath and queryKeyPwd entries of the same configuration. Missing entries give
     * null values, which org.json's put leaves out of the task JSON.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            String queryPostUrl = (String) hm.get("queryPostUrl");
            String keyStorePath = (String) hm.get("queryKeyStorePath");
            String keyPwd = (String) hm.get("queryKeyPwd");
            String shopCode = (String) hm.get("merId");
            String shopAccount = (String) hm.get("merAcct");
            JSONObject jParam = new JSONObject();
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("payRecId"));
            jParam.put("postUrl", queryPostUrl);
            jParam.put("keyStorePath", keyStorePath);
            jParam.put("keyPwd", keyPwd);
            jParam.put("shopCode", shopCode);
            jParam.put("shopAccount", shopAccount);
            // out_trade_no repeats payRecId, because the request sent in getPayHTML uses payRecId
            // as its orderid.
            jParam.put("out_trade_no", jPayRec.optString("payRecId"));
            ICBCpayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "查询出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * Reads the private key file into a byte array sized by available(), to pass to
     * ReturnValue.sign together with the password.
     */
    private byte[] getSignerKey(String signerKeyPath) throws Exception {
        FileInputStream inputStream = new FileInputStream(signerKeyPath);
        byte[] signerKey = new byte[inputStream.available()];
        inputStream.read(signerKey);
        inputStream.close();
        return signerKey;
    }

    /**
     * Used both for the merchant certificate sent as merCert and for the bank certificate that
     * verifies notification signatures in getFromBank.
     */
    private byte[] getSignerCrt(String signerCrtPath) throws Exception {
        FileInputStream inputStream = new FileInputStream(signerCrtPath);
        byte[] signerCrt = new byte[inputStream.available()];
        inputStream.read(signerCrt);
        inputStream.close();
        return signerCrt;
    }
}
