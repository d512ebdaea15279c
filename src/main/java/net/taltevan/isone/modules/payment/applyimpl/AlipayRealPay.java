/*
 * Connects the payment module to Alipay's direct-pay service: it builds the pay request, checks
 * the returned notification and marks the record paid, starts refunds, queues trade queries and
 * statement downloads, and reads a downloaded statement. Each entry point first loads the
 * merchant's settings for a paymentId into the instance fields, either through initPaymentParam or
 * by reading the map directly, and then builds requests from those fields. The fields are shared
 * state that each call overwrites, so values from one call stay on the object for the next.
 * Signing always puts the request fields in a map, turns them into a sorted string with getContent
 * and MD5-hashes it with the key. Refund results and payment confirmation are finished later by
 * background task queues that the refund and query methods feed.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.AlipayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.AlipayQueryForRefundTask;
import net.taltevan.isone.modules.payment.tradequerytask.AlipayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AlipayRefundUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.alipay.config.AlipayConfig;
import net.taltevan.thirdinterface.alipay.util.AlipaySubmit;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field initialisers are only defaults; initPaymentParam, refund and query replace them from
 * merchant configuration, and any optional setting missing from one merchant's map keeps whatever
 * an earlier call left.
 */
public class AlipayRealPay extends AbstractPayInterface {
    // 支付接口网关地址
    private String paygateway = "https://www.alipay.com/cooperate/gateway.do?";

    // 请求的接口名称
    private String service = "create_direct_pay_by_user";
    // 合作伙伴ID
    private String partner = "";
    // 商户订单号
    private String out_trade_no = "";
    // 商户展示网站
    private String show_url = "";
    // 商品名称
    private String subject = "";
    // 商品描述
    private String body = "";
    // 总金额
    private String total_fee = "";
    // 支付类型，1 商品购买
    private String payment_type = "1";
    // 安全校验码
    private String key = "";

    private String seller_email = "";
    private String notify_url = "";
    private String return_url = "";
    /**
     * Sent as paymethod in every pay request; it is replaced only when the configuration has a
     * paymethod entry.
     */
    private String paymethod = "bankPay";
    /**
     * Filled from the configured defaultbank, then overridden in getPayHTML by a non-blank
     * bankCode on the pay record; when it stays blank it is left out of both the signature and the
     * form.
     */
    private String defaultbank = "";

    // 验证消息的合法性地址
    private String query_url = "http://notify.alipay.com/trade/notify_query.do?";

    /**
     * Only passed through to the gateway as the sign_type parameter; createUrl_Post and
     * createUrl_Get hash with Md5Encrypt whatever this holds.
     */
    private String sign_type = "MD5";

    /**
     * Used both as the charset for the MD5 digest and for URL-encoding values, and sent as
     * _input_charset, so all three must agree.
     */
    private String input_charset = "utf-8"; //字符编码格式. utf-8

    /**
     * Returns either a signed GET URL or an HTML form that posts to the gateway; on a
     * configuration problem or exception it returns a plain message string instead, so callers get
     * text in every case. The log text is written in the finally block even on those early
     * returns.
     */
    @Override
    public String getPayHTML(JSONObject realPayRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer("【^-^】支付宝支付接口开始:\n");
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            String paymentId = realPayRec.optString("paymentId");
            // Must run before anything else here, because partner, key, seller_email and the
            // callback URLs used below are only set by it; a non-blank result is returned to the
            // caller as the page content.
            msg = initPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            // The pay record's outerId becomes the merchant order number, and query later uses the
            // same outerId to look the trade up.
            out_trade_no = realPayRec.optString("outerId");

            StringBuffer subjectBuffer = new StringBuffer();
            subjectBuffer.append("订单号：" + realPayRec.optString("orderAliasCodes"));
            subject = subjectBuffer.toString();

            total_fee = PriceUtil.getMoneyValue(realPayRec.optLong("needPayMoneyAmount"));

            // A bank chosen on the pay record takes precedence over the defaultbank loaded from
            // configuration.
            String bankCode = realPayRec.optString("bankCode");
            if (StringUtils.isNotBlank(bankCode)) {
                defaultbank = bankCode;
            }

            /**
             *   卖家支付宝帐户必填
             *   商品的标题/交易标题/订单标题/订单关键字等。
             *   商品描述 可以为空
             *   总金额
             *   默认网银
             *   获取form表单页面或者包含跳转信息的URL链接 form:获取返回form表单页面 url:获取URL链接
             */
            String ItemUrl_post = createUrl_Post(paygateway, service, sign_type, out_trade_no, input_charset, partner,
                    key, show_url, body, total_fee, payment_type, seller_email, subject, notify_url, return_url,
                    paymethod, defaultbank);
            // Both calls get identical arguments and build the same field map, so the sign
            // embedded in this URL equals ItemUrl_post, which holds only the MD5 signature despite
            // its name; the URL is built even when the form is chosen.
            String payActionUrl = createUrl_Get(paygateway, service, sign_type, out_trade_no, input_charset, partner,
                    key, show_url, body, total_fee, payment_type, seller_email, subject, notify_url, return_url,
                    paymethod, defaultbank);

            // isUrl true returns just the URL; false or absent returns a self-targeting form for
            // the browser to submit.
            boolean isUrl = realPayRec.optBoolean("isUrl");
            if (isUrl) {
                html.append(payActionUrl);
            } else {
                // The action appends _input_charset straight onto paygateway, which relies on the
                // configured gateway ending in '?' or '&' as the default does.
                html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='" +
                        paygateway + "_input_charset=" + input_charset + "'>");
                // body 可以为空
                if (StringUtils.isNotBlank(body)) {
                    html.append("<input name='body' type='hidden' value='" + body + "'>");
                }
                // notify_url 可以为空
                if (StringUtils.isNotBlank(notify_url)) {
                    html.append("<input name='notify_url' type='hidden' value='" + notify_url + "'>");
                }
                // The hidden inputs must match the field set createUrl_Post signed: optional
                // fields are omitted under the same isNotBlank tests, and _input_charset is
                // carried in the action URL rather than as an input, otherwise the gateway's
                // recomputed signature would differ.
                html.append("<input name='out_trade_no' type='hidden' value='" + out_trade_no + "'>");
                html.append("<input name='partner' type='hidden' value='" + partner + "'>");
                html.append("<input name='payment_type' type='hidden' value='" + payment_type + "'>");
                html.append("<input name='seller_email' type='hidden' value='" + seller_email + "'>");
                html.append("<input name='service' type='hidden' value='" + service + "'>");

                html.append("<input name='sign' type='hidden' value='" + ItemUrl_post + "'>");
                html.append("<input name='sign_type' type='hidden' value='" + sign_type + "'>");

                html.append("<input name='subject' type='hidden' value='" + subject + "'>");
                html.append("<input name='total_fee' type='hidden' value='" + total_fee + "'>");

                if (StringUtils.isNotBlank(show_url)) {
                    html.append("<input name='show_url' type='hidden' value='" + show_url + "'>");
                }

                html.append("<input name='paymethod' type='hidden' value='" + paymethod + "'>");
                if (StringUtils.isNotBlank(defaultbank)) {
                    html.append("<input name='defaultbank' type='hidden' value='" + defaultbank + "'>");
                }

                if(StringUtils.isNotBlank(return_url)) {
                    html.append("<input name='return_url' type='hidden' value='"+return_url+"'>");
                }
                // The submit button has an empty label; the form is named payOrderForm with an id,
                // so the page can submit it itself.
                html.append("<input type='submit'  value='' style='cursor:pointer;'>");
                html.append("</form>");
            }
            // Queues a background trade query for this order as soon as the page is built; query
            // catches its own errors and returns a JSON result, which is ignored here, so a
            // queueing failure does not stop the page being returned.
            query(realPayRec);
            bufferLogs.append("【^-^】请求报文是:\n").append(html).append("\n【^-^】请求结束");
        } catch (Exception e) {
            msg = "支付接口参数有误，请与管理员联系";
            bufferLogs.append("【^-^】支付接口参数有误，原因为：" + ExceptionUtil.getStackMsg(e) + "\n");
            e.printStackTrace();
            return msg;
        } finally {
            PaymentLogUtil.addLogByRealPayRec(realPayRec, "pay", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * 初始化支付方式配置
     *
     * @param paymentId 支付方式ID
     * @return 错误信息，配置正确时返回空串
     * @throws Exception
     */
    private String initPaymentParam(String paymentId) throws Exception {
        // Missing required keys are checked one at a time and only the first is reported; fields
        // assigned before that point stay overwritten. For example, a map that has everything but
        // key returns the key message after partner has already been replaced.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // An empty map means no settings were stored for this payment method.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }

        if (hm.containsKey("paygateway")) {
            paygateway = (String) hm.get("paygateway");
        } else {
            return "支付宝服务类型参数paygateway没有配置，请与管理员联系！";
        }
        if (hm.containsKey("service")) {
            service = (String) hm.get("service");
        } else {
            return "支付宝服务类型参数service没有配置，请与管理员联系！";
        }
        if (hm.containsKey("sign_type")) {
            sign_type = (String) hm.get("sign_type");
        } else {
            return "支付宝服务类型参数sign_type没有配置，请与管理员联系！";
        }
        if (hm.containsKey("input_charset")) {
            input_charset = (String) hm.get("input_charset");
        } else {
            return "支付宝服务类型参数input_charset没有配置，请与管理员联系！";
        }
        if (hm.containsKey("partner")) {
            partner = (String) hm.get("partner");
        } else {
            return "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
        }

        if (hm.containsKey("key")) {
            key = (String) hm.get("key");
        } else {
            return "支付宝安全校验码参数key没有配置，请与管理员联系！";
        }

        if (hm.containsKey("seller_email")) {
            seller_email = (String) hm.get("seller_email");
        } else {
            return "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
        }

        // notify_url and return_url are each optional, but one of them must be non-blank after
        // this; an absent key leaves the field with its previous value.
        if (hm.containsKey("notify_url")) {
            notify_url = (String) hm.get("notify_url");
        }

        if (hm.containsKey("return_url")) {
            return_url = (String) hm.get("return_url");
        }

        if (StringUtils.isBlank(notify_url) && StringUtils.isBlank(return_url)) {
            return "支付完成返回URL参数return_url或notify_url没有配置，请与管理员联系！";
        }

        // Both URLs are passed through PaymentUtil.getHttpUrl with the /payment path, and a blank
        // result for either one is rejected, so both must resolve here.
        return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
        if(StringUtils.isBlank(return_url)) {
            return "参数return_url配置不正确，请与管理员联系！";
        }

        notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
        if(StringUtils.isBlank(notify_url)) {
            return "参数notify_url配置不正确，请与管理员联系！";
        }

        // The remaining keys are optional and, when absent, keep the defaults or earlier values.
        if (hm.containsKey("query_url")) {
            query_url = (String) hm.get("query_url");
        }

        if (hm.containsKey("paymethod")) {
            paymethod = (String) hm.get("paymethod");
        }
        if (hm.containsKey("defaultbank")) {
            defaultbank = (String) hm.get("defaultbank");
        }
        if (hm.containsKey("show_url")) {
            show_url = (String) hm.get("show_url");
        }

        return "";
    }

    /**
     * Handles the notification Alipay sends after payment. It reloads the settings, requires
     * notify_id, trade_no and sign, verifies notify_id with Alipay, recomputes the signature from
     * every posted parameter and, for a completed status, stores the trade number and paid amount
     * and marks the record paid. It returns an empty string on success and a message on every
     * failure, including exceptions.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject realPayRec, String strMs, String signMs)
            throws Exception {
        try {
            String paymentId = realPayRec.getString("paymentId");
            String errorMsg = initPaymentParam(paymentId);
            if (StringUtils.isNotBlank(errorMsg)) {
                return errorMsg;
            }

            String notify_id = request.getParameter("notify_id");
            if (StringUtils.isBlank(notify_id)) {
                return "支付宝内部通知流水号notify_id返回为空，请与管理员联系！";
            }

            String trade_no = request.getParameter("trade_no");
            if (StringUtils.isBlank(trade_no)) {
                return "支付宝内部交易流水号trade_no返回为空，请与管理员联系！";
            }

            String sign = request.getParameter("sign");
            if (StringUtils.isBlank(sign)) {
                return "支付宝答名sign返回为空，请与管理员联系！";
            }

            // The check URL is query_url followed by partner and notify_id, so a configured
            // query_url must end in '?' or '&' like the default.
            String alipayNotifyURL = query_url + "partner=" + partner + "&notify_id="
                    + request.getParameter("notify_id");

            // Only the exact reply text "true" passes; a null or any other reply stops processing
            // before the signature is checked.
            String responseTxt = Alipay_fuction.checkurl(alipayNotifyURL);
            if (responseTxt==null || !responseTxt.equals("true")) {
                return "支付宝ATN验证失败，请与管理员联系！";
            }

            //获取支付宝POST过来反馈信息
            Map params = new ConcurrentHashMapExt();
            // Multi-valued parameters are joined with commas, so values ["a","b"] become "a,b" and
            // a single value stays as it is; the whole map, sign included, goes to
            // Alipay_fuction.sign.
            Map requestParams = request.getParameterMap();
            for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                Object o = requestParams.get(name);
                String[] values = (String[]) o;
                String valueStr = "";
                for (int i = 0; i < values.length; i++) {
                    valueStr = (i == values.length - 1) ? valueStr + values[i]
                            : valueStr + values[i] + ",";
                }
                params.put(name, valueStr);
            }

            // The signature is recomputed with the merchant key and charset and must equal the
            // posted sign exactly.
            String mysign = Alipay_fuction.sign(params, key, input_charset);
            if(mysign==null || !mysign.equals(sign)){
                return "支付宝sign签名失败，请与管理员联系！";
            }

            String trade_status = request.getParameter("trade_status");
            if(mysign.equals(sign) && responseTxt.equals("true")) {
                //交易完成状态
                if (trade_status.equals("WAIT_SELLER_SEND_GOODS") || trade_status.equals("TRADE_FINISHED")
                        || trade_status.equals("TRADE_SUCCESS")) {
                    // Only the three listed trade statuses count as paid; any other status returns
                    // a message naming it and leaves the record unchanged.
                    String id = realPayRec.optString("id");
                    realPayRec.put("bankSN", trade_no);
                    // The posted total_fee is scaled by PriceUtil.multiply100, and longValue then
                    // drops any fraction that remains.
                    BigDecimal amountBigDec = new BigDecimal(request.getParameter("total_fee"));
                    realPayRec.put("paidMoneyAmount", PriceUtil.multiply100(amountBigDec).longValue());
                    // The JSON record, now carrying bankSN and paidMoneyAmount, is serialised to
                    // UTF-8 bytes and read back as a RealPayRecord so the service can store it
                    // with paid state and the current time.
                    RealPayRecord rpr = (RealPayRecord)Util.bytesToBean(realPayRec.toString().getBytes("utf-8"),RealPayRecord.class);
                    rpr.setPayState("paid");
                    rpr.setPaidTime(System.currentTimeMillis());
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id,rpr);
                } else {
                    return "订单支付失败,交易状态为" + trade_status;
                }
            } else {
                return "sign匹配验证失败";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "支付宝通知处理失败，请与管理员联系";
        }
        return "";
    }

    /**
     * Starts a refund for one refund record. It resolves the pay record and the refund document,
     * skips records already in state "1", and builds a one-item refund batch from the stored trade
     * number. Depending on the refundByPwd setting it either returns a form for a person to submit
     * or calls Alipay directly and reads the reply. On acceptance it sets the record to state "2",
     * saves the document, links the batch number to the record and queues an asynchronous result
     * query. Failures return a false result from QueryHelper.getReturnInfo.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer();
        String msg = "";
        String formText = "";
        JSONObject jResult = null;
        try {
            //1.根据传入的参数获取所需要的参数
            long currTime = System.currentTimeMillis();
            // Without realPayRecId there is no way to find the payment to refund, so the method
            // stops before touching any record.
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】支付宝即时到帐退款开始,支付Id为" + realPayRecId + "\n");

            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }

            //2.realPayRecId查找对应的支付记录
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            // realPayRecId is an outer id; the order service maps it to the inner id under which
            // the pay record is stored.
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
            }

            //3.获取退款单
            String refundRecId = jRefundRec.optString("id");
            // A refund record lives inside a refund document, so the document is found first and
            // the record is then read from its refund info.
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }

            //4.获取退款详情
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // The incoming JSON is replaced by the record held in the refund document, so the
            // state checked and updated below is the stored one, not the caller's copy.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            String state = jRefundRec.optString("state");
            // State "1" means this record was already refunded; the method reports success without
            // sending a new request.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            //5.获取交易流水号
            String tranSerialNo = rpr.getBankSN();
            // bankSN is the Alipay trade number saved by getFromBank; a refund cannot name the
            // original trade without it.
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("【^-^】交易记录Id为" + rpr.getId() + "的交易流水号不存在\n");
                return QueryHelper.getReturnInfo(false, "交易记录Id为"+rpr.getId()+"的交易流水号不存在");
            }

            //获取退款金额，单位是元
            String amount = PriceUtil.divide100(jRefundRec.optLong("money"));
            //获取退款备注
            String remark = jRefundRec.optString("remark");

            // One refund line in the form trade^amount^remark, which matches batch_num "1"; for
            // trade "T1", amount "12.34" and remark "dup" it is "T1^12.34^dup".
            String detail_data = tranSerialNo+"^"+amount+"^"+remark;
            String refund_date = DateUtil.getStringDate(currTime,"yyyy-MM-dd HH:mm:ss");
            String currDate = DateUtil.getStringDate(currTime,"yyyyMMdd");
            // batch_no is the day as yyyyMMdd followed by six random digits, 14 characters in all;
            // it is later stored against refundRecId so the asynchronous result can be matched
            // back.
            String batch_no = currDate+ RandomStringUtils.randomNumeric(6);

            String paymentId = rpr.getPaymentId();
            // Settings are read straight from the map for the pay record's own payment method
            // instead of through initPaymentParam, so only these five are required and all must be
            // non-blank.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            partner = (String) hm.get("partner");
            input_charset = (String) hm.get("input_charset");
            sign_type = (String) hm.get("sign_type");
            key = (String) hm.get("key");
            seller_email = (String) hm.get("seller_email");

            if (StringUtils.isBlank(partner) || StringUtils.isBlank(input_charset) || StringUtils.isBlank(sign_type)
                    || StringUtils.isBlank(key)|| StringUtils.isBlank(seller_email)) {
                bufferLogs.append("【^-^】退款参数不能为空\n");
                return QueryHelper.getReturnInfo(false, "退款参数不能为空，请与管理员联系！");
            }

            //是否使用密码退款，默认是不使用密码
            boolean refundByPwd = false;
            // Only a string that Boolean.parseBoolean reads as true, in any letter case, turns on
            // the password refund; anything else, or an absent value, keeps the no-password call.
            String refundByPwdStr = (String) hm.get("refundByPwd");
            if (StringUtils.isNotBlank(refundByPwdStr)) {
                refundByPwd = Boolean.parseBoolean(refundByPwdStr);
            }
            String refundNotifyUrl = (String) hm.get("refundNotifyUrl");
            String refundDbackNotifyUrl = (String) hm.get("refundDbackNotifyUrl");
            // Both refund callback URLs are optional; when configured they go through getHttpUrl
            // with "/" as the path, otherwise they are sent as empty strings.
            if (StringUtils.isNotBlank(refundNotifyUrl)) {
                refundNotifyUrl = PaymentUtil.getHttpUrl(refundNotifyUrl, "/");
            } else {
                refundNotifyUrl = "";
            }
            if (StringUtils.isNotBlank(refundDbackNotifyUrl)) {
                refundDbackNotifyUrl = PaymentUtil.getHttpUrl(refundDbackNotifyUrl, "/");
            } else {
                refundDbackNotifyUrl = "";
            }
            // AlipayConfig is static, so these setters change the settings AlipaySubmit uses for
            // every caller, and the jParams below read them back from the same static fields.
            AlipayConfig.setPartner(partner);
            AlipayConfig.setInput_charset(input_charset);
            AlipayConfig.setKey(key);
            AlipayConfig.setSign_type(sign_type);

            //6.构造支付宝请求参数
            Map<String, String> sParaTemp = new HashMap<String, String>();
            // The password refund produces a form in formText for a person to submit, so no result
            // is known here and msg stays empty.
            if(refundByPwd) {
                sParaTemp.put("service", "refund_fastpay_by_platform_pwd");
                sParaTemp.put("partner", AlipayConfig.partner);
                sParaTemp.put("_input_charset", AlipayConfig.input_charset);
                sParaTemp.put("notify_url", refundNotifyUrl);
                sParaTemp.put("seller_email", seller_email);
                sParaTemp.put("refund_date", refund_date);
                sParaTemp.put("batch_no", batch_no);
                sParaTemp.put("batch_num", "1");
                sParaTemp.put("detail_data", detail_data);

                bufferLogs.append("【^-^】请求参数为：" + sParaTemp.toString() + "\n");

                //7.通过构造支付宝请求表单提交
                formText = AlipaySubmit.buildRequest(sParaTemp,"get","确认");

                bufferLogs.append("【^-^】请求表单为：" + formText + "\n");
            } else {
                // The no-password refund is sent from the server and also passes dback_notify_url,
                // which the password branch does not.
                sParaTemp.put("service", "refund_fastpay_by_platform_nopwd");
                sParaTemp.put("partner", AlipayConfig.partner);
                sParaTemp.put("_input_charset", AlipayConfig.input_charset);
                sParaTemp.put("notify_url", refundNotifyUrl);
                sParaTemp.put("dback_notify_url", refundDbackNotifyUrl);
                sParaTemp.put("batch_no", batch_no);
                sParaTemp.put("refund_date", refund_date);
                sParaTemp.put("batch_num", "1");
                sParaTemp.put("detail_data", detail_data);

                bufferLogs.append("【^-^】请求参数为：" + sParaTemp.toString() + "\n");

                String returnData = AlipaySubmit.buildRequest("","",sParaTemp);

                bufferLogs.append("【^-^】请求返回数据为：" + returnData + "\n");

                // The reply is read as XML under the alipay element: is_success "T" means
                // accepted, "P" means still processing, and anything else returns a failure
                // carrying the error code, before any record is changed.
                Map<String,String> resultMap = QueryHelper.parseReturnDataResult(returnData,"//alipay/*");
                String isSuccess = resultMap.get("is_success");
                if(StringUtils.equals("T",isSuccess)) {
                    bufferLogs.append("【^-^】请求退款申请成功\n");
                    msg = "请求退款申请成功";
                } else {
                    if(StringUtils.equals("P",isSuccess)) {
                        bufferLogs.append("【^-^】请求退款申请处理中\n");
                        msg = "请求退款申请处理中";
                    } else {
                        String errorCode = resultMap.get("error");
                        bufferLogs.append("【^-^】请求退款申请失败，错误代码为"+errorCode+"\n");
                        return QueryHelper.getReturnInfo(false,"请求退款申请失败，错误代码为"+errorCode);
                    }
                }
            }

            //8.更新退款记录及退款单
            jRefundRec.put("state","2");
            // When the document had no refund info entries, the record is added so the saved
            // document contains it.
            if(jRefundInfo.length()==0) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo",jRefundInfo);
            // Document state is recalculated from its records as the system user before saving.
            RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(
                    jRefundDoc.optString("id"),
                    jRefundDoc,
                    "u_sys");

            AlipayRefundUtil.saveRefundRecIdRelation(batch_no,refundRecId);

            //9.以下是获取退款结果
            String payInterfaceId = rpr.getPayInterfaceId();
            // These parameters give AlipayQueryForRefundTask everything it needs to look up the
            // batch and update the records on its own: credentials, batch_no and both record ids.
            JSONObject jParams = new JSONObject();
            jParams.put("payInterfaceId",payInterfaceId);
            jParams.put("payRecId",realPayRecInnerId);
            jParams.put("partnerId",AlipayConfig.partner);
            jParams.put("charset", AlipayConfig.input_charset);
            jParams.put("key",AlipayConfig.key);
            jParams.put("signType",AlipayConfig.sign_type);
            jParams.put("batch_no",batch_no);
            jParams.put("refundRecId",refundRecId);
            jParams.put("realPayRecId",realPayRecId);

            AlipayQueryForRefundTask.addTaskQueue(jParams.toString());
            // formText is always present in the result: the form in the password branch and an
            // empty string otherwise.
            jResult = QueryHelper.getReturnInfo(true,msg);
            jResult.put("formText",formText);
        } catch (Exception e) {
            String error = "【^-^】请求退款异常,原因为："+e.getMessage();
            bufferLogs.append(error+"\n");
            e.printStackTrace();
            // Exceptions are turned into a false result with the exception message instead of
            // being thrown.
            return QueryHelper.getReturnInfo(false,error);
        } finally {
            // Logging errors are caught here so a logging failure cannot replace the result
            // already chosen.
            try {
                bufferLogs.append("【^-^】：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * Loads the credentials for the record's payment method and queues an AlipayQueryTask that
     * looks the trade up by outerId, with trade_no left empty. It returns success as soon as the
     * task is queued; the trade status is only known when the task runs. It overwrites the
     * partner, charset, sign type and key fields.
     */
    @Override
    public JSONObject query(JSONObject jRealPayRec) throws Exception{
        try {
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            partner = (String) hm.get("partner");
            input_charset = (String) hm.get("input_charset");
            sign_type = (String) hm.get("sign_type");
            key = (String) hm.get("key");

            JSONObject jParam = new JSONObject();
            jParam.put("partnerId",partner);
            jParam.put("charset", input_charset);
            jParam.put("key",key);
            jParam.put("signType",sign_type);
            jParam.put("payInterfaceId",jRealPayRec.optString("payInterfaceId"));
            // payRecId and out_trade_no both carry outerId, the same value getPayHTML sends as
            // out_trade_no.
            jParam.put("payRecId",jRealPayRec.optString("outerId"));
            jParam.put("trade_no","");
            jParam.put("out_trade_no",jRealPayRec.optString("outerId"));

            AlipayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false,"出现异常,请联系管理员.异常信息:"+e.getMessage());
        }
        return QueryHelper.getReturnInfo(true,"加入查询队列成功");
    }

    /**
     * Only queues the download task; with a blank paymentId or date nothing is queued and no error
     * is raised.
     */
    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {
        if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
            JSONObject jParam = new JSONObject();
            jParam.put("date",date);
            jParam.put("paymentId",paymentId);
            AlipayAccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    /**
     * Reads a stored statement archive and returns the lines of its first entry whose name ends in
     * ".txt", matched case-sensitively. It returns null when there is no file record, no fileId,
     * or no stored bytes. encoding is used both to decode entry names in the zip and to read the
     * text.
     */
    @Override
    public List<String> getAccountFileContent(String payInterfaceId, String date, String type,
                                              String merchantId, String encoding) throws Exception {
        JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId,date,type,merchantId);
        if (jAccountFile == null) {
            return null;
        }

        String fileId = jAccountFile.optString("fileId");
        if(StringUtils.isBlank(fileId)) {
            return null;
        }
        byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);

        if (bytes == null || bytes.length == 0) {
            return null;
        }
        InputStream inStreamFile = null;
        InputStream inputStream = new ByteArrayInputStream(bytes);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName(encoding));
        ZipEntry entry;
        entry = zis.getNextEntry();
        //循环遍历Zip文件的ZipEntry，取第一个txt文件
        while (entry != null) {
            // The loop stops at the first matching entry; if none matches, inStreamFile stays null
            // and that null is passed to FileReaderUtil.
            if (StringUtils.endsWithAny(entry.getName(), new String[]{".txt"})) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buffer = new byte[2048];//每次读取2KB的内容
                int n = 0;//一次读取的字节数
                // ZipInputStream.read returns -1 at the end of the current entry, so this copies
                // exactly one entry into memory, 2048 bytes at a time.
                while ((n = zis.read(buffer)) != -1) {
                    //将每次解压读取的字节数都写进bos中
                    bos.write(buffer, 0, n);
                }

                inStreamFile = new ByteArrayInputStream(bos.toByteArray());
                break;
            }
            entry = zis.getNextEntry();
        }
        // Closing the zip stream here does not affect inStreamFile, which reads from its own
        // in-memory copy of the entry.
        zis.close();
        return FileReaderUtil.readTextFromStream(inStreamFile, encoding);
    }

    /***
     * 生成POST表单所用的签名
     */
    public static String createUrl_Post(String paygateway, String service, String sign_type,
                                        String out_trade_no, String input_charset, String partner, String key, String show_url, String body, String total_fee,
                                        String payment_type, String seller_email, String subject,
                                        String notify_url, String return_url, String paymethod, String defaultbank) {
        // Always includes service, partner, subject, out_trade_no, total_fee, payment_type,
        // seller_email, paymethod and _input_charset; body, show_url, return_url, notify_url and
        // defaultbank are added only when non-blank, matching the hidden inputs in getPayHTML.
        Map params = new ConcurrentHashMapExt();
        params.put("service", service);
        params.put("partner", partner);
        params.put("subject", subject);

        if(StringUtils.isNotBlank(body)) {
            params.put("body", body);
        }

        params.put("out_trade_no", out_trade_no);
        params.put("total_fee", total_fee);
        if(StringUtils.isNotBlank(show_url)) {
            params.put("show_url", show_url);
        }
        params.put("payment_type", payment_type);
        params.put("seller_email", seller_email);

        if(StringUtils.isNotBlank(return_url)) {
            params.put("return_url", return_url);
        }

        if(StringUtils.isNotBlank(notify_url)) {
            params.put("notify_url", notify_url);
        }

        params.put("paymethod", paymethod);
        if(StringUtils.isNotBlank(defaultbank)) {
            params.put("defaultbank", defaultbank);
        }
        params.put("_input_charset", input_charset);

        // The hash input is the sorted string from getContent with the key appended, hashed in
        // input_charset; the key itself is never sent.
        return Md5Encrypt.md5(getContent(params, key), input_charset);
    }

    /***
     * 即时到帐由商家生成支付宝URL
     *
     * @param input_charset
     *            ：utf-8
     * @param partner
     *            ：合作ID
     * @param out_trade_no
     *            ：订单号
     * @param body
     *            ：商品描述
     * @param total_fee
     *            ：订单总额
     * @param payment_type
     *            ：1商品购买
     * @param notify_url
     *            ：服务器异步通知页面路径
     * @param return_url
     *            ：页面跳转同步通知页面路径
     * @param show_url
     *            ：商品展示地址
     * @param seller_email
     *            ：卖家支付宝邮箱
     * @param key
     *            ：安全校验码
     * @param subject
     *            ：商品名称
     * @param paymethod
     *            ：支付方式
     * @param defaultbank
     *            ：默认网银
     * @return 返回支付URL
     */
    public static String createUrl_Get(String paygateway, String service, String sign_type,
                                       String out_trade_no, String input_charset, String partner, String key, String show_url, String body, String total_fee,
                                       String payment_type, String seller_email, String subject,
                                       String notify_url, String return_url, String paymethod, String defaultbank) {
        // Builds exactly the same map as createUrl_Post, so the sign here equals the form
        // signature for the same arguments.
        Map params = new ConcurrentHashMapExt();
        params.put("service", service);
        params.put("partner", partner);
        params.put("subject", subject);
        if(StringUtils.isNotBlank(body)) {
            params.put("body", body);
        }
        params.put("out_trade_no", out_trade_no);
        params.put("total_fee", total_fee);
        if(StringUtils.isNotBlank(show_url)) {
            params.put("show_url", show_url);
        }
        params.put("payment_type", payment_type);
        params.put("seller_email", seller_email);

        if(StringUtils.isNotBlank(return_url)) {
            params.put("return_url", return_url);
        }

        if(StringUtils.isNotBlank(notify_url)) {
            params.put("notify_url", notify_url);
        }

        params.put("paymethod", paymethod);
        if(StringUtils.isNotBlank(defaultbank)) {
            params.put("defaultbank", defaultbank);
        }
        params.put("_input_charset", input_charset);
        String sign = Md5Encrypt.md5(getContent(params, key), input_charset);
        String parameter = "";
        parameter += paygateway;
        // Pairs are written in the map's own iteration order, not sorted; this does not affect the
        // signature, because getContent sorts the keys separately.
        List keys = new ArrayList(params.keySet());
        for (int i = 0; i < keys.size(); i++) {
            try {
                // Each value is URL-encoded in input_charset, but the signature was computed over
                // the raw values, matching what the gateway checks after decoding. If encoding
                // fails, that pair is left out of the URL.
                parameter += keys.get(i) + "="
                        + URLEncoder.encode((String) params.get(keys.get(i)), input_charset)
                        + "&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The sign and sign_type are appended last and are not URL-encoded; the trailing '&' from
        // the loop separates them from the previous pair.
        parameter += "sign=" + sign + "&sign_type=" + sign_type;
        return parameter;
    }

    /***
     * 由调用方获得所需参数，生成待签名的字符串，和提交方式同时使用，例如：<br>
     * TreeMap params = new TreeMap();<br>
     * params.put("service", service);<br>
     * .....<br>
     *
     * @param params
     *            ：调用方传入的参数
     * @param privateKey
     *            ：安全校验码
     * @return 待签名的字符串
     */
    public static String getContent(Map params, String privateKey) {
        // Keys are sorted in String natural order so the signed text does not depend on map order;
        // values are not URL-encoded here.
        List keys = new ArrayList(params.keySet());

        Collections.sort(keys);

        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = (String) params.get(key);

            // Pairs are joined with '&' and the key is appended with no separator; for example
            // {service=S, partner=P} with key K gives "partner=P&service=SK", and an empty map
            // gives just the key.
            if (i == keys.size() - 1) {
                prestr += key + "=" + value;
            } else {
                prestr += key + "=" + value + "&";
            }
        }

        return prestr + privateKey;
    }
}
