/*
 * Builds a signed payment request for a bank gateway and handles the gateway's signed callback for
 * the same payment. getPayHTML loads the merchant's settings by paymentId and checks the required
 * ones. It copies them into instance fields, fills a parameter map, signs it with the merchant key
 * and returns an HTML form that posts to the gateway URL with the parameters as a query string.
 * getFromBank collects the callback parameters and checks their signature with the same key. On a
 * successful status it marks the real pay record paid. Failures in both methods come back as a
 * message string rather than an exception, and refund and query return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cmbcUtil.SignHelper;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CmbcRealPay extends AbstractPayInterface {

    /**
     * Base gateway URL that the encoded query string is appended to; filled from the merchant
     * parameters on each getPayHTML call.
     */
    private String paygateway = "";

    /**
     * Fixed values sent in every request; input_charset matches the utf-8 used when URL-encoding
     * the values below.
     */
    private String service = "create_direct_pay_by_user";
    private String partner_id;
    private String input_charset = "utf-8";
    private String sign_type = "MD5";
    private String notify_url;

    /**
     * Per-request values set from the pay record and order in getPayHTML. Optional ones keep their
     * initializer, or whatever an earlier call on this instance set, when the merchant parameters
     * lack them.
     */
    private String out_trade_no;
    private String subject = "";
    private String buyer_email = "";
    private String seller_email;
    private String amount;
    private String body = "";
    private String show_url = "";
    private String payMethod = "bankPay";
    private String default_bank = "";
    private String royalty_parameters = "";
    private String return_url;
    /**
     * Merchant secret passed to SignHelper.sign; it is never put into the parameter map, so it
     * does not appear in the gateway URL.
     */
    private String key = "";


    @Override
    public String getPayHTML(JSONObject jRealPayRec)
            throws Exception {
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(jRealPayRec.optString("orderIds"));
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
            // No merchant parameters at all: the caller receives this message text in place of the
            // form HTML.
            if (hm.size() <= 0) {
                msg = "参数没有配置，请与管理员联系";
                return msg;
            } else {
                if (!hm.containsKey("paygateway")) {
                    msg = "参数paygateway没有配置，请与管理员联系！";
                    return msg;
                }
                // Required settings are checked in the order paygateway, partner_id, key,
                // seller_email, so the first missing one decides which message is returned.
                paygateway = (String) hm.get("paygateway");

                if (!hm.containsKey("partner_id")) {
                    msg = "参数partner_id没有配置，请与管理员联系！";
                    return msg;
                }
                partner_id = (String) hm.get("partner_id");
                if (!hm.containsKey("key")) {
                    msg = "安全校验码参数key没有配置，请与管理员联系！";
                    return msg;
                }
                key = (String) hm.get("key");
                if (!hm.containsKey("seller_email")) {
                    msg = "帐户参数seller_email没有配置，请与管理员联系！";
                    return msg;
                }
                seller_email = (String) hm.get("seller_email");
                if (hm.containsKey("notify_url"))
                    notify_url = (String) hm.get("notify_url");
                if (hm.containsKey("return_url"))
                    return_url = (String) hm.get("return_url");
                // At least one of notify_url and return_url must be non-blank; the other may stay
                // empty.
                if (StringUtils.isBlank(notify_url) && StringUtils.isBlank(return_url)) {
                    msg = "支付完成返回URL参数return_url或notify_url没有配置，请与管理员联系！";
                    return msg;
                }
                if (StringUtils.isNotBlank(return_url)) {
                    // The configured value is passed through PaymentUtil.getHttpUrl with
                    // "/payment", and a blank result counts as a bad configuration.
                    return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
                    if (StringUtils.isBlank(return_url)) {
                        msg = "参数return_url配置不正确，请与管理员联系！";
                        return msg;
                    }
                }

                if (StringUtils.isNotBlank(notify_url)) {
                    notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
                    if (StringUtils.isBlank(notify_url)) {
                        msg = "参数notify_url配置不正确，请与管理员联系！";
                        return msg;
                    }
                }

                if (hm.containsKey("payMethod"))
                    payMethod = (String) hm.get("payMethod");
                if (hm.containsKey("default_bank"))
                    default_bank = (String) hm.get("default_bank");
                if (hm.containsKey("show_url"))
                    show_url = (String) hm.get("show_url");

            }

            out_trade_no = jRealPayRec.optString("outerId");
            subject = jOrder.optString("aliasCode");
            // needPayMoneyAmount is read as a long and formatted by PriceUtil.getMoneyValue;
            // getFromBank converts the paid amount back with PriceUtil.multiply100.
            amount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
            body = "请查看订单详情";

            // Every field is added, including empty ones such as buyer_email and
            // royalty_parameters, so all of them take part in signing and appear in the URL.
            Map params = new ConcurrentHashMapExt();
            params.put("service", service);
            params.put("partner_id", partner_id);
            params.put("sign_type", sign_type);
            params.put("out_trade_no", out_trade_no);
            params.put("amount", amount);
            params.put("payMethod", payMethod);
            params.put("seller_email", seller_email);
            params.put("notify_url", notify_url);
            params.put("subject", subject);
            params.put("buyer_email", buyer_email);
            params.put("body", body);
            params.put("show_url", show_url);
            params.put("default_bank", default_bank);
            params.put("royalty_parameters", royalty_parameters);
            params.put("return_url", return_url);
            params.put("input_charset", input_charset);

            // The signature is computed before "sign" itself is added, so it covers every other
            // entry in the map.
            String sign = SignHelper.sign(params, key);
            params.put("sign", sign);

            // Builds name=value pairs joined by "&" in the map's iteration order, URL-encoding
            // each value as utf-8.
            Set entrySet = params.entrySet();
            Iterator it = entrySet.iterator();
            StringBuffer tailString = new StringBuffer();
            while (it.hasNext()) {

                Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                tailString.append(entry.getKey());
                tailString.append("=");
                tailString.append(URLEncoder.encode(entry.getValue(), "utf-8"));
                tailString.append("&");
            }
            // Drops the trailing "&"; the map always holds the entries added above, so the buffer
            // is never empty here.
            tailString.deleteCharAt(tailString.length() - 1);
            String serviceUrl = paygateway + "?" + tailString.toString();
            // The parameters travel in the action URL's query string even though the form uses
            // method post; the user must press the submit button.
            html.append("<form name='payOrderForm' id=\"payOrderForm\"  method='post' action='" + serviceUrl + "'>");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");
        } catch (Exception e) {
            // Any exception during order lookup, signing or encoding produces this generic message
            // instead of HTML.
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs)
            throws Exception {
        String errorMsg = "";
        try {
            // The gateway's signature is read from md5_sign, falling back to sign when md5_sign is
            // blank.
            String md5_sign = request.getParameter("md5_sign");
            if (StringUtils.isBlank(md5_sign)) {
                md5_sign = request.getParameter("sign");
            }

            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
            // Uses the same merchant key that getPayHTML used to sign the outgoing request.
            String key = "";
            if (hm.containsKey("key"))
                key = (String) hm.get("key");
            Map params = new ConcurrentHashMapExt();
            Map requestParams = request.getParameterMap();
            // Every request parameter is copied into the map passed to checkSign, whatever its
            // name.
            for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                String[] values = (String[]) requestParams.get(name);
                // multiple values of one parameter are joined with commas
                String valueStr = "";
                // For values {"a","b"} this yields "a,b"; a single value is kept as it is.
                for (int i = 0; i < values.length; i++) {
                    valueStr = (i == values.length - 1) ? valueStr + values[i] : valueStr + values[i] + ",";
                }
                params.put(name, valueStr);
            }

            boolean isPass = SignHelper.checkSign(params, key, md5_sign);
            if (isPass) {
                String is_success = request.getParameter("is_success");
                String trade_status = request.getParameter("trade_status");
                // Any one of these three conditions is enough to record the payment as paid.
                if ("T".equals(is_success) || "TRADE_PAYED".equals(trade_status) || "TRADE_FINISHED".equals(trade_status)) {
                    String pay_order_no = request.getParameter("pay_order_no");
                    String tranSerialNo = pay_order_no;
                    String amt = request.getParameter("total_fee");
                    // total_fee comes back as a money string and is converted to the long form
                    // used by the pay record.
                    long payMoneyAmount = PriceUtil.multiply100(amt);
                    String id = jRealPayRec.optString("id");
                    jRealPayRec.put("bankSN", tranSerialNo);

                    BigDecimal amountBigDec = new BigDecimal(payMoneyAmount);
                    jRealPayRec.put("paidMoneyAmount", amountBigDec);
                    // The updated JSON is converted into a RealPayRecord bean, then its state and
                    // paid time are set before it is saved under the record's id.
                    RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(jRealPayRec.toString().getBytes("utf-8"), RealPayRecord.class);
                    rpr.setPayState("paid");
                    rpr.setPaidTime(System.currentTimeMillis());
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
                } else {
                    errorMsg = "交易验证失败";
                    return errorMsg;
                }
            } else {
                errorMsg = "sign签名失败，请与管理员联系！";
                return errorMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "通知处理失败，请与管理员联系";
            return errorMsg;
        }
        // An empty string means the callback was verified and recorded; every other path returns a
        // message.
        return errorMsg;

    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {


        // Refunds are not supported by this gateway integration; callers receive null.
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Status queries are likewise not supported and return null.
        return null;
    }
}
