/*
 * Builds a signed payment request for a bank gateway and applies the bank's payment notifications
 * to stored orders; the refund path only checks records. getPayHTML first calls checkPaymentParam,
 * which copies the merchant's configured parameters into instance fields. The XML order message
 * then reads those fields and is signed with a certificate, private key and password loaded from
 * files, and the result is wrapped in an HTML form posted to the gateway. getFromBank reads the
 * parsed notification map from the request, marks the pay record paid, adjusts the order totals
 * and calls paySuccess once nothing is left to pay. Pay records recognised as real-pay records go
 * to EciticPayRealPay in both getPayHTML and refund.
 */
package net.taltevan.isone.modules.payment.applyimpl;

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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.ECCryptoLocalProcessor;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.EciticPayUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request values live in instance fields rather than locals, so every value in the XML message
 * depends on checkPaymentParam having run first on the same instance. The fields keep their values
 * between calls.
 */
public class EciticPay extends AbstractPayInterface {
    /**
     * Form action URL. It is filled from the "paygateway" parameter in checkPaymentParam.
     */
    private String paygateway;

    //发送订单信息
    private String B2CCERTNO;
    /**
     * Fields with initial values act as defaults. Those not overwritten by configuration, such as
     * ORDERMODE and CURRID, are sent exactly as written here.
     */
    private String ORDERMODE = "01";
    private String ORDERDATE;
    private String ORDERTIME;
    private String ORDERNO;
    private String CURRID = "01";        //币种为固定值
    private String ORDERAMT;
    private String MEMO = "订单支付";
    private String NOTIFYMODE = "01";    //通知方式固定值
    private String NOTIFYURL;
    /**
     * Default risk level. It is replaced only when the merchant configuration contains
     * "riskLevel".
     */
    private String RISKLEVEL = "00";
    private String SUPPTCARDTYPE;
    private String TTL;
    private String MEMBERID;
    private String NOTIFYSCOPE;
    /**
     * "N" unless the configuration sets "issafeinf". Only the value "Y" makes checkPaymentParam
     * require a referer and fill MEMBERID.
     */
    private String ISSAFEINF = "N";
    private String REFERER;

    /**
     * Paths to the files holding the signing certificate, private key and key password. The file
     * contents are read on every getPayHTML call.
     */
    private String signerCrtPath;
    private String signerKeyPath;
    private String keyPasswordPath;

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Real-pay records are delegated completely, so none of the configuration checks below
        // apply to them.
        if (RealPayRecordUtil.isRealPayRec(payRec)) {
            EciticPayRealPay p = new EciticPayRealPay();
            return p.getPayHTML(payRec);
        }
        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer("【^-^】中信银行支付提交表单开始:\n");
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
            String paymentId = payRec.optString("paymentId");
            // A non-blank result is an error text for the user. It is returned as the page content
            // in place of a form, and the finally block still logs it.
            msg = checkPaymentParam(paymentId, jOrder);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }
            // The pay record id, not the order id, is the order number sent to the bank. This lets
            // a notification be matched back to a single pay record.
            ORDERNO = payRec.optString("payRecId");
            long orderCreateTime = jOrder.optLong("createTime");
            // Date and time both come from the order's creation time, not from the moment of
            // payment, so retrying payment on the same order sends the same timestamp.
            ORDERDATE = DateUtil.getStringDate(orderCreateTime,"yyyy-MM-dd");
            ORDERTIME = DateUtil.getStringDate(orderCreateTime,"HH:mm:ss");
            ORDERAMT = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));
            StringBuffer orderMessage = new StringBuffer();
            orderMessage.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
            orderMessage.append("<stream>");
            orderMessage.append("<B2CCERTNO>"+B2CCERTNO+"</B2CCERTNO>");
            orderMessage.append("<ORDERMODE>"+ORDERMODE+"</ORDERMODE>");
            orderMessage.append("<ORDERDATE>"+ORDERDATE+"</ORDERDATE>");
            orderMessage.append("<ORDERTIME>"+ORDERTIME+"</ORDERTIME>");
            orderMessage.append("<ORDERNO>"+ORDERNO+"</ORDERNO>");
            orderMessage.append("<CURRID>"+CURRID+"</CURRID>");
            orderMessage.append("<ORDERAMT>"+ORDERAMT+"</ORDERAMT>");
            orderMessage.append("<MEMO>"+MEMO+"</MEMO>");
            orderMessage.append("<NOTIFYMODE>"+NOTIFYMODE+"</NOTIFYMODE>");
            orderMessage.append("<NOTIFYURL>"+NOTIFYURL+"</NOTIFYURL>");
            orderMessage.append("<RISKLEVEL>"+RISKLEVEL+"</RISKLEVEL>");
            orderMessage.append("<SUPPTCARDTYPE>"+SUPPTCARDTYPE+"</SUPPTCARDTYPE>");
            // A blank TTL becomes an empty element instead of the text "null" that string
            // concatenation would produce.
            orderMessage.append("<TTL>"+(StringUtils.isNotBlank(TTL)?TTL:"")+"</TTL>");
            // MEMBERID is XML-escaped because it is the buyer name taken from the order. The
            // configured values are inserted without escaping.
            orderMessage.append("<MEMBERID>"+(StringUtils.isNotBlank(MEMBERID)?StringEscapeUtils.escapeXml(MEMBERID):"")+"</MEMBERID>");
            orderMessage.append("<NOTIFYSCOPE>"+NOTIFYSCOPE+"</NOTIFYSCOPE>");
            orderMessage.append("<ISSAFEINF>"+ISSAFEINF+"</ISSAFEINF>");
            orderMessage.append("<REFERER>"+(StringUtils.isNotBlank(REFERER)?REFERER:"")+"</REFERER>");
            orderMessage.append("</stream>");
            // trim() removes trailing newlines or spaces left in the files before they are passed
            // to the signer.
            String signerCrt = EciticPayUtil.getFileContent(signerCrtPath).trim();
            String signerKey = EciticPayUtil.getFileContent(signerKeyPath).trim();
            String keyPassword = EciticPayUtil.getFileContent(keyPasswordPath).trim();
            bufferLogs.append("【^-^】数据明文为:"+orderMessage.toString()+"\n");
            ECCryptoLocalProcessor processor = new ECCryptoLocalProcessor();
            processor.setSignerCertificate(signerCrt);	//设置商户证书
            processor.setSignerPrivateKey(signerKey);	//设置商户私钥
            processor.setSignerPwd(keyPassword);		//设置商户私钥保护密码
            byte[] signedMessage = processor.sign(orderMessage.toString());
            // The signed bytes become the form value via the platform default charset.
            String signMsg = new String(signedMessage);
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \""+ paygateway + "\">");
            html.append("<input type = \"hidden\" name = \"SIGNREQMSG\" value = \""+signMsg+"\">");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");
            bufferLogs.append("【^-^】"+html.toString()+"\n");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:"+e.getMessage()+"请与管理员联系" ;
            bufferLogs.append("【^-^】"+msg+"\n");
            return msg;
        } finally {
            // The finally block writes the request log on every path, including the early return
            // after a failed parameter check.
            IsoneModulesEngine.logService.log(null,"u_sys","LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * Returns "" when all required parameters are present. Otherwise it returns the message for
     * the first missing one, and fields assigned before that point keep their new values.
     */
    private String checkPaymentParam(String paymentId,JSONObject jOrder) throws Exception {
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // An empty parameter map means the payment method has no configuration at all, and this is
        // reported before any single key is checked.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        } else {
            //支付网关地址，必输
            if (hm.containsKey("paygateway")) {
                paygateway = (String) hm.get("paygateway");
            } else {
                return "参数paygateway没有配置，请与管理员联系！";
            }
            //商家证书号，必输
            if (hm.containsKey("b2cCertNo")) {
                B2CCERTNO = (String) hm.get("b2cCertNo");
            } else {
                return "参数b2cCertNo没有配置，请与管理员联系！";
            }

            //通知URL，必输
            if (hm.containsKey("notifyUrl")) {
                NOTIFYURL = (String) hm.get("notifyUrl");
                // The configured notify URL goes through PaymentUtil.getHttpUrl with "/payment". A
                // blank result is rejected even though the key itself was present.
                NOTIFYURL = PaymentUtil.getHttpUrl(NOTIFYURL,"/payment") ;
                if(StringUtils.isBlank(NOTIFYURL)){
                    return "参数notifyUrl配置不正确，请与管理员联系！";
                }
            } else {
                return "参数notifyUrl没有配置，请与管理员联系！";
            }

            //风险级别，可空
            if (hm.containsKey("riskLevel")) {
                RISKLEVEL = (String) hm.get("riskLevel");
            }
            //订单支持的卡种，必输
            if (hm.containsKey("supptCardType")) {
                SUPPTCARDTYPE = (String) hm.get("supptCardType");
            } else {
                return "参数supptCardType没有配置，请与管理员联系！";
            }

            //通知的业务信息范围，必输
            if (hm.containsKey("notifyScope")) {
                NOTIFYSCOPE = (String) hm.get("notifyScope");
            } else {
                return "参数notifyScope没有配置，请与管理员联系！";
            }

            //是否启用风险信息记录功能:Y启用，可空
            if (hm.containsKey("issafeinf")) {
                ISSAFEINF = (String) hm.get("issafeinf");
            }
            // The test uses the current field value, so with no "issafeinf" key it falls back to
            // the "N" default and neither MEMBERID nor REFERER is needed.
            if ("Y".equals(ISSAFEINF)) {
                //会员ID
                MEMBERID = OrderUtil.getBuyerName(jOrder);
                //ISSAFEINF启用时必须配置referer
                if (hm.containsKey("referer")) {
                    REFERER = (String) hm.get("referer");
                } else {
                    return "参数referer没有配置，请与管理员联系！";
                }

            }
            //签名证书文件路径
            if (hm.containsKey("signerCrtPath")) {
                signerCrtPath = (String) hm.get("signerCrtPath");
            }
            // For the three path parameters the blank test runs after the optional assignment. If
            // a key is absent, the value left by an earlier call on this instance is what gets
            // checked.
            if (StringUtils.isBlank(signerCrtPath)) {
                return "参数signerCrtPath没有配置，请与管理员联系！";
            }
            //签名私钥文件路径
            if (hm.containsKey("signerKeyPath")) {
                signerKeyPath = (String) hm.get("signerKeyPath");
            }
            if (StringUtils.isBlank(signerKeyPath)) {
                return "参数signerKeyPath没有配置，请与管理员联系！";
            }
            //私钥保护密码文件路径
            if (hm.containsKey("keyPasswordPath")) {
                keyPasswordPath = (String) hm.get("keyPasswordPath");
            }
            if (StringUtils.isBlank(keyPasswordPath)) {
                return "参数keyPasswordPath没有配置，请与管理员联系！";
            }
        }
        return "";
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
             Map<String,String> msgMap = (Map<String,String>)request.getAttribute("notifyMsgMap");
             if(msgMap != null){
                 String orderId = payRec.getString("orderId"); //订单id
                 JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                 JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                 String userId = jBuyInfo.optString("userId");
                 String tranSerialNo = msgMap.get("PAYNO"); //交易流水号
                 String amt = msgMap.get("PAYAMT");
                 // PAYAMT arrives as a money string and is converted to the long unit the order
                 // price fields use.
                 long LAmount = PriceUtil.multiply100(amt);
                 JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                 // This record is looked up inside the freshly loaded order, so the changes below
                 // modify the order object that updateOrder later saves. If the id is missing,
                 // newPayRec is null, the following call throws, and the generic failure message
                 // is returned.
                 JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                 OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                 // The paid amount is recorded as whatever the bank reported, and the outstanding
                 // amount on this record is set to zero regardless of how the two compare.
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
                 // A payment detail entry with the same amount, serial number and timestamps is
                 // attached under the buyer's userId.
                 OrderUtil.setPayDetails(newPayRec,jPayDetails,userId);
                 JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                 long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                 long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                 // Example: with 5000 still owed and a notification for 6000, the owed total goes
                 // to -1000 and is clamped to 0, while the paid total rises by the full 6000.
                 totalOrderNeedPayPrice -= LAmount;
                 if (totalOrderNeedPayPrice < 0) {
                     totalOrderNeedPayPrice = 0;
                 }
                 totalOrderPayPrice += LAmount;
                 OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                 OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                 // The order is saved before paySuccess runs, so the success handling works on
                 // totals that are already updated.
                 IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                 // paySuccess also runs when PaymentUtil.checkCancelPay holds for the order, even
                 // if an amount is still owed. A false result is reported as an error, but the
                 // saved totals stay.
                 if (totalOrderNeedPayPrice == 0L || PaymentUtil.checkCancelPay(orderId)) {      //总应支付的钱为0时，即订单支付成功操作
                     Boolean isOk = paySuccess(request, orderId, userId);
                     if (!isOk) {
                         errorMsg = "修改订单状态失败，请与管理员联系！";
                     }
                 }
             }else{
                 errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
             }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    /*
     * 退款接口
     * 校验退款记录及对应的订单支付信息，不向银行发送退款请求
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Real-pay records are recognised here from the realPayRecId string, whereas getPayHTML
        // passes the whole pay record.
        String realPayRecId = jRefundRec.optString("realPayRecId");
        if(RealPayRecordUtil.isRealPayRec(realPayRecId)){
            EciticPayRealPay payRealPay = new EciticPayRealPay();
            return payRealPay.refund(jRefundRec);
        }
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            long currTime = System.currentTimeMillis();
            String payRecId = jRefundRec.optString("payRecId");  // 退款支付记录Id
            bufferLogs.append("【^-^】"+ DateUtil.getLongDate(currTime));
            bufferLogs.append("中信银行退款开始,支付Id为"+payRecId+"\n");
            // Each check from here on returns a failure result built by QueryHelper.getReturnInfo.
            // The finally block still appends the end marker and writes the refund log.
            if (StringUtils.isBlank(payRecId)) {
                bufferLogs.append("【^-^】退款信息参数payRecId不存在\n" );
                return QueryHelper.getReturnInfo(false,"退款信息缺少参数 payRecId ，请与管理员联系！");
            }
            //------------------ 查询订单支付记录 ------------------ //
            String orgOrderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);  //订单内部Id
            if (StringUtils.isBlank(orgOrderId)) {
                bufferLogs.append("【^-^】订单内部Id orderId不存在\n" );
                return QueryHelper.getReturnInfo(false,"找不到payRecId:" + payRecId + "对应的订单，请与管理员联系！");
            }
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orgOrderId);
            if (jOrder == null) {
                bufferLogs.append("【^-^】订单不存在\n" );
                return QueryHelper.getReturnInfo(false,"找不到订单ID是:" + orgOrderId + "对应的订单，请与管理员联系！");
            }

            JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(jOrder, payRecId);
            if (jPayRec == null) {
                bufferLogs.append("【^-^】订单PayRec不存在\n" );
                return QueryHelper.getReturnInfo(false, "找不到payRecId:" + payRecId + "的支付信息，请与管理员联系！");
            }
            String tranSerialNo = jPayRec.optString("tranSerialNo");
            // A pay record without a bank serial number was never confirmed by getFromBank, so it
            // is rejected as not refundable.
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n" );
                return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
            }

            //------------------ 验证 ----------------------------- //
            long refundMoney = jRefundRec.optLong("money");  //退款金额
            // money must be positive; zero, negative and absent values (optLong gives 0) all fail
            // here.
            if (refundMoney <= 0) {   //退款金额判断
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n" );
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }
            String refundRecId = jRefundRec.optString("id");  //退款记录Id
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);  //退款单Id
            bufferLogs.append("【^-^】退款记录refundRecId为"+refundRecId+"\n");
            bufferLogs.append("【^-^】退款单refundDocId为"+refundDocId+"\n");
            bufferLogs.append("【^-^】退款订单号为"+ OrderUtil.getOrderAliasCode(jOrder)+"\n");
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n" );
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec is replaced by the copy stored in the refund document, so the state
            // tested next comes from saved data and not from the caller's object.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n" );
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State "1" means the refund already succeeded. It is reported as success so repeated
            // calls stay harmless.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n" );
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
            IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Once every check passes, the result is success with no request sent to the bank.
            jResult.put("success",true);
            jResult.put("msg", "退款成功");
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append("【^-^】" + error + "\n");
            e.printStackTrace();
            // Exceptions become a failure result instead of propagating, though the method still
            // declares throws Exception.
            return QueryHelper.getReturnInfo(false,error);
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                // Logging has its own try/catch so that a logging failure cannot replace the
                // result already chosen.
                IsoneModulesEngine.logService.log(null,"u_sys","LogAction_payments_refundLog", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       return jResult;
    }

	/**
	 * Returns null for every pay record, without contacting the bank.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		return null;
	}

}
