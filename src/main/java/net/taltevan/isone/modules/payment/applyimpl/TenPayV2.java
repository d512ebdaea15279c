/*
 * Runs the Tenpay v2 payment channel: it builds the payment form, checks payment notifications,
 * sends refunds and queues background query, refund-query and statement-download tasks. getPayHTML
 * and refund hand pay records that RealPayRecordUtil flags to TenPayV2RealPay; all other records
 * are handled here. Each entry point reloads the merchant parameters for its payment id through
 * merchantPaymentService and writes some of them into the instance fields, so those fields keep
 * whatever the last call stored. getFromBank also sends service_version and sign_key_index from
 * those fields, without loading them itself. getPayHTML ends by calling query, so building a form
 * also queues a status check, and getFromBank credits the order through updateOrderHandler only
 * after a second, server-side check of the notification.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.ResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.TenpayUtil;
import net.taltevan.isone.modules.payment.tradequerytask.TenPayV2AccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.TenPayV2QueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.TenPayV2RefundQueryTask;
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
 * Gateway settings are held as mutable fields: the four initialised ones are defaults that
 * getPayHTML replaces when the configuration has the matching key, and query and refund overwrite
 * partner, key, input_charset and sign_type on every call.
 */
public class TenPayV2 extends AbstractPayInterface {
    private String sign_type = "MD5";
    private String service_version = "1.0";
    private String input_charset = "GBK";
    private String sign_key_index = "1";
    // 网关的请求地址(必填)
    private String paygateway;
    // 接口密钥(必填)
    private String key = "";
    // 银行类型
    private String bank_type;
    // 结果返回页面(必填)
    private String return_url;
    /**
     * Asynchronous notification address; like return_url it is passed through
     * PaymentUtil.getHttpUrl with "/payment" before use, and a blank result stops getPayHTML with
     * an error message.
     */
    private String notify_url;
    // 商户号(必填)
    private String partner;

    /**
     * Returns either the HTML of a form whose action is the gateway request URL or a plain error
     * message, both as a String, so callers cannot tell them apart by type. Missing required
     * parameters (paygateway, partner, key) and any exception end the method early with a message
     * instead of the form.
     */
    @Override
    public String getPayHTML(JSONObject jPayRec) throws Exception {
        // The check here takes the whole pay record object, while refund checks the realPayRecId
        // string; a matching record never reaches the code below.
        if (RealPayRecordUtil.isRealPayRec(jPayRec)) {
            TenPayV2RealPay pay = new TenPayV2RealPay();
            return pay.getPayHTML(jPayRec);
        }
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            // 订单内部编号
            String orderId = jPayRec.optString("orderId");
            //支付通道id
            String paymentId = jPayRec.optString("paymentId");
            //获取订单信息
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            //获取支付接口参数
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty parameter map means the payment channel has no configuration at all, so
            // every later lookup would fail; the method stops with a message.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if (!hm.containsKey("paygateway")) {
                msg = "参数paygateway没有配置，请与管理员联系！";
                return msg;
            } else {
                paygateway = (String) hm.get("paygateway");
            }
            if (!hm.containsKey("partner")) {
                msg = "参数partner没有配置，请与管理员联系！";
                return msg;
            }
            partner = (String) hm.get("partner");
            if (!hm.containsKey("key")) {
                msg = "参数key没有配置，请与管理员联系！";
                return msg;
            }
            key = (String) hm.get("key");
            if (hm.containsKey("return_url")) {
                return_url = (String) hm.get("return_url");
            }
            // When the configuration has no return_url, the field keeps its earlier value (null on
            // a new instance, or the value from an earlier call on this instance) and that is what
            // gets resolved here.
            return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
            if (StringUtils.isBlank(return_url)) {
                msg = "参数return_url配置不正确，请与管理员联系！";
                return msg;
            }
            if (hm.containsKey("notify_url")) {
                notify_url = (String) hm.get("notify_url");
            }
            notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
            if (StringUtils.isBlank(notify_url)) {
                msg = "参数notify_url配置不正确，请与管理员联系！";
                return msg;
            }
            // These optional keys replace the field defaults only when present; otherwise the
            // initialiser value, or one left by an earlier call on the same instance, is sent.
            if (hm.containsKey("sign_type")) {
                sign_type = (String) hm.get("sign_type");
            }
            if (hm.containsKey("input_charset")) {
                input_charset = (String) hm.get("input_charset");
            }
            if (hm.containsKey("bank_type")) {
                bank_type = (String) hm.get("bank_type");
            }
            if (hm.containsKey("service_version")) {
                service_version = (String) hm.get("service_version");
            }
            if (hm.containsKey("sign_key_index")) {
                sign_key_index = (String) hm.get("sign_key_index");
            }
            String attach = "";                          // 商家数据包，附加数据，原样返回
            String buyer_id = "";                        // 买方财付通帐号
            String out_trade_no = "";                    // 商户系统内部的订单号
            String total_fee = "";                       // 商品总金额，以分为单位
            String fee_type = "1";                       // 币种，1为人民币
            String time_start = "";                      // 交易起始时间，格式为yyyymmddhhmmss
            String time_expire = "";                     // 交易结束时间，格式为yyyymmddhhmmss
            String spbill_create_ip = "";                // 用户的客户端ip地址
            String transport_fee = "";                   // 物流费用
            String product_fee = "";                     // 商品费用
            String goods_tag = "";                       // 商品标记
            // The pay record id becomes out_trade_no, the merchant order number on the gateway
            // side; query sends the same value so the queued lookup finds this payment.
            out_trade_no = jPayRec.optString("payRecId");
            spbill_create_ip = jPayRec.optString("ip");
            // 商品名称，由订单中各商品名称拼接而成
            StringBuffer productNameBuffer = new StringBuffer();
            // Item names are joined with a full-width bar, so items A and B give body "A｜B".
            JSONArray productItems = OrderUtil.getItems(jOrder);
            String itemName = "";
            int length = productItems.length();
            for (int i = 0; i < length; i++) {
                itemName = OrderItemUtil.getItemName(productItems.optJSONObject(i));
                productNameBuffer.append(itemName).append("｜");
            }
            // Drops the trailing separator. With no items the buffer is empty, deleteCharAt(-1)
            // throws, and the catch below returns its message instead of a form.
            productNameBuffer.deleteCharAt(productNameBuffer.length() - 1);
            String body = productNameBuffer.toString();
            // Amount still due on this pay record, in fen like total_fee; optLong gives 0 when the
            // key is absent.
            long payMoneyAmount = jPayRec.optLong("needPayMoneyAmount");
            total_fee = String.valueOf(payMoneyAmount);
            time_start = TenpayUtil.getCurrTime();
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long totalDeliveryPrice = Math.min(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice), payMoneyAmount);
            // The product fee is what remains after delivery is taken out of the amount due. For
            // example, 10500 due with 500 delivery gives product_fee 10000 and transport_fee 500.
            // A partial payment smaller than the delivery price pays delivery only, product_fee 0.
            long product_price = payMoneyAmount - totalDeliveryPrice;
            product_fee = String.valueOf(product_price);
            transport_fee = String.valueOf(totalDeliveryPrice);
            // The handler collects gateway, key, charset and every parameter below; getRequestURL
            // then turns them into the URL used as the form action.
            RequestHandler reqHandler = new RequestHandler(null, null);
            reqHandler.init();
            //设置编码集
            reqHandler.setInput_charset(input_charset);
            //设置密钥
            reqHandler.setKey(key);
            //设置支付网关
            reqHandler.setGateUrl(paygateway);
            //商家号
            reqHandler.setParameter("partner", partner);
            reqHandler.setParameter("out_trade_no", out_trade_no);
            reqHandler.setParameter("total_fee", total_fee);
            reqHandler.setParameter("return_url", return_url);
            reqHandler.setParameter("notify_url", notify_url);
            reqHandler.setParameter("body", body);
            // bank_type is only set from configuration, so it may be null here when the key was
            // never configured.
            reqHandler.setParameter("bank_type", bank_type);
            reqHandler.setParameter("spbill_create_ip", spbill_create_ip);
            reqHandler.setParameter("fee_type", fee_type);
            //加密方式
            reqHandler.setParameter("sign_type", sign_type);
            //接口版本
            reqHandler.setParameter("service_version", service_version);
            //编码集
            reqHandler.setParameter("input_charset", input_charset);
            //签名密钥类型
            reqHandler.setParameter("sign_key_index", sign_key_index);
            //附加数据
            reqHandler.setParameter("attach", attach);
            reqHandler.setParameter("product_fee", product_fee);
            reqHandler.setParameter("transport_fee", transport_fee);
            reqHandler.setParameter("time_start", time_start);
            reqHandler.setParameter("time_expire", time_expire);
            reqHandler.setParameter("buyer_id", buyer_id);
            reqHandler.setParameter("goods_tag", goods_tag);
            String requestUrl = reqHandler.getRequestURL();
            // The form posts to the top-level window and shows only a submit button; the caller
            // decides how the page presents or submits it.
            html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + requestUrl + "'>");
            html = html.append("<input type='submit'  value='' style='cursor:pointer;'>");
            html.append("</form>");
            // Queues a background status query for this pay record; query catches its own
            // exceptions and reports through its return value, which is ignored here.
            this.query(jPayRec);
        } catch (Exception e) {
            // Any exception, including ones from the order lookup or the item loop, becomes an
            // error message carrying the exception text.
            msg = "支付接口参数有误，请与管理员联系" + e.getMessage();
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    /**
     * Handles a payment notification whose ResponseHandler was stored on the request under
     * "responseHandler" before this call. It returns an empty string when the order was credited
     * and a message in every other case. The order is credited only after the notification's
     * signature passes, a second request to the notify-id check gateway succeeds, and that reply
     * passes its own signature check with retcode 0, trade_state 0 and trade_mode 1.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            ResponseHandler resHandler = (ResponseHandler) request.getAttribute("responseHandler");
            if (resHandler != null) {
                //支付通道
                String paymentId = payRec.optString("paymentId");
                //获取支付接口参数
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
                //密钥
                String key = "";
                if (hm.containsKey("key")) {
                    key = (String) hm.get("key");
                }
                //编码
                String input_charset = "";
                if (hm.containsKey("input_charset")) {
                    input_charset = (String) hm.get("input_charset");
                }
                // Default notify-id check gateway, replaced by queryNotifyId_url when configured.
                String queryNotifyIdUrl = "https://gw.tenpay.com/gateway/verifynotifyid.xml";
                if (hm.containsKey("queryNotifyId_url")) {
                    queryNotifyIdUrl = (String) hm.get("queryNotifyId_url");
                }
                if (hm.containsKey("partner")) {
                    partner = (String) hm.get("partner");
                }
                if (hm.containsKey("sign_type")) {
                    sign_type = (String) hm.get("sign_type");
                }
                if (hm.containsKey("partner")) {
                    partner = (String) hm.get("partner");
                }
                resHandler.setKey(key);
                resHandler.setInput_charset(input_charset);

                // A notification that fails this check is never credited; the notify_id it carries
                // is only trusted after the server-side confirmation below.
                if (resHandler.isTenpaySign()) {
                    String notify_id = resHandler.getParameter("notify_id");
                    // The confirmation request carries partner, notify_id and signing settings;
                    // service_version and sign_key_index come from the fields, so they are the
                    // defaults unless getPayHTML on this instance loaded other values.
                    RequestHandler queryReq = new RequestHandler(null, null);
                    TenpayHttpClient httpClient = new TenpayHttpClient();
                    ClientResponseHandler queryRes = new ClientResponseHandler();
                    //通信对象
                    queryReq.init();
                    //设置密钥
                    queryReq.setKey(key);
                    //设置通知id验证网关
                    queryReq.setGateUrl(queryNotifyIdUrl);
                    //商家号
                    queryReq.setParameter("partner", partner);
                    queryReq.setParameter("notify_id", notify_id);
                    //加密方式
                    queryReq.setParameter("sign_type", sign_type);
                    //接口版本
                    queryReq.setParameter("service_version", service_version);
                    //编码集
                    queryReq.setParameter("input_charset", input_charset);
                    //签名密钥类型
                    queryReq.setParameter("sign_key_index", sign_key_index);
                    queryReq.setInput_charset(input_charset);
                    httpClient.setTimeOut(5);
                    httpClient.setCharset(input_charset);
                    httpClient.setReqContent(queryReq.getRequestURL());
                    // call() returning false means the HTTP exchange itself failed; the message
                    // then reports the response code and error text from the client.
                    if (httpClient.call()) {
                        queryRes.setContent(httpClient.getResContent());
                        queryRes.setKey(key);
                        queryRes.setCharset(input_charset);
                        String retcode = queryRes.getParameter("retcode");
                        String trade_state = queryRes.getParameter("trade_state");
                        String trade_mode = queryRes.getParameter("trade_mode");
                        // All four conditions must hold: a valid reply signature, retcode "0",
                        // trade_state "0" and trade_mode "1"; any other combination is reported
                        // with the retcode only.
                        if (!queryRes.isTenpaySign() || !"0".equals(retcode) || !StringUtils.equals("0", trade_state) || !StringUtils.equals("1", trade_mode)) {
                            errorMsg = "查询验证签名失败或id验证失败,retcode:" + queryRes.getParameter("retcode");
                        } else {
                            String transaction_id = resHandler.getParameter("transaction_id");//财付通交易单号
                            String total_fee = resHandler.getParameter("total_fee");//金额
                            // The credited amount is the total_fee from the notification, not the
                            // amount the pay record expected; "10500" becomes 10500 fen. A missing
                            // total_fee makes BigDecimal throw, and the outer catch turns that
                            // into an error message.
                            BigDecimal bigDecTotalFee = new BigDecimal(total_fee);
                            errorMsg = updateOrderHandler(request, payRec, transaction_id, bigDecTotalFee.longValue());
                        }
                    } else {
                        errorMsg = "后台调用通信失败,原因为:" + httpClient.getResponseCode() + "," + httpClient.getErrInfo();
                    }
                } else {
                    errorMsg = "通知签名验证失败";
                }
                return errorMsg;
            } else {
                errorMsg = "获取对象错误（responseHandler），请与管理员联系！";
                return errorMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系" + e.getMessage();
            return errorMsg;
        }
    }

    /**
     * Loads the channel settings, packs them with the pay record ids into JSON and queues a
     * TenPayV2QueryTask; the returned JSON only says whether queuing worked, not the payment
     * state.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        try {
            //设置支付接口参数
            String paymentId = jPayRec.optString("paymentId");
            // Configuration keys that are missing give null here; org.json's put with a null value
            // removes the key, so the queued JSON then lacks that entry.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            //获取商户号
            partner = (String) hm.get("partner");
            //获取接口的字符集设置
            input_charset = (String) hm.get("input_charset");
            //获取签名加密方式
            sign_type = (String) hm.get("sign_type");
            //财付通查询接口url地址
            query_url = (String) hm.get("query_url");
            //密钥
            key = (String) hm.get("key");
            JSONObject jParam = new JSONObject();
            jParam.put("partnerId", partner);
            jParam.put("charset", input_charset);
            jParam.put("key", key);
            jParam.put("signType", sign_type);
            jParam.put("query_url", query_url);
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("payRecId"));
            // transaction_id is sent empty, so the queued lookup identifies the payment by
            // out_trade_no, the pay record id.
            jParam.put("transaction_id", "");
            jParam.put("out_trade_no", jPayRec.optString("payRecId"));
            TenPayV2QueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * Sends a refund for one refund record. The record must lead to a pay record with a gateway
     * serial number and a stored refund document, and its money must be positive; each failed
     * check returns a failure JSON. A record already in state "1" returns success without
     * contacting the gateway. The gateway's refund_status is then mapped onto the record, statuses
     * 1 and 2 trigger one retry with the same refund number, and the finally block writes the
     * collected log on every path.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        String realPayRecId = jRefundRec.optString("realPayRecId");
        if (RealPayRecordUtil.isRealPayRec(realPayRecId)) {
            TenPayV2RealPay tenPayV2RealPay = new TenPayV2RealPay();
            return tenPayV2RealPay.refund(jRefundRec);
        }
        // Log lines gathered through every step and written once in the finally block, including
        // on early returns.
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            long currTime = System.currentTimeMillis();
            String payRecId = jRefundRec.optString("payRecId");
            bufferLogs.append("【^-^】").append(DateUtil.getLongDate(currTime)).append(" 财付通退款开始,支付Id为" + payRecId + "\n");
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
            String tranSerialNo = jPayRec.optString("tranSerialNo");//交易流水号
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n");
                return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
            }
            // Amount to refund in fen; optLong gives 0 for a missing value, which is rejected
            // below.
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
            // The retry flags are read from the incoming object before jRefundRec is replaced by
            // the stored record from the refund document, which is the one updated and saved
            // below.
            boolean isAgainRefund = jRefundRec.optBoolean("isAgainRefund", false);
            String againRefundNo = jRefundRec.optString("againRefundNo");
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State "1" is treated as already refunded, so a repeated call returns success without
            // a new gateway request.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            //开始退款
            String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            partner = (String) hm.get("partner");
            input_charset = (String) hm.get("input_charset");
            key = (String) hm.get("key");
            // Refund requests use fixed local values that shadow the fields; service_version here
            // is "1.1" whatever the configuration says.
            String service_version = "1.1";
            String sign_key_index = "1";
            String sign_type = "MD5";
            String queryRefund_url = (String) hm.get("queryRefund_url");
            String refund_url = (String) hm.get("refund_url");
            // Default refund gateway, used when refund_url is not configured.
            if (StringUtils.isBlank(refund_url)) {
                refund_url = "https://mch.tenpay.com/refundapi/gateway/refund.xml";
            }
            String op_user_id = (String) hm.get("op_user_id");
            String op_user_passwd = (String) hm.get("op_user_passwd");
            String caFile = (String) hm.get("caFile");
            String certFile = (String) hm.get("certFile");
            String certPwd = (String) hm.get("certPwd");
            String transaction_id = jPayRec.optString("tranSerialNo");
            // out_trade_no stays blank, so the out_trade_no branch below adds nothing; the payment
            // is identified by transaction_id, which the tranSerialNo check above has already
            // required to be non-blank.
            String out_trade_no = "";
            String out_refund_no = "";
            // A retry reuses the refund number from the first attempt; a new refund gets the
            // current time as yyyyMMddHHmmss plus four random digits, 18 digits in all.
            if (isAgainRefund) {
                out_refund_no = againRefundNo;
                bufferLogs.append("【^-^】使用原退款单号重新发起退款,原退款单号为:" + out_refund_no + "\n");
            } else {
                String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
                out_refund_no = currDate + RandomStringUtils.randomNumeric(4);
            }
            // total_fee sent to the gateway is the sum of pay records with interface payi_127, not
            // the order total.
            long totalPayAmount = getPayAmount(jOrder);
            bufferLogs.append("【^-^】所需参数为:\n")
                    .append("sign_key_index=" + sign_key_index + "\n")
                    .append("service_version=" + service_version + "\n")
                    .append("partner=" + partner + "\n")
                    .append("input_charset=" + input_charset + "\n")
                    .append("sign_type=" + sign_type + "\n")
                    .append("refund_url=" + refund_url + "\n")
                    .append("out_trade_no=" + out_trade_no + "\n")
                    .append("transaction_id=" + transaction_id + "\n")
                    .append("op_user_id=" + op_user_id + "\n")
                    .append("caFile=" + caFile + "\n")
                    .append("certFile=" + certFile + "\n")
                    .append("refund_fee=" + refundMoney + "\n")
                    .append("total_fee=" + totalPayAmount + "\n")
                    .append("out_refund_no=" + out_refund_no + "\n");
            RequestHandler reqHandler = new RequestHandler(null, null);
            TenpayHttpClient httpClient = new TenpayHttpClient();
            ClientResponseHandler resHandler = new ClientResponseHandler();
            reqHandler.init();
            //设置密钥
            reqHandler.setKey(key);
            //设置退款请求的网关
            reqHandler.setGateUrl(refund_url);
            reqHandler.setInput_charset(input_charset);
            //商家号
            reqHandler.setParameter("partner", partner);
            //加密方式
            reqHandler.setParameter("sign_type", sign_type);
            //接口版本
            reqHandler.setParameter("service_version", service_version);
            //编码集
            reqHandler.setParameter("input_charset", input_charset);
            //签名密钥类型
            reqHandler.setParameter("sign_key_index", sign_key_index);
            //我方退款单号
            reqHandler.setParameter("out_refund_no", out_refund_no);
            //订单金额
            reqHandler.setParameter("total_fee", String.valueOf(totalPayAmount));
            //退款金额
            reqHandler.setParameter("refund_fee", String.valueOf(refundMoney));
            if (StringUtils.isNotBlank(out_trade_no)) {
                //我方订单号
                reqHandler.setParameter("out_trade_no", out_trade_no);
            }
            if (StringUtils.isNotBlank(transaction_id)) {
                //财付通单号
                reqHandler.setParameter("transaction_id", transaction_id);
            }
            //操作员
            reqHandler.setParameter("op_user_id", op_user_id);
            //操作密码
            op_user_passwd = MD5Util.MD5Encode(op_user_passwd, "GBK");
            reqHandler.setParameter("op_user_passwd", op_user_passwd);
            reqHandler.setParameter("recv_user_id", "");
            reqHandler.setParameter("reccv_user_name", "");
            httpClient.setTimeOut(5);
            httpClient.setCharset(input_charset);
            // The refund call authenticates with the configured CA file and client certificate; a
            // missing caFile or certFile path makes new File throw, and the catch below returns a
            // failure.
            httpClient.setCaInfo(new File(caFile));
            httpClient.setCertInfo(new File(certFile), certPwd);
            // The signed request URL is sent as the content of a POST.
            httpClient.setMethod("POST");
            String requestUrl = reqHandler.getRequestURL();
            httpClient.setReqContent(requestUrl);
            if (httpClient.call()) {
                String rescontent = httpClient.getResContent();
                resHandler.setContent(rescontent);
                resHandler.setCharset(input_charset);
                resHandler.setKey(key);
                String retCode = resHandler.getParameter("retcode");
                // Both a valid reply signature and retcode "0" are required before refund_status
                // is read.
                if (!resHandler.isTenpaySign() || !StringUtils.equals("0", retCode)) {
                    bufferLogs.append("【^-^】验证签名失败或业务错误,返回状态码为:" + retCode + "\n");
                    return QueryHelper.getReturnInfo(false, "验证签名失败或业务错误,返回状态码为:" + retCode);
                }
                //退款状态码
                String refund_status = resHandler.getParameter("refund_status");
                String refund_id = resHandler.getParameter("refund_id");
                bufferLogs.append("【^-^】退款状态码为:" + refund_status + ",财付通退款单号为:" + refund_id + "\n");
                String msg = "";
                if (StringUtils.equals("4", refund_status) || StringUtils.equals("9", refund_status) || StringUtils.equals("10", refund_status)) {
                    //状态码 4、9、10 视为退款成功
                    String transactionId = resHandler.getParameter("transaction_id");//财付通交易单号
                    String refund_fee = resHandler.getParameter("refund_fee");//金额
                    // Only the success branch replaces money with the refund_fee the gateway
                    // reports; a missing or non-numeric value makes parseLong throw, and the catch
                    // returns a failure.
                    long refundFee = Long.parseLong(refund_fee);
                    jRefundRec.put("state", "1");//退款成功
                    jRefundRec.put("money", refundFee);
                    jRefundRec.put("factRefundPrice", refundFee);
                    jRefundRec.put("serialNo", transactionId);
                    jRefundRec.put("fMoney", PriceUtil.getMoneyValue(refundFee));
                    jRefundRec.put("refundOrderTime", System.currentTimeMillis());
                    msg = "退款成功";
                } else if (StringUtils.equals("8", refund_status) || StringUtils.equals("11", refund_status)) {
                    //状态码 8、11 视为退款处理中
                    jRefundRec.put("state", "2");//退款中
                    msg = "退款处理中";
                } else if (StringUtils.equals("1", refund_status) || StringUtils.equals("2", refund_status)) {
                    //状态码 1、2 需按原退款单号重新发起
                    jRefundRec.put("isAgainRefund", true);
                    jRefundRec.put("againRefundNo", out_refund_no);
                    // The nested call retries with the same out_refund_no and does its own state
                    // update and logging. Its result is returned, so this call skips the document
                    // update below.
                    if (!isAgainRefund) {
                        return this.refund(jRefundRec);
                    }
                    // A retry that again gets status 1 or 2 ends here with a failure: the document
                    // is not updated and no refund-query task is queued.
                    return QueryHelper.getReturnInfo(false, "需要原退款单号重新发起");
                } else {
                    //其余状态码视为退款失败
                    jRefundRec.put("state", "3");//退款失败
                    msg = "退款失败";
                }
                // The updated record is added only when refundInfo is empty; a non-empty array is
                // saved as it came from the document.
                if (jRefundInfo.length() == 0) {
                    jRefundInfo.put(jRefundRec);
                }
                jRefundDoc.put("refundInfo", jRefundInfo);
                // The document's overall refund state is recomputed before it is saved under the
                // system user "u_sys".
                RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
                IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
                // Links the refund number sent to the gateway, with the relTenPayV2 prefix, to
                // this refund record id.
                RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relTenPayV2.name(),out_refund_no, refundRecId);
                String payInterfaceId = OrderPayRecUtil.getPayRecPayInterfaceId(jPayRec);
                JSONObject jParams = new JSONObject();
                jParams.put("payInterfaceId", payInterfaceId);
                jParams.put("sign_key_index", sign_key_index);
                jParams.put("service_version", service_version);
                jParams.put("payRecId", payRecId);
                jParams.put("partnerId", partner);
                jParams.put("charset", input_charset);
                jParams.put("key", key);
                jParams.put("signType", sign_type);
                jParams.put("queryRefund_url", queryRefund_url);
                jParams.put("refundRecId", refundRecId);
                jParams.put("refund_id", refund_id);
                jParams.put("refundDocId", refundDocId);
                // A refund-query task is queued for every status that reaches this point,
                // including the failed state "3", with the gateway's refund_id and the signing
                // settings used here.
                TenPayV2RefundQueryTask.addTaskQueue(jParams.toString());
                // success true means the gateway answered with a valid signature and retcode "0";
                // the refund outcome itself is only in msg.
                jResult.put("success", true);
                jResult.put("msg", msg);
                return jResult;
            } else {
                String errorMsg = "后台调用通信失败,原因为:" + httpClient.getResponseCode() + "," + httpClient.getErrInfo();
                bufferLogs.append("【^-^】" + errorMsg + "\n");
                return QueryHelper.getReturnInfo(false, errorMsg);
            }
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_refundLog", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载对账单
     *
     * @param paymentId
     * @param date
     * @throws Exception
     */
    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {
        // With a blank paymentId or date nothing is queued and no error is raised; the download
        // itself happens in TenPayV2AccountFileDownloadTask.
        if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
            JSONObject jParam = new JSONObject();
            jParam.put("date", date);
            jParam.put("paymentId", paymentId);
            TenPayV2AccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    /**
     * Finds the stored statement record for the interface, date, type and merchant, loads its
     * bytes by fileId through the pigeon object factory and decodes them with the given encoding.
     * It returns null when there is no record, no fileId or no content.
     */
    @Override
    public List<String> getAccountFileContent(String payInterfaceId, String date, String type, String merchantId, String encoding) throws Exception {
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

    /**
     * Credits a confirmed payment: the pay record gets the paid amount, no amount due, the gateway
     * serial number and state "1", plus a pay-details entry. The order totals are adjusted and the
     * order is saved; paySuccess runs when nothing is left to pay or PaymentUtil.checkCancelPay
     * agrees. Returns an empty string unless paySuccess fails.
     */
    private String updateOrderHandler(HttpServletRequest request, JSONObject jPayRec, String transactionId, long totalFee) throws Exception {
        String errorMsg = "";
        //更新订单状态
        String orderId = jPayRec.optString("orderId");
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);

        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
        String userId = jBuyInfo.optString("userId");
        String tranSerialNo = transactionId;//获取财付通系统内部的订单号
        long LAmount = totalFee;//获取本次交易的实际支付金额
        //更新支付记录
        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
        // The pay record is looked up by its id as a key in the pay records object; a missing
        // entry makes the next line throw, and getFromBank's catch turns that into an error
        // message.
        JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
        newPayRec.put("tranSerialNo", tranSerialNo);
        newPayRec.put("state", "1");
        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

        //订单支付流水更新
        JSONObject jPayDetails = new JSONObject();
        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
        jPayDetails.put("tranSerialNo", tranSerialNo);
        jPayDetails.put("state", "1");
        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
        // createTime and payTime share one millisecond timestamp, stored as a string.
        String curTime = String.valueOf(System.currentTimeMillis());
        jPayDetails.put("createTime", curTime);
        jPayDetails.put("payTime", curTime);
        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
        // Totals in fen: due 10000 and paid 0 with a 6000 payment gives due 4000 and paid 6000. A
        // 12000 payment on 10000 due gives due 0 after the clamp below and paid 12000.
        totalOrderNeedPayPrice -= LAmount;
        if (totalOrderNeedPayPrice < 0) {
            totalOrderNeedPayPrice = 0;
        }
        totalOrderPayPrice += LAmount;
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
        // The order is saved before paySuccess, so when paySuccess returns false the payment
        // amounts stay recorded while the error message is returned.
        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
        // paySuccess runs when the order is fully paid, or earlier when PaymentUtil.checkCancelPay
        // returns true for the order.
        if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
            Boolean isOk = paySuccess(request, orderId, userId);
            if (!isOk) {
                errorMsg = "修改订单状态失败，请与管理员联系！";
                return errorMsg;
            }
        }
        return errorMsg;
    }

    // 汇总订单中支付接口payi_127的已支付金额
    private long getPayAmount(JSONObject jOrder) throws Exception {
        // A null order sums to 0. An exception inside the loop is caught, and the sum built up to
        // that point is returned.
        if (jOrder == null) {
            return 0L;
        }
        long payTotalAmount = 0L;
        try {
            JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
            int length = jPayRecs.length();
            // Example: records of payi_127 with 6000, another interface with 3000 and payi_127
            // with 4000 give 10000; records without payMoneyAmount add 0.
            for (int i = 0; i < length; i++) {
                JSONObject jPayRec = jPayRecs.optJSONObject(i);
                if (StringUtils.equals(jPayRec.optString("payInterfaceId"), "payi_127")) {
                    payTotalAmount = payTotalAmount + jPayRec.optLong("payMoneyAmount", 0l);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payTotalAmount;
    }
}
