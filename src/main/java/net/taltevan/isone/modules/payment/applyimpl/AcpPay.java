/*
 * Builds and handles payments for one payment interface through the acp SDK (SDKConfig, SDKUtil)
 * and the AcpUtil helpers. getPayHTML reads the merchant parameters for a payment id and signs a
 * purchase request. It returns an auto-submitting HTML form and queues a status query. getFromBank
 * verifies the incoming notification and passes the result to updateOrderHandler, which credits
 * the pay record and order totals. refund sends a signed server-to-server request that references
 * the serial number stored at payment, then marks the refund record. Every public method first
 * writes the merchant parameters into the instance fields merId, channelType, frontUrl and
 * backUrl, so later calls on the same instance see the last values written.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.unionpay.acp.sdk.SDKConfig;
import com.unionpay.acp.sdk.SDKUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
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
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.acpsdkutil.AcpUtil;
import net.taltevan.isone.modules.payment.tradequerytask.AcpPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Real-pay records are handed to AcpPayRealPay by getPayHTML and refund. Every other record
 * follows the flow below.
 */
public class AcpPay extends AbstractPayInterface {
    /**
     * Starts as "07". getPayHTML overwrites it only when the parameters contain channelType. query
     * and refund fall back to "07" when the configured value is blank.
     */
    private String channelType = "07";
    /**
     * getPayHTML and refund overwrite these before use. In getPayHTML, if the parameters lack the
     * key, the value left from an earlier call on this instance (or null) goes through
     * PaymentUtil.getHttpUrl.
     */
    private String frontUrl;
    private String backUrl;
    //商户号
    private String merId;

    /**
     * 获取支付H5界面
     *
     * @param jPayRec
     * @return
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject jPayRec) throws Exception {
        // Real-pay records are decided from the whole JSON here. refund decides from the
        // realPayRecId string alone.
        if (RealPayRecordUtil.isRealPayRec(jPayRec)) {
            AcpPayRealPay pay = new AcpPayRealPay();
            return pay.getPayHTML(jPayRec);
        }
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            String paymentId = jPayRec.optString("paymentId");
            // Every configuration error below is returned as a plain message in place of HTML, so
            // callers receive a String either way.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if (!hm.containsKey("merId")) {
                msg = "参数merId没有配置，请与管理员联系！";
                return msg;
            }
            // merId is required, unlike channelType, frontUrl and backUrl, which keep their
            // current field values when absent.
            merId = (String) hm.get("merId");
            if (hm.containsKey("channelType")) {
                channelType = (String) hm.get("channelType");
            }
            if (hm.containsKey("frontUrl")) {
                frontUrl = (String) hm.get("frontUrl");
            }
            // The configured value is normalised with the "/payment" argument. A blank result is
            // rejected, so a URL must be resolvable before anything is signed.
            frontUrl = PaymentUtil.getHttpUrl(frontUrl, "/payment");
            if (StringUtils.isBlank(frontUrl)) {
                msg = "参数frontUrl配置不正确，请与管理员联系！";
                return msg;
            }
            if (hm.containsKey("backUrl")) {
                backUrl = (String) hm.get("backUrl");
            }
            backUrl = PaymentUtil.getHttpUrl(backUrl, "/payment");
            if (StringUtils.isBlank(backUrl)) {
                msg = "参数backUrl配置不正确，请与管理员联系！";
                return msg;
            }
            // initConfig loads the SDK configuration from these parameters and returns a non-blank
            // message on failure. It must run before signData and SDKConfig.getConfig() below,
            // which read that configuration.
            msg = AcpUtil.initConfig(hm);
            if (StringUtils.isNotBlank(msg)) {
                return msg;
            }
            String payRecId = jPayRec.optString("payRecId");
            // The amount is sent as stored, so needPayMoneyAmount must already be a whole number
            // of fen, for example "1999" and not "19.99".
            String txnAmt = jPayRec.optString("needPayMoneyAmount");
            Map<String, String> data = new HashMap();
			/***银联全渠道系统，产品参数，除了encoding自行选择外其他不需修改***/
            data.put("version", "5.0.0");                //版本号
            data.put("encoding", "UTF-8");                //字符集编码 可以使用UTF-8,GBK两种方式
            data.put("signMethod", "01");                //签名方法
            data.put("txnType", "01");                    //交易类型
            data.put("txnSubType", "01");                //交易子类
            data.put("bizType", "000201");                //业务类型
            data.put("channelType", channelType);        //渠道类型，07-PC，08-手机
			/***商户接入参数***/
            data.put("frontUrl", frontUrl);                //前台通知地址
            data.put("backUrl", backUrl);                //后台通知地址
            data.put("accessType", "0");                  //接入类型
            data.put("merId", merId);                //商户号
			/***要调通交易以下字段必须修改***/
            data.put("orderId", payRecId);            //****商户订单号，8-32位数字字母，不能含“-”或“_”，可以自行定制规则
            // The same timestamp is sent in the request and saved onto jPayRec. The queued query
            // later identifies the transaction by orderId plus this txnTime.
            String txnTime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            data.put("txnTime", txnTime);//****订单发送时间，取系统时间，格式为YYYYMMDDhhmmss，必须取当前时间，否则会报txnTime无效
            data.put("txnAmt", txnAmt);                    //****交易金额，单位分，不要带小数点
            data.put("currencyCode", "156");            //交易币种（境内商户一般是156 人民币）
            // The request sent is the signed map returned here, not data.
            Map<String, String> submitFromData = AcpUtil.signData(data, "UTF-8");//签名

            String requestFrontUrl = SDKConfig.getConfig().getFrontRequestUrl();//获取请求银联的前台地址
            // The form posts the signed fields to the front request URL read from the
            // configuration that initConfig loaded.
            String submitPost = AcpUtil.createHtml(requestFrontUrl, submitFromData);//生成自动跳转的Html表单
            html.append(submitPost);
            //更新支付记录的交易时间
            jPayRec.put("txnTime",txnTime);
            //订单查询
            query(jPayRec);
        } catch (Exception e) {
            // Any exception, including from signing or enqueueing, becomes a message string rather
            // than propagating.
            msg = "支付接口参数有误，请与管理员联系" + e.getMessage();
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    /**
     * 获取支付返回结果集
     *
     * @param request
     * @param jPayRec
     * @param strMs
     * @param signMs
     * @return
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jPayRec, String strMs, String signMs) throws Exception {
        // Uses the paymentId overload of initConfig so that SDKUtil.validate below has its
        // configuration loaded. A non-blank message stops processing.
        String errorMsg = AcpUtil.initConfig(jPayRec.optString("paymentId"));
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        String encoding = "utf-8";
        try {
            Map<String, String> respParam = AcpUtil.getAllRequestParam(request);
            Map<String, String> validData = null;
            // If the request carried no parameters, validData stays null and is passed to validate
            // as it is.
            if (null != respParam && !respParam.isEmpty()) {
                Iterator<Map.Entry<String, String>> it = respParam.entrySet().iterator();
                validData = new HashMap<String, String>(respParam.size());
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    String key = e.getKey();
                    String value = e.getValue();
                    // Form decoding turns '+' in base64 values such as the signature into spaces.
                    // Restoring them lets validate see the values that were signed.
                    value = StringUtils.replace(value, " ", "+");
                    validData.put(key, value);
                }
            }

            // Checks run in this order: signature, response code, order id against payRecId, then
            // merchant id. Only the first failure is reported, and the order is updated only when
            // all four pass.
            if (!SDKUtil.validate(validData, encoding)) {
                errorMsg = "验证签名结果失败";
            } else if (!StringUtils.equals("00", validData.get("respCode")) && !StringUtils.equals("A6", validData.get("respCode"))) {
                errorMsg = "交易未成功，应答码为:" + validData.get("respCode");
            } else if (!StringUtils.equals(jPayRec.optString("payRecId"), validData.get("orderId"))) {
                errorMsg = "通知中的订单号与支付记录不一致";
            } else if (!isConfiguredMerId(jPayRec.optString("paymentId"), validData.get("merId"))) {
                errorMsg = "通知中的商户号与配置不一致";
            } else {
				//获取结果
                String transactionId = validData.get("queryId");
                // txnAmt arrives as a string of fen. longValue drops any fraction, for example
                // "1000" gives 1000 and "10.5" gives 10.
                BigDecimal bigDecAmt = new BigDecimal(validData.get("txnAmt"));
                errorMsg = updateOrderHandler(request, jPayRec, transactionId, bigDecAmt.longValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系" + e.getMessage();
        }
        // A blank return means success. That includes a repeated notification that
        // updateOrderHandler treats as already handled.
        return errorMsg;
    }

    /**
     * 查询支付订单是否已支付成功
     *
     * @param jPayRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Does not query synchronously. It only places a task on the AcpPayQueryTask queue, so a
        // success result means "queued", not "paid".
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Overwrites the shared fields. channelType falls back to "07" when the configuration
            // leaves it blank.
            merId = (String) hm.get("merId");
            channelType = (String) hm.get("channelType");
            channelType = StringUtils.isBlank(channelType) ? "07" : channelType;
            JSONObject jParam = new JSONObject();
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("payRecId"));
            jParam.put("merId", merId);
            jParam.put("channelType", channelType);
            // orderId repeats payRecId because getPayHTML submitted payRecId as the order number.
            // txnTime is whatever getPayHTML stored, or empty if it was never set.
            jParam.put("orderId", jPayRec.optString("payRecId"));
            jParam.put("txnTime", jPayRec.optString("txnTime"));
            AcpPayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "查询出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * 退款
     *
     * @param jRefundRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Routing depends only on the realPayRecId string, unlike getPayHTML, which inspects the
        // whole pay record.
        String realPayRecId = jRefundRec.optString("realPayRecId");
        if (RealPayRecordUtil.isRealPayRec(realPayRecId)) {
            AcpPayRealPay acpPayRealPay = new AcpPayRealPay();
            return acpPayRealPay.refund(jRefundRec);
        }
        // Log lines collect through every branch. The finally block writes them once even when an
        // early return happens.
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            long currTime = System.currentTimeMillis();
            String payRecId = jRefundRec.optString("payRecId");
            bufferLogs.append("【^-^】").append(DateUtil.getLongDate(currTime)).append(" 银联v5退款开始,支付Id为" + payRecId + "\n");
            if (StringUtils.isBlank(payRecId)) {
                bufferLogs.append("【^-^】退款信息参数payRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 payRecId ，请与管理员联系！");
            }
            //获取订单id
            String orgOrderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
            if (StringUtils.isBlank(orgOrderId)) {
                bufferLogs.append("【^-^】订单内部Id orderId不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到payRecId:" + payRecId + "对应的订单，请与管理员联系！");
            }
            //获取订单信息
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orgOrderId);
            if (jOrder == null) {
                bufferLogs.append("【^-^】订单不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到订单ID是:" + orgOrderId + "对应的订单，请与管理员联系！");
            }
            //获取原订单支付信息
            JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(jOrder, payRecId);
            if (jPayRec == null) {
                bufferLogs.append("【^-^】订单PayRec不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到payRecId:" + payRecId + "的支付信息，请与管理员联系！");
            }
            //获取交易流水号
            String tranSerialNo = jPayRec.optString("tranSerialNo");
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n");
                return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
            }
            //退款金额
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }
            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
            //查看退款单中的退款记录对象
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec is replaced by the record held in the stored refund document, so the
            // state check below reads persisted data rather than the caller's copy.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State "1" counts as already refunded. It returns success without a second request,
            // so repeated calls do not refund twice.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            //获取支付方式参数
            String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            merId = (String) hm.get("merId");
            frontUrl = PaymentUtil.getHttpUrl((String) hm.get("frontUrl"), "/payment");
            backUrl = PaymentUtil.getHttpUrl((String) hm.get("backUrl"), "/payment");
            if (StringUtils.isBlank(backUrl)) {
                return QueryHelper.getReturnInfo(false, "参数backUrl配置不正确，请与管理员联系！");
            }
            channelType = (String) hm.get("channelType");
            channelType = StringUtils.isBlank(channelType) ? "07" : channelType;
            String errorMsg = AcpUtil.initConfig(hm);
            if (StringUtils.isNotBlank(errorMsg)) {
                return QueryHelper.getReturnInfo(false, errorMsg);
            }
            Map<String, String> data = new HashMap();
			/***银联全渠道系统，产品参数，除了encoding自行选择外其他不需修改***/
            data.put("version", "5.0.0");                //版本号
            data.put("encoding", "UTF-8");                //字符集编码 可以使用UTF-8,GBK两种方式
            data.put("signMethod", "01");                //签名方法
            data.put("txnType", "04");                    //交易类型
            data.put("txnSubType", "00");                //交易子类
            data.put("bizType", "000201");                //业务类型
            data.put("channelType", channelType);        //渠道类型，07-PC，08-手机
			/***商户接入参数***/
            data.put("frontUrl", frontUrl);                //前台通知地址
            data.put("backUrl", backUrl);                //后台通知地址
            data.put("accessType", "0");                  //接入类型
            data.put("merId", merId);                //商户号
			/***要调通交易以下字段必须修改***/
            data.put("origQryId", tranSerialNo);
            String dateTime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            // The refund number is the 14-digit timestamp followed by 4 random digits, 18
            // characters in all. Two refunds in the same second share a number only if their
            // random digits match.
            String refundNo = dateTime +  RandomStringUtils.randomNumeric(4);
            data.put("orderId", refundNo);            //****商户订单号，8-40位数字字母，需保证不会重复，可以使用当前日期+随机数来自定义，例如56755200920150723134209
            data.put("txnTime", dateTime);//****订单发送时间，格式为YYYYMMDDhhmmss，例子：20150723134209
            data.put("txnAmt", String.valueOf(refundMoney));                    //****交易金额，单位分不要带小数点
            data.put("currencyCode", "156");            //交易币种（境内商户一般是156 人民币）
            String encoding = "utf-8";
            data = AcpUtil.signData(data, encoding);//签名
            // Unlike payment, the refund is submitted directly to the back request URL and the
            // response is read synchronously.
            String url = SDKConfig.getConfig().getBackRequestUrl();
            bufferLogs.append("【^-^】退款请求提交报文为:" + data.toString() +"\n");
            Map<String, String> resultMap = AcpUtil.submitUrl(data, url, encoding);
            bufferLogs.append("【^-^】退款请求返回报文为:" + resultMap.toString() +"\n");
            String respCode = resultMap.get("respCode");
            // respCode must be "00". The "state" entry of the result map must then be "0", and any
            // other value is reported as a signature failure.
            if (!StringUtils.equals("00", respCode)) {
                bufferLogs.append("【^-^】退款请求失败!原因为:" + resultMap.get("respMsg") +"\n");
                return QueryHelper.getReturnInfo(false, "退款请求失败！");
            }
            String signState = resultMap.get("state");
            if (!StringUtils.equals("0", signState)) {
                bufferLogs.append("【^-^】验证签名失败!\n");
                return QueryHelper.getReturnInfo(false, "验证签名失败！");
            }
            // Marks the record refunded, the value the check above looks for. If the document had
            // no refund entries, the record is appended so the update stores it.
            jRefundRec.put("state", "1");
            //退款单中没有退款记录时，加入当前退款记录
            if (jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo", jRefundInfo);
            //修改退款单状态
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            //数据库记录一下refundRecId对应的银联refundNo
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relAcpPay.name(), refundNo, refundRecId);
            // jResult is filled only on this path. Every failure returns its own object from
            // QueryHelper.
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging failures are caught here so they cannot replace the value being returned.
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_refundLog", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * 更新订单状态
     *
     * @param request
     * @param jPayRec
     * @param transactionId
     * @param totalFee
     * @return
     * @throws Exception
     */
    private String updateOrderHandler(HttpServletRequest request, JSONObject jPayRec, String transactionId, long totalFee) throws Exception {
        String errorMsg = "";
        // Reloads the order and finds the pay record by payRecId in it, so changes are made to the
        // stored order and not to the caller's jPayRec.
        String orderId = jPayRec.optString("orderId");
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
        String userId = jBuyInfo.optString("userId");
        String tranSerialNo = transactionId;
        long LAmount = totalFee;
        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
        JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
        // A pay record already in state "1" returns a blank message unchanged. This is what makes
        // a repeated notification harmless.
        if (StringUtils.equals("1", newPayRec.optString("state"))) {
            //该支付记录已处理过
            return errorMsg;
        }
        // The record is marked fully paid with the notified amount, and a pay-detail entry
        // carrying the same amount and serial number is attached under the buyer's user id.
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
        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
        // Order totals move by the paid amount. For example, need 5000 and paid 0 with LAmount
        // 3000 become need 2000 and paid 3000. With LAmount 6000, need becomes 0 rather than
        // -1000.
        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
        totalOrderNeedPayPrice -= LAmount;
        if (totalOrderNeedPayPrice < 0L) {
            totalOrderNeedPayPrice = 0L;
        }
        totalOrderPayPrice += LAmount;
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
        // The updated order is saved before paySuccess, so paySuccess runs against an order that
        // already holds the new totals.
        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
        // paySuccess runs when nothing remains to pay or when PaymentUtil.checkCancelPay returns
        // true for the order. A false result from paySuccess becomes the error message.
        if ((totalOrderNeedPayPrice == 0L) || (PaymentUtil.checkCancelPay(orderId))) {
            Boolean isOk = paySuccess(request, orderId, userId);
            if (!isOk) {
                errorMsg = "修改订单状态失败，请与管理员联系！";
                return errorMsg;
            }
        }
        return errorMsg;
    }

    /**
     * Returns true when no merId is configured or the parameters are null. Otherwise the notified
     * merId must match exactly, so configured "A1" with notified "a1" fails.
     */
    private boolean isConfiguredMerId(String paymentId, String notifiedMerId) throws Exception {
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        String configuredMerId = hm == null ? null : (String) hm.get("merId");
        return StringUtils.isBlank(configuredMerId) || StringUtils.equals(configuredMerId, notifiedMerId);
    }
}
