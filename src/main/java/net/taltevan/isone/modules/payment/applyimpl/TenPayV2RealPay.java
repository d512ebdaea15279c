/*
 * Connects orders to an MD5-signed payment gateway. It builds the browser payment form, verifies
 * asynchronous payment notifications and queues status queries. It also sends refunds as a
 * certificate-authenticated POST and queues or reads reconciliation files. Each method that builds
 * a gateway request reads merchant settings from the parameter map that merchantPaymentService
 * returns for a paymentId, and several settings are copied into instance fields, so a call can
 * leave values behind for later calls on the same instance. getPayHTML ends by calling query,
 * refund may call itself once to resend with the same refund number, and a verified notification
 * ends in updateOrderHandler.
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
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.ResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.TenpayUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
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

public class TenPayV2RealPay extends AbstractPayInterface {

    /**
     * Defaults that stay in place until a parameter map supplies a value. getPayHTML, getFromBank
     * and query replace some of them and never reset them, so a value read for one payment remains
     * for the next call when that payment's map lacks the key.
     */
    private String sign_type = "MD5";
    private String service_version = "1.0";
    private String input_charset = "GBK";
    private String sign_key_index = "1";

    /**
     * Set by getPayHTML from the parameter map; bank_type stays null unless configured or left by
     * an earlier call, and return_url keeps its previous value when the map has no entry.
     */
    private String paygateway;

    private String bank_type;
    private String return_url;

    private String notify_url;

    /**
     * Merchant number, overwritten from the current payment's parameters by getPayHTML,
     * getFromBank (only when present), query and refund.
     */
    private String partner;

    /**
     * Secret handed to the request and response handlers; starts empty and is replaced from the
     * parameter map.
     */
    private String key = "";


    /**
     * Builds a form whose action is the gateway URL with all request parameters, or returns a
     * plain error message when configuration is missing or an exception occurs; both come back
     * through the same String. paygateway, partner and key are mandatory, return_url and
     * notify_url must resolve to non-blank values, and the remaining settings fall back to the
     * field values.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        StringBuffer html = new StringBuffer();

        String msg = "";
        try {
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty map means nothing is configured for this payment, which is reported before
            // any single key is checked.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }

            if (!hm.containsKey("paygateway")) {
                msg = "参数paygateway没有配置，请与管理员联系！";
                return msg;
            }
            paygateway = (String) hm.get("paygateway");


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
            // The configured value goes through getHttpUrl with the /payment path and only a blank
            // result is rejected, so a missing entry is caught here rather than by a containsKey
            // check.
            return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
            if(org.apache.commons.lang.StringUtils.isBlank(return_url)){
                msg = "参数return_url配置不正确，请与管理员联系！";
                return msg;
            }

            if (hm.containsKey("notify_url")) {
                notify_url = (String) hm.get("notify_url");
            }
            notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
            if(org.apache.commons.lang.StringUtils.isBlank(notify_url)){
                msg = "参数notify_url配置不正确，请与管理员联系！";
                return msg;
            }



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

            // Optional gateway fields are sent as empty strings; only the order number, client ip,
            // amount and start time come from the pay record.
            String body = "请查看订单详情";
            String attach = "";
            String buyer_id = "";
            String out_trade_no = "";
            String total_fee = "";
            String fee_type = "1";
            String time_start = "";
            String time_expire = "";
            String spbill_create_ip = "";
            String transport_fee = "";
            String product_fee = "";
            String goods_tag = "";


            out_trade_no = jRealPayRec.optString("outerId");
            spbill_create_ip = jRealPayRec.optString("ip");
            // A record amount of 1999 is sent as the string "1999"; a missing amount becomes "0"
            // because optLong defaults to zero.
            long payMoneyAmount = jRealPayRec.optLong("needPayMoneyAmount");
            total_fee = String.valueOf(payMoneyAmount);
            time_start = TenpayUtil.getCurrTime();

            // Charset, key and gateway are set before any parameter is added; getRequestURL later
            // turns all of them into the form's action URL.
            RequestHandler reqHandler = new RequestHandler(null, null);
            reqHandler.init();
            reqHandler.setInput_charset(input_charset); //字符编码
            reqHandler.setKey(key);
            reqHandler.setGateUrl(paygateway);

            reqHandler.setParameter("partner", partner);             //商户号
            reqHandler.setParameter("out_trade_no", out_trade_no);    //商家订单号
            reqHandler.setParameter("total_fee", total_fee);            //商品金额,以分为单位
            reqHandler.setParameter("return_url", return_url);      //交易完成后跳转的URL
            reqHandler.setParameter("notify_url", notify_url);      //接收财付通通知的URL
            reqHandler.setParameter("body", body);                     //商品描述
            reqHandler.setParameter("bank_type", bank_type);          //银行类型
            reqHandler.setParameter("spbill_create_ip", spbill_create_ip);              //用户的公网ip，不是商户服务器IP
            reqHandler.setParameter("fee_type", fee_type);                              //币种


            // These values come from the fields, so what is sent is either this call's configured
            // value or whatever an earlier call on the instance left there.
            reqHandler.setParameter("sign_type", sign_type);
            reqHandler.setParameter("service_version", service_version);
            reqHandler.setParameter("input_charset", input_charset);
            reqHandler.setParameter("sign_key_index", sign_key_index);


            reqHandler.setParameter("attach", attach);
            reqHandler.setParameter("product_fee", product_fee);//商品费用
            reqHandler.setParameter("transport_fee", transport_fee);
            reqHandler.setParameter("time_start", time_start);
            reqHandler.setParameter("time_expire", time_expire);
            reqHandler.setParameter("buyer_id", buyer_id);
            reqHandler.setParameter("goods_tag", goods_tag);

            // The form has no hidden inputs: every parameter travels in the action URL, and target
            // _top makes the submission replace the whole page, including any enclosing frame.
            String requestUrl = reqHandler.getRequestURL();
            html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + requestUrl + "'>");
            html = html.append("<input type='submit'  value='' style='cursor:pointer;'>");
            html.append("</form>");
            // Enqueues a background status query for this record; query catches its own exceptions
            // and its JSON result is ignored here, so a failed enqueue does not change the
            // returned HTML.
            query(jRealPayRec);
        } catch (Exception e) {
            msg = "支付接口参数有误，请与管理员联系" + e.getMessage();
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }


    /**
     * Handles a payment notification and returns an empty string when the payment was verified and
     * recorded, otherwise an error message. The ResponseHandler must already be stored on the
     * request under responseHandler; strMs and signMs are not used.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            ResponseHandler resHandler = (ResponseHandler) request.getAttribute("responseHandler");
            if (resHandler != null) {
                // The pay record is reloaded from storage by id; the JSON supplies only the id,
                // paymentId and expected amount.
                String realPayRecId = jRealPayRec.getString("id");
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr != null) {
                    String paymentId = jRealPayRec.optString("paymentId");
                    ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
                    // Local key and input_charset shadow the fields, so verification uses this
                    // payment's own values and falls back to empty strings, not to values left by
                    // earlier calls.
                    String key = "";
                    if (hm.containsKey("key")) {
                        key = (String) hm.get("key");
                    }
                    String input_charset = "";
                    if (hm.containsKey("input_charset")) {
                        input_charset = (String) hm.get("input_charset");
                    }
                    // The verification endpoint can be overridden per payment through
                    // queryNotifyId_url.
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
                    // Only a notification whose own signature verifies is followed up; its
                    // notify_id is then confirmed by a second, server-side request instead of
                    // relying on the notification's fields alone.
                    if (resHandler.isTenpaySign()) {
                        //获取后台通知的数据
                        String notify_id = resHandler.getParameter("notify_id");

                        //构造查询请求
                        RequestHandler queryReq = new RequestHandler(null, null);
                        // service_version and sign_key_index are read from the fields, which only
                        // getPayHTML changes, so they hold their defaults or the values from the
                        // last form built on this instance.
                        TenpayHttpClient httpClient = new TenpayHttpClient();
                        ClientResponseHandler queryRes = new ClientResponseHandler();

                        queryReq.init();
                        queryReq.setKey(key);
                        queryReq.setGateUrl(queryNotifyIdUrl);
                        queryReq.setParameter("partner", partner);
                        queryReq.setParameter("notify_id", notify_id);
                        queryReq.setParameter("sign_type", sign_type);
                        queryReq.setParameter("service_version", service_version);
                        queryReq.setParameter("input_charset", input_charset);
                        queryReq.setParameter("sign_key_index", sign_key_index);

                        queryReq.setInput_charset(input_charset);

                        //设置请求内容
                        httpClient.setTimeOut(5);
                        // The request content is the full URL built by queryReq, sent with a
                        // timeout setting of 5.
                        httpClient.setCharset(input_charset);
                        httpClient.setReqContent(queryReq.getRequestURL());


                        //后台调用
                        if (httpClient.call()) {
                            // The reply is read only after call() reports success, and it is
                            // checked with the same key as the notification.
                            queryRes.setContent(httpClient.getResContent());
                            queryRes.setKey(key);
                            queryRes.setCharset(input_charset);
                            //获取返回参数
                            String retcode = queryRes.getParameter("retcode");
                            String trade_state = queryRes.getParameter("trade_state");
                            String trade_mode = queryRes.getParameter("trade_mode");
                            //判断签名及结果
                            if (queryRes.isTenpaySign() && "0".equals(retcode)
                                    && StringUtils.equals("0", trade_state)
                                    && StringUtils.equals("1", trade_mode)) {

                                // Amounts come from the original notification, not the query
                                // reply, and compareTo ignores scale: total_fee "1000" against
                                // needPayMoneyAmount 1000 matches, as would "1000.00", while "999"
                                // is rejected and both values are reported.
                                String transaction_id = resHandler.getParameter("transaction_id");
                                String total_fee = resHandler.getParameter("total_fee");

                                BigDecimal bigDecTotalFee = new BigDecimal(total_fee);
                                long needPayMoneyAmount = jRealPayRec.optLong("needPayMoneyAmount");
                                if (bigDecTotalFee.compareTo(BigDecimal.valueOf(needPayMoneyAmount)) != 0) {
                                    errorMsg = "支付金额与应付金额不一致,total_fee:" + total_fee + ",needPayMoneyAmount:" + needPayMoneyAmount;
                                } else {
                                    errorMsg = updateOrderHandler(rpr, transaction_id, bigDecTotalFee.longValue());
                                }

                            } else {
                                errorMsg = "查询验证签名失败或id验证失败," + "retcode:" + queryRes.getParameter("retcode");
                            }

                        } else {
                            errorMsg = "后台调用通信失败," + "原因为:" + httpClient.getResponseCode() + "," + httpClient.getErrInfo();
                        }
                    } else {

                        errorMsg = "通知签名验证失败";
                    }
                } else {
                    errorMsg = "支付记录不存在，请与管理员联系！";
                    return errorMsg;
                }
            } else {
                errorMsg = "获取对象错误（responseHandler），请与管理员联系！";
                return errorMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系" + e.getMessage();
        }
        return errorMsg;
    }

    /**
     * Does not contact the gateway: it copies the payment's settings into a JSON job and adds it
     * to TenPayV2QueryTask's queue, so success means only that the job was queued. The order is
     * identified by outerId as out_trade_no with an empty transaction_id, and the call also
     * rewrites the partner, key, charset, sign type and query_url fields.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Charset and sign type keep earlier values when absent, but partner, query_url and
            // key are overwritten with whatever the map holds.
            partner = (String) hm.get("partner");
            if (hm.containsKey("input_charset")) {
                input_charset = (String) hm.get("input_charset");
            }
            if (hm.containsKey("sign_type")) {
                sign_type = (String) hm.get("sign_type");
            }
            query_url = (String) hm.get("query_url");
            key = (String) hm.get("key");
            JSONObject jParam = new JSONObject();
            jParam.put("partnerId", partner);
            jParam.put("charset", input_charset);
            jParam.put("key", key);
            jParam.put("signType", sign_type);
            jParam.put("query_url", query_url);
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("outerId"));
            jParam.put("transaction_id", "");
            jParam.put("out_trade_no", jPayRec.optString("outerId"));
            TenPayV2QueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }

        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * Sends one refund request for a refund record. When the gateway answers with a valid
     * signature and retcode 0, it writes the outcome into the stored refund document, maps the
     * refund number to the record and queues a refund status query. The incoming object only
     * supplies realPayRecId, money, id and the retry flags, and every exit, including early
     * returns and exceptions, passes through the finally block that saves the accumulated log.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】财付通退款开始,支付Id为" + realPayRecId + "\n");
            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            // realPayRecId is first resolved through the order service to the inner pay record id
            // and only then loaded, and both steps must succeed.
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
            }
            // optLong yields zero when money is missing, so an absent amount is rejected together
            // with negative ones.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }
            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
            bufferLogs.append("【^-^】退款订单号为" + rpr.getOrderAliasCodes() + "\n");
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // Retry flags are captured from the incoming object before jRefundRec is reassigned to
            // the record found inside the refund document.
            boolean isAgainRefund = jRefundRec.optBoolean("isAgainRefund", false);
            String againRefundNo = jRefundRec.optString("againRefundNo");
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // A record already in state 1 is reported as success without contacting the gateway,
            // so repeated calls do not send a second refund.
            if (org.apache.commons.lang.StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            String paymentId = rpr.getPaymentId();
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            partner = (String) hm.get("partner");
            input_charset = (String) hm.get("input_charset");

            key = (String) hm.get("key");

            // The refund endpoint falls back to a built-in default when not configured;
            // queryRefund_url has no default and is only passed on to the status query job.
            String queryRefund_url = (String) hm.get("queryRefund_url");
            String refund_url = (String) hm.get("refund_url");
            if (StringUtils.isBlank(refund_url)) {
                refund_url = "https://mch.tenpay.com/refundapi/gateway/refund.xml";
            }

            // Operator credentials plus CA and client certificate paths are needed for the POST;
            // the certificate paths are opened as files on this server.
            String op_user_id = (String) hm.get("op_user_id");  //操作员
            String op_user_passwd = (String) hm.get("op_user_passwd");  //密码
            String caFile = (String) hm.get("caFile");  //CA证书
            String certFile = (String) hm.get("certFile");  //商户证书
            String certPwd = (String) hm.get("certPwd");  //证书密码

            // These locals shadow the fields, so refunds always use version 1.1, key index 1 and
            // MD5, whatever the payment's configuration or earlier calls set.
            String service_version = "1.1";
            String sign_key_index = "1";

            String sign_type = "MD5";

            String out_trade_no = ""; //商户订单号，为空时不传
            String transaction_id = rpr.getBankSN(); //财付通交易号
            String out_refund_no = "";
            // A retry reuses the earlier out_refund_no so the gateway sees the same refund; a new
            // number is a 14-digit yyyyMMddHHmmss timestamp followed by 4 random digits, 18
            // characters in all.
            if (isAgainRefund) {
                out_refund_no = againRefundNo;
                bufferLogs.append("【^-^】使用原退款单号重新发起退款,原退款单号为:" + out_refund_no + "\n");
            } else {
                long currTime = System.currentTimeMillis();
                String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
                out_refund_no = currDate + RandomStringUtils.randomNumeric(4);
            }
            // total_fee is the whole paid amount of the original payment and refund_fee is this
            // refund's money, so a partial refund sends, for example, total 5000 and refund 2000.
            long totalPayAmount = rpr.getPaidMoneyAmount().longValue();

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

            //-----------------------------
            //设置请求参数
            //-----------------------------
            reqHandler.init();
            reqHandler.setKey(key);
            reqHandler.setGateUrl(refund_url);
            reqHandler.setInput_charset(input_charset);

            reqHandler.setParameter("partner", partner);
            reqHandler.setParameter("sign_type", sign_type);
            reqHandler.setParameter("service_version", service_version);
            reqHandler.setParameter("input_charset", input_charset);
            reqHandler.setParameter("sign_key_index", sign_key_index);

            reqHandler.setParameter("out_refund_no", out_refund_no);
            reqHandler.setParameter("total_fee", String.valueOf(totalPayAmount));
            reqHandler.setParameter("refund_fee", String.valueOf(refundMoney));
            // out_trade_no is always empty here, so the payment is identified only by the stored
            // bank serial number, which is sent only when present.
            if (StringUtils.isNotBlank(out_trade_no)) {
                reqHandler.setParameter("out_trade_no", out_trade_no);
            }
            if (StringUtils.isNotBlank(transaction_id)) {
                reqHandler.setParameter("transaction_id", transaction_id);
            }
            reqHandler.setParameter("op_user_id", op_user_id);
            // The operator password is sent as its MD5 digest computed over GBK bytes, whatever
            // input_charset is configured.
            reqHandler.setParameter("op_user_passwd", MD5Util.MD5Encode(op_user_passwd, "GBK"));
            reqHandler.setParameter("recv_user_id", "");
            reqHandler.setParameter("reccv_user_name", "");

            //-----------------------------
            //设置通信参数
            //-----------------------------
            httpClient.setTimeOut(5);
            // The refund goes out as a POST carrying the CA file, the client certificate with its
            // password, and a timeout setting of 5.
            httpClient.setCharset(input_charset);
            httpClient.setCaInfo(new File(caFile));
            httpClient.setCertInfo(new File(certFile), certPwd);
            httpClient.setMethod("POST");

            String requestUrl = reqHandler.getRequestURL();
            httpClient.setReqContent(requestUrl);
            //后台调用
            if (httpClient.call()) {
                //获取结果
                String rescontent = httpClient.getResContent();
                resHandler.setContent(rescontent);
                resHandler.setCharset(input_charset);
                //设置结果参数
                resHandler.setKey(key);

                //判断签名及结果
                String retCode = resHandler.getParameter("retcode");
                // Both a valid reply signature and retcode 0 are required; otherwise a failure is
                // returned without touching the refund document.
                if (resHandler.isTenpaySign() && StringUtils.equals("0", retCode)) {

                    String refund_status = resHandler.getParameter("refund_status");
                    String refund_id = resHandler.getParameter("refund_id");//财付通退款单号
                    bufferLogs.append("【^-^】退款状态码为:" + refund_status + ",财付通退款单号为:" + refund_id + "\n");
                    String msg = "";
                    // Statuses 4, 9 and 10 count as success: the record becomes state 1, and its
                    // money, fact price and display money are overwritten with the refund_fee the
                    // gateway reports, with the reply's transaction_id as serial number.
                    if (StringUtils.equals("4", refund_status)   //退款成功
                            || StringUtils.equals("9", refund_status)
                            || StringUtils.equals("10", refund_status)) {

                        String transactionId = resHandler.getParameter("transaction_id");

                        String refund_fee = resHandler.getParameter("refund_fee");
                        long refundFee = Long.parseLong(refund_fee);

                        jRefundRec.put("state", "1");
                        jRefundRec.put("money", refundFee);
                        jRefundRec.put("factRefundPrice", refundFee);
                        jRefundRec.put("serialNo", transactionId);
                        jRefundRec.put("fMoney", PriceUtil.getMoneyValue(refundFee));
                        jRefundRec.put("refundOrderTime", System.currentTimeMillis());
                        msg = "退款成功";
                    } else if (StringUtils.equals("8", refund_status)  //退款处理中
                            || StringUtils.equals("11", refund_status)) {

                        // Statuses 8 and 11 mark the record as state 2.
                        jRefundRec.put("state", "2");
                        msg = "退款处理中";
                    } else if (StringUtils.equals("1", refund_status)
                            || StringUtils.equals("2", refund_status)) {
                        //需要使用原退款单号重新发起
                        if (isAgainRefund) {
                            return QueryHelper.getReturnInfo(false, "需要原退款单号重新发起");
                        }
                        // Statuses 1 and 2 ask for a resend with the same refund number. On the
                        // first call the record is flagged and refund runs again with this
                        // out_refund_no; if the resend answers 1 or 2 again it returns a failure
                        // instead of recursing, so there is at most one extra request. The nested
                        // result is returned unchanged, and each call logs separately.
                        jRefundRec.put("isAgainRefund", true);
                        jRefundRec.put("againRefundNo", out_refund_no);

                        //再次发起退款
                        return refund(jRefundRec);
                    } else {
                        // Any other status, including an empty one, marks the record as state 3,
                        // but the document is still saved and a status query still queued.
                        jRefundRec.put("state", "3");
                        msg = "退款失败";
                    }
                    // When the document's refund list is empty, this record is appended so the
                    // saved document contains it.
                    if (jRefundInfo.length() == 0) {
                        jRefundInfo.put(jRefundRec);
                    }

                    jRefundDoc.put("refundInfo", jRefundInfo);

                    //重新计算状态
                    RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");

                    // setRefundState recomputes the document's state from its records, so the
                    // record changes above must happen before it and before the update.
                    IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

                    // Maps out_refund_no to refundRecId under the relTenPayV2 prefix, so the
                    // record can be found later by refund number.
                    RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relTenPayV2.name(), out_refund_no, refundRecId);

                    //加入查询任务
                    String payInterfaceId = rpr.getPayInterfaceId();
                    // The status-query job carries the gateway refund_id plus the pay record,
                    // refund record and document ids, along with the same fixed protocol values
                    // used for the request.
                    JSONObject jParams = new JSONObject();
                    jParams.put("payInterfaceId", payInterfaceId);
                    jParams.put("sign_key_index", sign_key_index);
                    jParams.put("service_version", service_version);
                    jParams.put("payRecId", realPayRecInnerId);
                    jParams.put("partnerId", partner);
                    jParams.put("charset", input_charset);
                    jParams.put("key", key);
                    jParams.put("signType", sign_type);
                    jParams.put("queryRefund_url", queryRefund_url);
                    jParams.put("refundRecId", refundRecId);
                    jParams.put("refund_id", refund_id);
                    jParams.put("refundDocId", refundDocId);

                    TenPayV2RefundQueryTask.addTaskQueue(jParams.toString());

                    // success is true for every status that reaches this point, including state 3;
                    // msg carries the outcome text.
                    jResult.put("success", true);
                    jResult.put("msg", msg);

                    return jResult;
                } else {
                    bufferLogs.append("【^-^】验证签名失败或业务错误,返回状态码为:" + retCode + "\n");
                    return QueryHelper.getReturnInfo(false, "验证签名失败或业务错误,返回状态码为:" + retCode);
                }

            } else {
                //通信失败
                String errorMsg = "后台调用通信失败," + "原因为:" + httpClient.getResponseCode() + "," + httpClient.getErrInfo();
                bufferLogs.append("【^-^】" + errorMsg + "\n");
                return QueryHelper.getReturnInfo(false, errorMsg);
            }
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Runs on every return and on exceptions, logging against whatever jRefundRec refers
            // to at that moment: the incoming object before the lookup, the document's record
            // after it. Failures while logging are only printed.
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a reconciliation-file download job with the date and paymentId; when either is blank
     * nothing is queued and no error is raised.
     */
    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {
        if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {

            JSONObject jParam = new JSONObject();
            jParam.put("date",date);
            jParam.put("paymentId",paymentId);

            TenPayV2AccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    /**
     * Looks up the stored account file record, fetches its bytes by fileId from the pigeon flex
     * object store and decodes them with the caller's encoding into a list of strings. Returns
     * null when there is no file record, no fileId or no bytes, so callers must check for null
     * rather than for an empty list.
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
     * Marks the pay record paid with the gateway serial number, the verified amount and the
     * current time, then persists it. The empty string it returns is what getFromBank passes back
     * as its no-error result, and exceptions from the update reach getFromBank's catch.
     */
    public String updateOrderHandler(RealPayRecord rpr,String transaction_id,long total_fee) throws Exception {
        rpr.setBankSN(transaction_id);  //财付通流水号
        rpr.setPaidMoneyAmount(new BigDecimal(total_fee));
        rpr.setPayState("paid");
        rpr.setPaidTime(System.currentTimeMillis());
        IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(),rpr);
        return "";
    }



}
