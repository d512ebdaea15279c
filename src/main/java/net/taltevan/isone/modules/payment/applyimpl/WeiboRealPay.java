/*
 * Builds the outgoing payment request for a gateway from per-payment merchant settings, and
 * processes that gateway's payment notification. getPayHTML loads the settings for the record's
 * paymentId into the instance fields, then returns either a signed GET URL or an HTML form that
 * posts to gateWay. getSign and createUrl_Get share one signing scheme through getContent: sorted
 * key=value pairs joined by &, the secret key appended, then MD5. getFromBank reloads key and
 * input_charset, rebuilds the request parameters, checks the sign and, on a success status, marks
 * the RealPayRecord as paid. Both entry points report problems by returning a message string
 * instead of throwing.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class WeiboRealPay extends AbstractPayInterface {

    //微博支付
    private String gateWay = "http://api.sc.weibo.com/v2/pay/pay";
    /**
     * These fields start with defaults and are overwritten from configuration on each call. An
     * optional setting missing from the configuration leaves whatever value this instance already
     * holds.
     */
    private String source = "";
    private String seller_id = "";
    private String sign_type = "md5";
    /**
     * The default channel "102" is the one that makes uid mandatory in getPayHTML.
     */
    private String pay_channel = "102";
    private String pay_type = "1";
    private String it_b_pay = "";
    private String uid = "";
    private String notify_url = "";
    private String show_url = "";
    /**
     * Secret appended to the signature source text. It is never sent as a request parameter.
     */
    private String key = "";
    private String input_charset = "utf-8";

    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            // Settings are keyed by the record's paymentId. An empty map means nothing is
            // configured, and the method returns the message in the final else branch.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
            if (hm.size() > 0) {
                if (!hm.containsKey("gateWay")) {
                    msg = "支付网关参数没有配置，请与管理员联系";
                    return msg;
                } else {
                    gateWay = (String) hm.get("gateWay");
                }
                if (!hm.containsKey("appkey")) {
                    msg = "参数appkey没有配置，请与管理员联系";
                    return msg;
                } else {
                    // The configured appkey is what goes out under the parameter name source.
                    source = (String) hm.get("appkey");
                }
                if (!hm.containsKey("seller_id")) {
                    msg = "参数seller_id没有配置，请与管理员联系";
                    return msg;
                } else {
                    seller_id = (String) hm.get("seller_id");
                }
                if (!hm.containsKey("pay_channel")) {
                    msg = "参数pay_channel没有配置，请与管理员联系";
                    return msg;
                } else {
                    pay_channel = (String) hm.get("pay_channel");
                }
                if (!hm.containsKey("key")) {
                    msg = "参数key没有配置，请与管理员联系";
                    return msg;
                } else {
                    key = (String) hm.get("key");
                }
                if (hm.containsKey("notify_url")) {
                    notify_url = (String) hm.get("notify_url");
                }
                // The value is passed through PaymentUtil.getHttpUrl with "/payment" even when it
                // was never configured, and only the result is checked for blank.
                notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
                if (StringUtils.isBlank(notify_url)) {
                    msg = "参数notify_url没有配置，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("show_url")) {
                    show_url = (String) hm.get("show_url");
                }
                show_url = PaymentUtil.getHttpUrl(show_url, "/payment");
                if (StringUtils.isBlank(show_url)) {
                    msg = "参数show_url没有配置，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("pay_type")) {
                    pay_type = (String) hm.get("pay_type");
                }
                if (hm.containsKey("it_b_pay")) {
                    it_b_pay = (String) hm.get("it_b_pay");
                }
                if (hm.containsKey("uid")) {
                    uid = (String) hm.get("uid");
                }
                if (hm.containsKey("input_charset")) {
                    input_charset = (String) hm.get("input_charset");
                }

                // uid is required only on channel "102". On other channels a blank uid is simply
                // left out of both the signature and the form.
                if (StringUtils.equals(pay_channel, "102")) {
                    if (StringUtils.isBlank(uid)) {
                        msg = "参数uid没有配置，请与管理员联系";
                        return msg;
                    }
                }


                // The subject sent to the gateway is the order's aliasCode. out_trade_no is the
                // record's outerId.
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(jRealPayRec.optString("orderIds"));
                String subject = jOrder.optString("aliasCode");
                String out_trade_no = jRealPayRec.optString("outerId");
                // body, extra and royalty are empty here. getSign therefore leaves them out of the
                // signed text, while the form still posts them as empty fields.
                body = "";
                String extra = "";
                String royalty = "";
                // total_fee is the text form of the long needPayMoneyAmount. The same string is
                // both signed and sent, so the two must stay identical.
                String total_fee = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
                boolean isUrl = jRealPayRec.optBoolean("isUrl");//true用连接访问
                // When isUrl is true, the caller gets a bare GET URL instead of HTML.
                if (isUrl) {
                    String payUrl_Get = createUrl_Get(gateWay, source, seller_id, notify_url, show_url, out_trade_no, subject, body, pay_channel, pay_type, total_fee, it_b_pay, extra, royalty, uid, input_charset, key, sign_type);
                    html.append(payUrl_Get);
                } else {
                    //跳转到支付页面,传递参数
                    String sign = getSign(source, seller_id, notify_url, show_url, out_trade_no, subject, body, pay_channel, pay_type, total_fee, it_b_pay, extra, royalty, uid, input_charset, key);

                    // Each hidden field carries exactly the value that went into getSign. Changing
                    // a value here without changing the signed value makes the signature no longer
                    // match.
                    html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\"" + gateWay + "\">");
                    html.append("<input name='source' type='hidden' value='" + source + "'>");
                    html.append("<input name='seller_id' type='hidden' value='" + seller_id + "'>");
                    html.append("<input name='sign_type' type='hidden' value='" + sign_type + "'>");
                    html.append("<input name='sign' type='hidden' value='" + sign + "'>");
                    html.append("<input name='notify_url' type='hidden' value='" + notify_url + "'>");
                    html.append("<input name='show_url' type='hidden' value='" + show_url + "'>");
                    html.append("<input name='out_trade_no' type='hidden' value='" + out_trade_no + "'>");
                    html.append("<input name='subject' type='hidden' value='" + subject + "'>");
                    html.append("<input name='body' type='hidden' value='" + body + "'>");
                    html.append("<input name='pay_channel' type='hidden' value='" + pay_channel + "'>");
                    html.append("<input name='pay_type' type='hidden' value='" + pay_type + "'>");
                    html.append("<input name='total_fee' type='hidden' value='" + total_fee + "'>");
                    html.append("<input name='it_b_pay' type='hidden' value='" + it_b_pay + "'>");
                    html.append("<input name='extra' type='hidden' value='" + extra + "'>");
                    html.append("<input name='royalty' type='hidden' value='" + royalty + "'>");
                    // uid is only posted when it is non-blank, which is the same test getSign uses
                    // to sign it.
                    if (StringUtils.isNotBlank(uid)) {
                        html.append("<input name='uid' type='hidden' value='" + uid + "'>");
                    }
                    // Nothing submits the form automatically; it needs the submit button.
                    html.append("<input type='submit' name='submitForm' value='提交付款'>");
                    html.append("</form>");
                }

            } else {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in lookup or building, including a missing order, becomes a returned
            // message that contains the exception text.
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            return msg;
        }
        return html.toString();
    }

    /**
     * Returns an empty string after the record is marked paid. Otherwise it returns a failure
     * message and leaves the record unchanged. strMs and signMs are not read.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
            if (hm.size() > 0) {
                if (!hm.containsKey("key")) {
                    errorMsg = "参数key没有配置，请与管理员联系！";
                    return errorMsg;
                } else {
                    // key and input_charset must match the values used when signing the request,
                    // or the recomputed sign will differ.
                    key = (String) hm.get("key");
                    if (hm.containsKey("input_charset")) {
                        input_charset = (String) hm.get("input_charset");
                    }

                    // Repeated parameters are joined with commas. For example, values ["a","b"]
                    // become "a,b", and a single value is kept as it is.
                    Map params = new ConcurrentHashMapExt();
                    //多值参数以逗号拼接
                    Map requestParams = request.getParameterMap();
                    for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext(); ) {
                        String name = (String) iter.next();
                        String[] values = (String[]) requestParams.get(name);
                        String valueStr = "";
                        for (int i = 0; i < values.length; i++) {
                            valueStr = (i == values.length - 1) ? valueStr + values[i]
                                    : valueStr + values[i] + ",";
                        }
                        params.put(name, valueStr);
                    }
                    String sign = request.getParameter("sign");
                    //计算签名并与通知中的sign比对

                    String mysign = Alipay_fuction.sign(params, key, input_charset);
                    // A missing sign on either side counts as a failure. MessageDigest.isEqual
                    // compares the UTF-8 bytes in time that does not depend on where they first
                    // differ.
                    if (mysign == null || sign == null || !MessageDigest.isEqual(mysign.getBytes("utf-8"), sign.getBytes("utf-8"))) {
                        errorMsg = "微博sign验签失败，请与管理员联系！";
                        return errorMsg;
                    } else {
                        String trade_status = request.getParameter("trade_status");
                        // Only these two statuses count as paid. Any other status, including a
                        // missing one, returns a message that includes it.
                        if (StringUtils.equals(trade_status, "TRADE_SUCCESS") || StringUtils.equals(trade_status, "TRADE_FINISHED")) {
                            String tranSerialNo = request.getParameter("trade_no");//注意：微博返回的是交易号trade_no
                            String amt = request.getParameter("total_fee");//总金额
                            // The paid amount comes from the total_fee reported in the
                            // notification, not from the record's needPayMoneyAmount.
                            long payMoneyAmount = PriceUtil.multiply100(amt);

                            String id = jRealPayRec.optString("id");
                            // bankSN and paidMoneyAmount must be put into the JSON before the
                            // conversion below, or they will not reach the bean.
                            jRealPayRec.put("bankSN", tranSerialNo);
                            java.math.BigDecimal amountBigDec = new java.math.BigDecimal(payMoneyAmount);
                            jRealPayRec.put("paidMoneyAmount", amountBigDec);
                            // The record is converted to a RealPayRecord by round-tripping its
                            // JSON text through UTF-8 bytes.
                            RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(jRealPayRec.toString().getBytes("utf-8"), RealPayRecord.class);
                            rpr.setPayState("paid");
                            rpr.setPaidTime(System.currentTimeMillis());
                            // The update is keyed by the record's own id, with payState "paid" and
                            // the current time as the paid time.
                            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
                        } else {
                            errorMsg = "订单支付失败,处理状态为:" + trade_status;
                            return errorMsg;
                        }
                    }

                }
            } else {
                errorMsg = "支付接口参数没有配置，请与管理员联系";
                return errorMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are reduced to a fixed message; their details only reach the stack trace.
            errorMsg = "数据通知处理失败，请与管理员联系";
            return errorMsg;
        }
        return errorMsg;
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        // Returns null without contacting the gateway.
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Returns null without contacting the gateway.
        return null;
    }


    /**
     * source, seller_id, notify_url, out_trade_no, subject, pay_channel and total_fee are always
     * signed. The other values are signed only when non-blank, so a blank value and a missing one
     * produce the same signature.
     */
    private String getSign(String source, String seller_id, String notify_url, String show_url,
                           String out_trade_no, String subject, String body, String pay_channel, String pay_type, String total_fee,
                           String it_b_pay, String extra, String royalty, String uid, String charset, String key) throws Exception {
        Map params = new ConcurrentHashMapExt();
        params.put("source", source);
        params.put("seller_id", seller_id);
        params.put("notify_url", notify_url);
        if (StringUtils.isNotBlank(show_url)) {
            params.put("show_url", show_url);
        }
        params.put("out_trade_no", out_trade_no);
        params.put("subject", subject);
        if (StringUtils.isNotBlank(body)) {
            params.put("body", body);
        }
        params.put("pay_channel", pay_channel);
        if (StringUtils.isNotBlank(pay_type)) {
            params.put("pay_type", pay_type);
        }
        params.put("total_fee", total_fee);
        if (StringUtils.isNotBlank(it_b_pay)) {
            params.put("it_b_pay", it_b_pay);
        }
        if (StringUtils.isNotBlank(extra)) {
            params.put("extra", extra);
        }
        if (StringUtils.isNotBlank(royalty)) {
            params.put("royalty", royalty);
        }
        if (StringUtils.isNotBlank(uid)) {
            params.put("uid", uid);
        }
        return Md5Encrypt.md5(getContent(params, key), charset);
    }

    /**
     * 参数按key排序后以key=value&拼接，末尾追加密钥，作为签名原文。
     */
    private static String getContent(Map params, String privateKey) {
        List<String> keys = new ArrayList<String>(params.keySet());
        // String natural order is used, so uppercase letters sort before lowercase. For example,
        // {source:"s", notify_url:"n"} with key "K" gives "notify_url=n&source=sK".
        Collections.sort(keys);

        String prestr = "";

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = (String) params.get(key);

            // There is no & after the last pair, and the key follows it directly with no
            // separator. An empty map yields just the key.
            if (i == keys.size() - 1) {
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }

        return prestr + privateKey;
    }


    private static String createUrl_Get(String gateWay, String source, String seller_id, String notify_url, String show_url, String out_trade_no,
                                        String subject, String body, String pay_channel, String pay_type, String total_fee,
                                        String it_b_pay, String extra, String royalty, String uid, String charset, String key, String sign_type) throws Exception {
        // Builds the same parameter set, with the same blank rules as getSign, so the URL and the
        // form sign identical text.
        Map params = new ConcurrentHashMapExt();
        params.put("source", source);
        params.put("seller_id", seller_id);
        params.put("notify_url", notify_url);
        if (StringUtils.isNotBlank(show_url)) {
            params.put("show_url", show_url);
        }
        params.put("out_trade_no", out_trade_no);
        params.put("subject", subject);
        if (StringUtils.isNotBlank(body)) {
            params.put("body", body);
        }
        params.put("pay_channel", pay_channel);
        if (StringUtils.isNotBlank(pay_type)) {
            params.put("pay_type", pay_type);
        }
        params.put("total_fee", total_fee);
        if (StringUtils.isNotBlank(it_b_pay)) {
            params.put("it_b_pay", it_b_pay);
        }
        if (StringUtils.isNotBlank(extra)) {
            params.put("extra", extra);
        }
        if (StringUtils.isNotBlank(royalty)) {
            params.put("royalty", royalty);
        }
        if (StringUtils.isNotBlank(uid)) {
            params.put("uid", uid);
        }
        String sign = Md5Encrypt.md5(getContent(params, key), charset);
        String parameter = "";
        parameter = parameter + gateWay + "?";
        // Keys are taken in the map's iteration order, unsorted. This is harmless because the
        // signature was already computed over the sorted text.
        List<String> keys = new ArrayList<String>(params.keySet());
        for (int i = 0; i < keys.size(); i++)
            try {
                // Values are URL-encoded with charset, while the signature covers the raw values.
                // Each pair ends with &, ready for the sign pair that follows.
                parameter = parameter + keys.get(i) + "=" + URLEncoder.encode((String) params.get(keys.get(i)), charset) + "&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            }
        // sign and sign_type are added last and are not part of the signed text. For example,
        // gateway G with {source:"s"} gives "G?source=s&sign=<md5>&sign_type=md5".
        parameter = parameter + "sign=" + sign + "&sign_type=" + sign_type;
        return parameter;
    }
}
