/*
 * Turns a pay record into a signed Alipay payment form or GET URL, verifies Alipay's payment
 * callback, and records the paid amount on the order. It also submits no-password refunds and
 * queues payment-query and account-file download tasks. Before each use, the merchant settings are
 * loaded from merchantPaymentService by paymentId and copied into instance fields. Because
 * getPayHTML, getFromBank, refund and query all overwrite those same fields, an instance holds
 * whatever settings the last call loaded. Signing goes through getContent, which sorts the
 * parameters into one key=value string with the merchant key appended; createUrl_Post and
 * createUrl_Get hash that string with MD5. getPayHTML, getFromBank and refund hand real-pay
 * records to AlipayRealPay, and a successful getPayHTML ends by queueing a status query for the
 * record.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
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
 * The instance fields below serve both as defaults and as working state. Each entry point reloads
 * them from the configuration map before reading them, so their values between calls should not be
 * relied on.
 */
public class Alipay extends AbstractPayInterface {

    /*
    * 支付宝提供
    * 交易状态 trade_status
    */
    public static final String ORDER_STATUS_TRADE_FINISHED = "TRADE_FINISHED";
    //交易成功，且可对该交易做操作，如：多级分润、退款等。
    public static final String ORDER_STATUS_TRADE_SUCCESS = "TRADE_SUCCESS";
    //等待卖家发货,即：买家已付款，等待卖家发货。
    public static final String ORDER_STATUS_WAIT_SELLER_SEND_GOODS = "WAIT_SELLER_SEND_GOODS";

    /**
     * This default gateway is replaced by the configured paygateway. Parameters are concatenated
     * straight onto it, both in createUrl_Get and in the form action, so it has to end in a query
     * separator.
     */
    String paygateway = "https://www.alipay.com/cooperate/gateway.do?";
    String service = "create_direct_pay_by_user";
    String partner = "";
    String notify_url = "";
    String return_url = "";
    /**
     * Only getFromBank writes this field, from the callback's sign parameter; getPayHTML sends the
     * signature it computes itself and never stores it here.
     */
    String sign = "";
    /**
     * The configured sign_type replaces this default in getPayHTML and refund. It is sent
     * alongside the signature but is not part of the signed string.
     */
    String sign_type = "MD5";
    /**
     * getPayHTML and getFromBank blank this field before checking the configuration. A missing
     * input_charset therefore leaves it empty, not at this default.
     */
    String input_charset = "GBK";
    String show_url = "";
    String subject = "";
    String body = "";
    String out_trade_no = "";
    String total_fee = "";
    String quantity = "1";
    /**
     * This value is sent unchanged as payment_type, both inside the signed string and as a hidden
     * form field.
     */
    String payment_type = "1";
    String key = "";
    String seller_email = "";
    /**
     * A configured paymethod replaces this default. The value is always signed and always posted,
     * even when blank.
     */
    String paymethod = "bankPay";
    /**
     * This field can be set twice per request: first by the configured defaultbank, then by a
     * non-blank bankCode on the pay record, which wins.
     */
    String defaultbank = "";

    //查询路径
    String query_url = "";
    /**
     * The payment button image and its pixel size. A configured icon_width or icon_height replaces
     * the defaults only when it parses to a number above zero.
     */
    String icon = "images/btn_pay.gif";
    int icon_width = 162;
    int icon_height = 36;
    String extra_common_param = "";

    /**
     * This field holds the notify_id of the current callback in getFromBank; an empty value stops
     * verification with ERROR7.
     */
    String notify_id = "";
    /**
     * Alipay's own trade number from the callback. After verification it is stored as
     * tranSerialNo, which refund later needs.
     */
    String trade_no = "";

    public static final String PAYMENT_TYPE_PRODUCT = "1";

    /**
     * Checks the configuration in a fixed order and returns the first missing item's message as
     * the page text. It then signs the request and returns either the full GET URL or a POST form.
     * Any exception produces one generic configuration message instead.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        //地面店铺支付
        if (RealPayRecordUtil.isRealPayRec(payRec)) {
            // A real-pay record is delegated whole to AlipayRealPay, so none of this instance's
            // fields change.
            AlipayRealPay p = new AlipayRealPay();
            return p.getPayHTML(payRec);
        }

        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            String orderId = payRec.optString("orderId");
            // The order is read only for its aliasCode, which becomes the subject. If the order is
            // null, building the subject throws and the generic catch message is returned.
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            String paymentId = payRec.optString("paymentId");
            // The settings are keyed by paymentId. An empty map means nothing is configured for
            // this payment method, and the first check stops there.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if (!hm.containsKey("paygateway")) {
                msg = "支付宝服务类型参数paygateway没有配置，请与管理员联系！";
                return msg;
            }
            paygateway = (String) hm.get("paygateway");

            if (!hm.containsKey("service")) {
                msg = "支付宝服务类型参数service没有配置，请与管理员联系！";
                return msg;
            }
            service = (String) hm.get("service");

            if (!hm.containsKey("sign_type")) {
                msg = "支付宝服务类型参数sign_type没有配置，请与管理员联系！";
                return msg;
            }
            sign_type = (String) hm.get("sign_type");

            // The field is cleared before the presence check, so a failed check cannot leave a
            // charset from an earlier call on this instance.
            input_charset = "";
            if (!hm.containsKey("input_charset")) {
                msg = "支付宝服务类型参数input_charset没有配置，请与管理员联系！";
                return msg;
            }
            input_charset = (String) hm.get("input_charset");

            partner = "";
            if (!hm.containsKey("partner")) {
                msg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
                return msg;
            }
            partner = (String) hm.get("partner");

            key = "";
            if (!hm.containsKey("key")) {
                msg = "支付宝安全校验码参数key没有配置，请与管理员联系！";
                return msg;
            }
            key = (String) hm.get("key");

            if (!hm.containsKey("seller_email")) {
                msg = "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
                return msg;
            }
            seller_email = (String) hm.get("seller_email");


            //支付完成返回URL
            notify_url = "";
            if (hm.containsKey("notify_url")) {
                notify_url = (String) hm.get("notify_url");
            }
            return_url = "";
            if (hm.containsKey("return_url")) {
                return_url = (String) hm.get("return_url");
            }
            // Only one of the two callback URLs has to be configured. Both are then resolved
            // through PaymentUtil.getHttpUrl against /payment, and a blank result for either one
            // aborts.
            if (StringUtils.isBlank(notify_url) && StringUtils.isBlank(return_url)) {
                msg = "支付完成返回URL参数return_url或notify_url没有配置，请与管理员联系！";
                return msg;
            }

            return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
            if (StringUtils.isBlank(return_url)) {
                msg = "参数return_url配置不正确，请与管理员联系！";
                return msg;
            }
            notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
            if (StringUtils.isBlank(notify_url)) {
                msg = "参数notify_url配置不正确，请与管理员联系！";
                return msg;
            }

            // query_url is required here even though only getFromBank reads it, so a merchant
            // cannot render payments without it.
            if (!hm.containsKey("query_url")) {
                msg = "支付结果验证查询地址参数query_url没有配置，请与管理员联系！";
                return msg;
            }
            query_url = (String) hm.get("query_url");

            if (hm.containsKey("paymethod")) {
                paymethod = (String) hm.get("paymethod");
            }
            if (hm.containsKey("defaultbank")) {
                defaultbank = (String) hm.get("defaultbank");
            }
            if (hm.containsKey("show_url")) {
                show_url = (String) hm.get("show_url");
            }

            //支付按钮图标
            if (!hm.containsKey("icon")) {
                msg = "支付按扭图标url没有配置，请与管理员联系";
                return msg;
            }
            icon = (String) hm.get("icon");
            // Util.parseInt's result is applied only when it is positive. For example, a
            // configured "0" leaves the width at 162, while "200" sets it to 200.
            if (hm.containsKey("icon_width")) {
                String strIcon_width = (String) hm.get("icon_width");
                int icon_widthTmp = Util.parseInt(strIcon_width);
                if (icon_widthTmp > 0) {
                    icon_width = icon_widthTmp;
                }
            }
            if (hm.containsKey("icon_height")) {
                String strIcon_height = (String) hm.get("icon_height");
                int icon_heightTmp = Util.parseInt(strIcon_height);
                if (icon_heightTmp > 0) {
                    icon_height = icon_heightTmp;
                }
            }

            // The pay record id becomes Alipay's merchant trade number. query() sends the same
            // value as out_trade_no, so the query task can find this trade before any trade_no
            // exists.
            out_trade_no = payRec.optString("payRecId");
            body = "";

            StringBuffer subjectBuffer = new StringBuffer();
            subjectBuffer.append(order.optString("aliasCode"));

            subject = subjectBuffer.toString();
            // needPayMoneyAmount is a long in the unit that getFromBank compares against
            // multiply100 of the returned total_fee. getMoneyValue turns it into the decimal
            // string sent as total_fee.
            total_fee = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));

            // A non-blank bankCode on the pay record replaces the configured defaultbank for this
            // payment only, and it is signed.
            String bankCode = payRec.optString("bankCode");
            if (StringUtils.isNotBlank(bankCode)) {
                defaultbank = bankCode;
            }

            // createUrl_Post returns only the MD5 signature, which becomes the form's sign field.
            // Both calls sign the same parameter set, so their signatures are equal; the GET path
            // embeds its own copy.
            String ItemUrl_post = createUrl_Post(paygateway, service, sign_type, out_trade_no, input_charset,
                    partner, key, show_url, body, total_fee, payment_type, seller_email, subject, notify_url,
                    return_url, paymethod, defaultbank);

            String payActionUrl = createUrl_Get(paygateway, service, sign_type, out_trade_no, input_charset,
                    partner, key, show_url, body, total_fee, payment_type, seller_email, subject, notify_url,
                    return_url, paymethod, defaultbank);
            // An icon set on the pay record replaces the configured one. The icon is only
            // presentation and is not part of the signed data, so it can change after signing.
            String iconPath = payRec.optString("icon");
            if(StringUtils.isNotBlank(iconPath)){
                icon = iconPath;
            }
            // When isUrl is true, the caller receives the signed GET URL for its own redirect
            // instead of the HTML form.
            boolean isUrl = payRec.optBoolean("isUrl");
            if (isUrl) {
                html.append(payActionUrl);
            } else {
                // "_input_charset=" with the configured charset is appended directly to paygateway,
                // which therefore must end in "?" or "&".
                html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='" + paygateway + "_input_charset=" + input_charset + "'>");
                // Each field is added under the same blank check that createUrl_Post uses. This
                // keeps the posted parameters exactly the signed set, with _input_charset carried
                // in the action URL.
                if (StringUtils.isNotBlank(body)) {
                    html.append("<input name='body' type='hidden' value='" + body + "'>");
                }
                if (StringUtils.isNotBlank(notify_url)) {
                    html.append("<input name='notify_url' type='hidden' value='" + notify_url + "'>");
                }

                html.append("<input name='out_trade_no' type='hidden' value='" + out_trade_no + "'>");
                html.append("<input name='partner' type='hidden' value='" + partner + "'>");
                html.append("<input name='payment_type' type='hidden' value='" + payment_type + "'>");
                html.append("<input name='seller_email' type='hidden' value='" + seller_email + "'>");
                html.append("<input name='service' type='hidden' value='" + service + "'>");
                // The signature value comes from createUrl_Post, computed over the sorted
                // parameters plus the merchant key.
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
                if (StringUtils.isNotBlank(return_url)) {
                    html.append("<input name='return_url' type='hidden' value='" + return_url + "'>");
                }

                // The icon path is prefixed with ../, so it resolves one directory above the page
                // that embeds the form. Width and height go in as pixels.
                html = html.append("<input type='submit' id='alipayPayButton' class='alipayPayButton' value='' style='border:0px;background:url(../" + icon + "); width:" + icon_width + "px;height:" + icon_height + "px;cursor:pointer;'>");
                html.append("</form>");
            }
            //加入支付查询队列
            query(payRec);

        } catch (Exception e) {
            // Every failure inside the try block ends here with the same message, including a
            // missing order or a non-string configuration value.
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    /**
     * Handles Alipay's return or notify request for the pay record jPayRec. It returns "" on
     * success and an ERROR-numbered message otherwise; every exception becomes ERROR15. The order
     * of checks is: configuration keys, then notify_id, trade_no and sign being present, then the
     * notify check against query_url, then the recomputed signature, then trade_status, then the
     * amount. Real-pay records go to AlipayRealPay.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jPayRec, String strMs, String signMs) throws Exception {
        if (RealPayRecordUtil.isRealPayRec(jPayRec)) {
            return new AlipayRealPay().getFromBank(request, jPayRec, strMs, signMs);
        }
        Map params;
        String errorMsg = "";
        try {
            // getString throws when orderId is absent, so a pay record without an order id ends as
            // ERROR15.
            String orderId = jPayRec.getString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if (order != null) {

                //获取支付宝参数配置
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jPayRec.getString("paymentId"));
                if (hm.size() > 0) {
                    if (hm.containsKey("paygateway")) {
                        paygateway = (String) hm.get("paygateway");
                        if (hm.containsKey("partner")) {
                            partner = (String) hm.get("partner");
                            key = "";
                            if (hm.containsKey("key")) {
                                key = (String) hm.get("key");
                                input_charset = "";
                                if (hm.containsKey("input_charset")) {
                                    input_charset = (String) hm.get("input_charset");
                                    notify_id = "";
                                    // Each callback value must be present before anything is
                                    // verified. Without notify_id, trade_no and sign, the chain
                                    // stops with ERROR7, ERROR8 or ERROR9.
                                    notify_id = request.getParameter("notify_id");
                                    if (!StringUtils.isBlank(notify_id)) {
                                        trade_no = request.getParameter("trade_no");
                                        if (!StringUtils.isBlank(trade_no)) {
                                            sign = request.getParameter("sign");
                                            if (!StringUtils.isBlank(sign)) {
                                                notify_url = "";
                                                if (hm.containsKey("notify_url")) {
                                                    notify_url = (String) hm.get("notify_url");
                                                }

                                                if (hm.containsKey("query_url")) {
                                                    query_url = (String) hm.get("query_url");

                                                    // The verification URL is built by appending
                                                    // directly to query_url, so query_url needs a
                                                    // trailing separator. Only the exact response text
                                                    // "true" passes, and null or any other text gives
                                                    // ERROR11.
                                                    String alipayNotifyURL = query_url + "partner=" + partner + "&notify_id=" + request.getParameter("notify_id");
                                                    String responseTxt = Alipay_fuction.checkurl(alipayNotifyURL);
                                                    if (responseTxt != null && responseTxt.equals("true")) {
                                                        // Every request parameter is copied into the map,
                                                        // including sign itself. Multi-valued parameters are
                                                        // joined with commas: a=1&a=2 becomes "1,2".
                                                        // Alipay_fuction.sign decides which entries enter
                                                        // the signature.
                                                        params = new ConcurrentHashMapExt();
                                                        Map requestParams = request.getParameterMap();
                                                        for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
                                                            String name = (String) iter.next();
                                                            String[] values = (String[]) requestParams.get(name);
                                                            String valueStr = "";
                                                            for (int i = 0; i < values.length; i++) {
                                                                valueStr = (i == values.length - 1) ? valueStr + values[i] : valueStr + values[i] + ",";
                                                            }
                                                            params.put(name, valueStr);
                                                        }
                                                        // The signature is recomputed with the configured
                                                        // key and charset. A null result gives ERROR12, and
                                                        // a mismatch with the received sign gives ERROR12 as
                                                        // well.
                                                        String mysign = Alipay_fuction.sign(params, key, input_charset);
                                                        if (mysign != null) {
                                                            if (mysign.equals(sign)) {
                                                                //交易状态
                                                                String trade_status = request.getParameter("trade_status");
                                                                if (mysign.equals(sign)) {
                                                                    if (responseTxt.equals("true")) {
                                                                        // Any of the three statuses counts as paid, and any
                                                                        // other value gives ERROR13. A missing trade_status
                                                                        // throws on equals and ends as ERROR15.
                                                                        if (trade_status.equals("WAIT_SELLER_SEND_GOODS") || trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS")) {

                                                                            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                                                                            String userId = jBuyInfo.optString("userId");
                                                                            //保存初始化交易流水号到订单的付款详情信息
                                                                            String tranSerialNo = trade_no;
                                                                            // The returned total_fee is converted to the stored
                                                                            // long unit. If it differs from the record's
                                                                            // needPayMoneyAmount, processing stops with ERROR16
                                                                            // before the order is modified.
                                                                            String amt = request.getParameter("total_fee");
                                                                            long payMoneyAmount = PriceUtil.multiply100(amt);
                                                                            if (payMoneyAmount != jPayRec.optLong("needPayMoneyAmount")) {
                                                                                errorMsg = "ERROR16，支付金额与待付款金额不一致，请与管理员联系！";
                                                                                return errorMsg;
                                                                            }

                                                                            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                                                                            // The record is marked paid: the paid amount is set,
                                                                            // the amount due is zeroed, Alipay's trade_no is
                                                                            // stored as tranSerialNo, and the state becomes "1".
                                                                            JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
                                                                            //设置该笔付款交易记录的已付款金额
                                                                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                                                                            //设置该笔付款交易记录的待付款金额
                                                                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
                                                                            //设置交易号
                                                                            newPayRec.put("tranSerialNo", tranSerialNo);
                                                                            newPayRec.put("state", "1");
                                                                            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                                                                            //订单付款详情
                                                                            JSONObject jPayDetails = new JSONObject();
                                                                            // One timestamp serves as both createTime and
                                                                            // payTime, because the payment is recorded at the
                                                                            // moment the callback is verified.
                                                                            String curTime = String.valueOf(System.currentTimeMillis());
                                                                            OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                                                                            jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                                                                            jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                                                                            jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                                                                            jPayDetails.put("tranSerialNo", tranSerialNo);
                                                                            jPayDetails.put("state", "1");
                                                                            jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                                                                            jPayDetails.put("createTime", curTime);
                                                                            jPayDetails.put("payTime", curTime);
                                                                            OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                                                                            JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                                                                            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                                                                            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                                                                            //设置好新版Order中的相关信息
                                                                            totalOrderNeedPayPrice -= payMoneyAmount;
                                                                            if (totalOrderNeedPayPrice < 0) {
                                                                                totalOrderNeedPayPrice = 0;
                                                                            }
                                                                            totalOrderPayPrice += payMoneyAmount;
                                                                            //设置订单价格相关信息
                                                                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                                                                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                                                                            //更新订单
                                                                            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                                                                            //如果总的支付价格大于0则订单仍然保持待支付状态
                                                                            if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                                                                                boolean isOk = paySuccess(request, orderId, userId);
                                                                                if (isOk) {
                                                                                    return errorMsg;
                                                                                } else {
                                                                                    // In this case the order update is already saved;
                                                                                    // only the status change done by paySuccess failed,
                                                                                    // so the payment stays recorded.
                                                                                    errorMsg = "修改订单状态失败，请与管理员查正!";
                                                                                }
                                                                            }
                                                                        } else {
                                                                            errorMsg = "ERROR13，订单支付失败";
                                                                        }
                                                                    } else {
                                                                        errorMsg = "ERROR14，sign匹配验证失败";
                                                                    }
                                                                } else {
                                                                    errorMsg = "ERROR14，sign匹配验证失败";
                                                                }
                                                            } else {
                                                                errorMsg = "ERROR12，支付宝sign签名失败，请与管理员联系！";
                                                            }
                                                        } else {
                                                            errorMsg = "ERROR12，支付宝sign签名失败，请与管理员联系！";
                                                        }
                                                    } else {
                                                        errorMsg = "ERROR11，支付宝ATN验证失败，请与管理员联系！";
                                                    }
                                                } else {
                                                    errorMsg = "ERROR10，支付结果验证查询地址参数query_url没有配置，请与管理员联系！";
                                                }
                                            } else {
                                                errorMsg = "ERROR9，支付宝答名sign返回为空，请与管理员联系！";
                                            }
                                        } else {
                                            errorMsg = "ERROR8，支付宝内部交易流水号trade_no返回为空，请与管理员联系！";
                                        }
                                    } else {
                                        errorMsg = "ERROR7，支付宝内部通知流水号notify_id返回为空，请与管理员联系！";
                                    }
                                } else {
                                    errorMsg = "ERROR6，支付宝服务类型参数input_charset没有配置，请与管理员联系！";
                                }
                            } else {
                                errorMsg = "ERROR5，支付宝安全校验码参数key没有配置，请与管理员联系！";
                            }
                        } else {
                            errorMsg = "ERROR4，支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
                        }
                    } else {
                        errorMsg = "ERROR3，支付宝服务类型参数paygateway没有配置，请与管理员联系！";
                    }
                } else {
                    errorMsg = "ERROR2，支付接口参数没有配置，请与管理员联系";
                }
            } else {
                errorMsg = "ERROR1，订单不存在，请与管理员联系";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "ERROR15，支付宝通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    /**
     * 支付宝即时到帐退款
     *
     * @param jRefundRec 退款信息
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        //地面店铺支付
        String realPayRecId = jRefundRec.optString("realPayRecId");
        // Real-pay refunds are recognised by realPayRecId, not by the pay record itself, and are
        // passed to AlipayRealPay unchanged.
        if (RealPayRecordUtil.isRealPayRec(realPayRecId)) {
            AlipayRealPay alipayRealPay = new AlipayRealPay();
            return alipayRealPay.refund(jRefundRec);
        }
        // Progress notes are collected in this buffer for each step, but the method returns only
        // the JSON result.
        StringBuffer bufferLogs = new StringBuffer();

        JSONObject jResult = new JSONObject();
        try {
            long currTime = System.currentTimeMillis();
            String payRecId = jRefundRec.optString("payRecId");
            bufferLogs.append(DateUtil.getLongDate(currTime) + " 支付宝即时到帐退款开始,支付Id为" + payRecId + "\n");

            // Each missing item stops the refund with a false result before Alipay is contacted.
            // The checks run in order: payRecId, order id, order, pay record, tranSerialNo,
            // amount, refund doc, refund record.
            if (StringUtils.isBlank(payRecId)) {
                bufferLogs.append("退款信息参数payRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 payRecId ，请与管理员联系！");
            }

            String orgOrderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
            if (StringUtils.isBlank(orgOrderId)) {
                bufferLogs.append("订单内部Id orderId不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到payRecId:" + payRecId + "对应的订单，请与管理员联系！");
            }

            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orgOrderId);
            if (jOrder == null) {
                bufferLogs.append("订单不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到订单ID是:" + orgOrderId + "对应的订单，请与管理员联系！");
            }
            JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(jOrder, payRecId);
            if (jPayRec == null) {
                bufferLogs.append("订单PayRec不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到payRecId:" + payRecId + "的支付信息，请与管理员联系！");
            }
            // tranSerialNo is the trade_no saved by getFromBank. Alipay's refund detail identifies
            // the trade by it, so an unpaid record cannot be refunded.
            String tranSerialNo = jPayRec.optString("tranSerialNo");
            if (StringUtils.isBlank(tranSerialNo)) {
                bufferLogs.append("订单支付的jPayRec的交易流水号不存在\n");
                return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
            }

            // The amount is read from the caller's copy before that copy is replaced by the stored
            // record below. Zero, negative or missing values are rejected.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            //检查退款订单信息是否存在
            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("退款单refundDocId为" + refundDocId + "\n");
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }

            //获取退款记录信息
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // From here on, state and remark come from the refund record stored in the refund doc,
            // not from the object the caller passed in.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            //查看是否已退款成功
            String state = jRefundRec.optString("state");
            // State "1" means an earlier refund succeeded. Success is returned without another
            // request, so a repeated call does not refund twice.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            //将金额格式转成界面显示的金额格式并保留两位小数
            String amount = PriceUtil.divide100(refundMoney);
            String remark = jRefundRec.optString("remark");
            //流水号^退款金额^退款理由
            String detail_data = tranSerialNo + "^" + amount + "^" + remark;
            //退款日期 时间格式 yyyy-MM-dd HH:mm:ss
            String refund_date = DateUtil.getStringDate(currTime, "yyyy-MM-dd HH:mm:ss");
            //必填，每进行一次即时到账批量退款，都需要提供一个批次号
            String currDate = DateUtil.getStringDate(currTime, "yyyyMMdd");
            // The batch number is the day in yyyyMMdd followed by six random digits, 14 characters
            // in total. It is also the key saved below for matching later results to this record.
            String batch_no = currDate + RandomStringUtils.randomNumeric(6);

            /////-----------/初始化参数/-----------/////
            //获取支付宝参数配置
            String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Unlike getPayHTML, these settings are read without presence checks, so a missing
            // value is passed on as null.
            partner = (String) hm.get("partner");
            input_charset = (String) hm.get("input_charset");
            sign_type = (String) hm.get("sign_type");
            key = (String) hm.get("key");
            String refundNotifyUrl = (String) hm.get("refundNotifyUrl");
            String refundDbackNotifyUrl = (String) hm.get("refundDbackNotifyUrl");

            // AlipayConfig is written through static setters and read back as static fields. The
            // values set here are therefore shared with every other user of AlipayConfig in the
            // process.
            AlipayConfig.setPartner(partner);
            AlipayConfig.setInput_charset(input_charset);
            AlipayConfig.setKey(key);
            AlipayConfig.setSign_type(sign_type);

            //把请求参数打包成数组
            Map<String, String> sParaTemp = new HashMap<String, String>();
            // batch_num is "1" because detail_data carries exactly one refund entry. Blank notify
            // URLs are sent as empty strings rather than left out.
            sParaTemp.put("service", "refund_fastpay_by_platform_nopwd");
            sParaTemp.put("partner", AlipayConfig.partner);
            sParaTemp.put("_input_charset", AlipayConfig.input_charset);
            sParaTemp.put("notify_url", StringUtils.isBlank(refundNotifyUrl) ? "" : refundNotifyUrl);
            sParaTemp.put("dback_notify_url", StringUtils.isBlank(refundDbackNotifyUrl) ? "" : refundDbackNotifyUrl);
            sParaTemp.put("batch_no", batch_no);
            sParaTemp.put("refund_date", refund_date);
            sParaTemp.put("batch_num", "1");
            sParaTemp.put("detail_data", detail_data);
            bufferLogs.append("请求参数为：" + sParaTemp.toString() + "\n");

            //建立请求
            String returnData = AlipaySubmit.buildRequest("", "", sParaTemp);
            //返回XML格式的数据结果
            bufferLogs.append("请求返回数据为：" + returnData + "\n");

            //解析返回数据结果
            Map<String, String> resultMap = QueryHelper.parseReturnDataResult(returnData, "//alipay/*");

            //根据是否成功退款返回需要的信息
            String isSuccess = resultMap.get("is_success");
            String msg = "";
            // "T" and "P" both continue and mark the record as processing. Any other value,
            // including a missing one, returns failure with Alipay's error code and leaves the
            // refund doc unchanged.
            if (StringUtils.equals("T", isSuccess)) {
                bufferLogs.append("请求退款申请成功\n");
                msg = "请求退款申请成功";
            } else if (StringUtils.equals("P", isSuccess)) {
                bufferLogs.append("请求退款申请处理中\n");
                msg = "请求退款申请处理中";
            } else {
                String errorCode = resultMap.get("error");
                bufferLogs.append("请求退款申请失败，错误代码为" + errorCode + "\n");
                return QueryHelper.getReturnInfo(false, "请求退款申请失败，错误代码为" + errorCode);
            }

            //更新退款信息
            jRefundRec.put("state", "2");   //退款处理中状态
            // The record is appended only when the list is empty. Otherwise the updated record is
            // expected to already be one of jRefundInfo's elements.
            if (jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo", jRefundInfo);
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            //更新退款单
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

            //保存<批次号,退款记录id>关联关系
            AlipayRefundUtil.saveRefundRecIdRelation(batch_no, refundRecId);

            //加入退款同步查询任务队列
            String payInterfaceId = OrderPayRecUtil.getPayRecPayInterfaceId(jPayRec);
            JSONObject jParams = new JSONObject();
            jParams.put("payInterfaceId", payInterfaceId);
            jParams.put("payRecId", payRecId);
            jParams.put("partnerId", AlipayConfig.partner);
            jParams.put("charset", AlipayConfig.input_charset);
            jParams.put("key", AlipayConfig.key);
            jParams.put("signType", AlipayConfig.sign_type);
            jParams.put("batch_no", batch_no);
            jParams.put("refundRecId", refundRecId);
            jParams.put("realPayRecId", realPayRecId);
            // The task receives the credentials read back from AlipayConfig, the batch number and
            // both record ids, so it can query Alipay without this instance.
            AlipayQueryForRefundTask.addTaskQueue(jParams.toString());

            jResult.put("success", true);
            jResult.put("msg", msg);
            return jResult;
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        }
    }

    /**
     * 往支付宝查询队列进行订单支付同步的任务
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Reloads the merchant settings for the pay record's paymentId and queues one
        // AlipayQueryTask entry. It returns a true result once the entry is queued, and a false
        // one with the exception message otherwise.
        try {
            String paymentId = jPayRec.optString("paymentId");

            //获取支付宝参数配置
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // No presence checks are made here. A missing setting arrives as null, and
            // JSONObject.put with a null value leaves that key out of jParam.
            partner = (String) hm.get("partner");
            input_charset = (String) hm.get("input_charset");
            sign_type = (String) hm.get("sign_type");
            key = (String) hm.get("key");

            JSONObject jParam = new JSONObject();
            jParam.put("partnerId", partner);
            jParam.put("charset", input_charset);
            jParam.put("key", key);
            jParam.put("signType", sign_type);
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("payRecId"));

            //未返回流水号,使用支付记录Id作为商户订单号进行查询
            jParam.put("trade_no", "");
            jParam.put("out_trade_no", jPayRec.optString("payRecId"));

            AlipayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * Only queues a download task for the given payment and date. A blank paymentId or date is
     * ignored, with no task queued and no error raised.
     */
    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {
        if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
            JSONObject jParam = new JSONObject();
            jParam.put("date", date);
            jParam.put("paymentId", paymentId);
            AlipayAccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    /**
     * Loads the stored account file's bytes, opens them as a ZIP, and reads the first entry whose
     * name ends in ".txt". It returns null when the file record, its fileId or its bytes are
     * missing.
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

        //获取是否存在该对象
        byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        InputStream inStreamFile = null;
        InputStream inputStream = new ByteArrayInputStream(bytes);

        // The given encoding is applied to ZIP entry names and comments; the same encoding is used
        // later to read the text itself.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName(encoding));

        ZipEntry entry = zis.getNextEntry();
        while (entry != null) {
            //只读取.txt后缀的文件
            if (StringUtils.endsWithAny(entry.getName(), new String[]{".txt"})) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int n = 0;
                // read returns -1 at the end of the current entry, so this loop copies exactly one
                // entry's bytes into memory.
                while ((n = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
                inStreamFile = new ByteArrayInputStream(bos.toByteArray());
                break;
            }
            entry = zis.getNextEntry();
        }
        // The ZIP stream is closed before the text is parsed, which works because the chosen entry
        // was already copied into a byte array.
        zis.close();

        //获取文件内容
        return FileReaderUtil.readTextFromStream(inStreamFile, encoding);
    }

    /**
     * Builds the same parameter map as createUrl_Get and returns only the MD5 of getContent's
     * string. paygateway and sign_type are accepted but are not part of the signed data.
     */
    public static String createUrl_Post(String paygateway, String service, String sign_type, String out_trade_no, String input_charset, String partner, String key, String show_url, String body, String total_fee, String payment_type, String seller_email, String subject, String notify_url, String return_url, String paymethod, String defaultbank) {
        Map params = new ConcurrentHashMapExt();
        params.put("service", service);
        params.put("partner", partner);
        params.put("subject", subject);

        // body, show_url, return_url, notify_url and defaultbank enter the map only when
        // non-blank. The form in getPayHTML posts under the same conditions, so both sides stay
        // aligned.
        if (StringUtils.isNotBlank(body)) {
            params.put("body", body);
        }
        params.put("out_trade_no", out_trade_no);
        params.put("total_fee", total_fee);

        if (StringUtils.isNotBlank(show_url)) {
            params.put("show_url", show_url);
        }
        params.put("payment_type", payment_type);
        params.put("seller_email", seller_email);

        if (StringUtils.isNotBlank(return_url)) {
            params.put("return_url", return_url);
        }
        if (StringUtils.isNotBlank(notify_url)) {
            params.put("notify_url", notify_url);
        }
        params.put("paymethod", paymethod);
        if (StringUtils.isNotBlank(defaultbank)) {
            params.put("defaultbank", defaultbank);
        }
        // _input_charset is signed like any other parameter, although the form sends it in the
        // action URL instead of as a field.
        params.put("_input_charset", input_charset);

        String ItemUrl = getContent(params, key);
        // The charset given to Md5Encrypt.md5 affects the result whenever subject or other values
        // contain non-ASCII text, so it must match the charset declared to the gateway.
        return Md5Encrypt.md5(ItemUrl, input_charset);
    }

    /**
     * Returns paygateway, then every signed parameter URL-encoded with the given charset, then
     * sign and sign_type. For example, the result looks like
     * gateway?service=...&partner=...&sign=S&sign_type=MD5.
     */
    public static String createUrl_Get(String paygateway, String service, String sign_type, String out_trade_no,
                                       String input_charset, String partner, String key, String show_url,
                                       String body, String total_fee, String payment_type, String seller_email,
                                       String subject, String notify_url, String return_url, String paymethod,
                                       String defaultbank) {
        Map params = new ConcurrentHashMapExt();
        params.put("service", service);
        params.put("partner", partner);
        params.put("subject", subject);

        if (StringUtils.isNotBlank(body)) {
            params.put("body", body);
        }
        params.put("out_trade_no", out_trade_no);
        params.put("total_fee", total_fee);

        if (StringUtils.isNotBlank(show_url)) {
            params.put("show_url", show_url);
        }
        params.put("payment_type", payment_type);
        params.put("seller_email", seller_email);

        if (StringUtils.isNotBlank(return_url)) {
            params.put("return_url", return_url);
        }
        if (StringUtils.isNotBlank(notify_url)) {
            params.put("notify_url", notify_url);
        }
        params.put("paymethod", paymethod);
        if (StringUtils.isNotBlank(defaultbank)) {
            params.put("defaultbank", defaultbank);
        }
        params.put("_input_charset", input_charset);

        String ItemUrl = getContent(params, key);
        String sign = Md5Encrypt.md5(ItemUrl, input_charset);
        String parameter = "";
        parameter += paygateway;
        // The URL lists keys in the map's own iteration order. Sorting is needed only for the
        // signed string, and that was already built above.
        List keys = new ArrayList(params.keySet());
        for (int i = 0; i < keys.size(); i++) {
            try {
                // Values are encoded with input_charset, but keys are not. If encoding fails, that
                // parameter is dropped while the rest and the signature stay.
                parameter += (keys.get(i) + "=" + URLEncoder.encode((String) params.get(keys.get(i)), input_charset) + "&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Every loop pass ends with "&", so sign can follow directly. sign and sign_type are
        // appended after signing, and neither is signed.
        parameter += "sign=" + sign + "&sign_type=" + sign_type;
        return parameter;
    }

    /**
     * Sorts the keys in natural String order, joins them as key=value with "&", and appends the
     * private key with no separator. For example, {b=2, a=1} with key K gives "a=1&b=2K", and an
     * empty map gives just the key.
     */
    public static String getContent(Map params, String privateKey) {
        List keys = new ArrayList(params.keySet());
        Collections.sort(keys);

        String prestr = "";

        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            // Values are concatenated raw, without URL encoding, so the signature covers the plain
            // text while the GET URL carries the encoded form.
            String value = (String) params.get(key);

            if (i == keys.size() - 1) {
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }

        return prestr + privateKey;
    }


}
