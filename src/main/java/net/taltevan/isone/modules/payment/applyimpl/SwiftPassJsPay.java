/*
 * Runs a two-step JS payment through a payment gateway, plus its asynchronous notification.
 * getPayHTML encrypts the payment record, signs it with HMAC-SHA256 and returns a form aimed at
 * the WeChat OAuth authorize URL: the encrypted record rides in the redirect query and the
 * signature rides in state. toWeChatPay receives param, code and state back. It checks the
 * signature, decrypts the record, swaps the code for an openid, posts a signed XML order to the
 * gateway and returns a form carrying the gateway's token_id. getFromBank checks the notification,
 * books the paid amount on the order and calls paySuccess once nothing is left to pay.
 * Configuration is copied into instance fields, so each entry point loads it before use.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.swiftpassutil.MD5;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.swiftpassutil.SignUtils;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.swiftpassutil.XmlUtils;
import net.taltevan.isone.security.Md5Service;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 威富通js支付实现类
 */
public class SwiftPassJsPay extends AbstractPayInterface {

    /**
     * Key shared by Md5Service encryption of the payment record and by signParam. The same value
     * must be in effect in getPayHTML and toWeChatPay, or the state check and the decryption fail.
     */
    private String keyData = "KEY_DATA_PLACEHOLDER";
    /**
     * Default gateway service name. initPaymentParam replaces it when the configuration has a
     * service entry, as it does for version, is_raw, device_info, reqUrl and jsPayUrl.
     */
    private String service = "pay.weixin.jspay";
    private String version = "1.0";
    /**
     * Used to encode the request XML and to parse the reply. getFromBank overrides it from the
     * configured charset when that is non-blank.
     */
    private String charset = "UTF-8";
    private String sign_type = "MD5";
    /**
     * Set from the payment configuration by initPaymentParam; mch_id and key are required there,
     * and a missing one aborts with a message.
     */
    private String mch_id = "";
    private String notify_url = "";//异步通知地址
    private String callback_url = "";//同步通知地址
    private String key = "";//秘钥

    private String reqUrl = "https://pay.swiftpass.cn/pay/gateway";//微富通支付请求地址

    private String is_raw = "0";//是否原生
    private String device_info = "";

    private String jsPayUrl = "https://pay.swiftpass.cn/pay/jspay";//js支付请求地址

    private String appId = "";
    private String appSecret = "";
    /**
     * Loaded by initPaymentParam. getPayHTML then appends the encrypted param and URL-encodes the
     * whole value.
     */
    private String redirect_uri = "";//授权获取code的回调地址

    /**
     * Returns either a form or an error message as a plain string; a config error or an exception
     * yields the message instead of HTML.
     */
    @Override
    public String getPayHTML(JSONObject jPayRec) throws Exception {
        String msg = "";
        StringBuffer html = new StringBuffer();

        StringBuffer bufferLogs = new StringBuffer();//日志
        try {
            String paymentId = jPayRec.optString("paymentId");
            // Loads configuration for this payment id into the fields; any non-blank result is an
            // error message, returned unchanged to the caller.
            msg = initPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】威富通微信js授权获取code错误：" + msg + "\n");
                return msg;
            }
            // Encrypts the whole record so toWeChatPay can rebuild it from the redirect query,
            // without server-side state between the two requests.
            String param = Md5Service.encString(jPayRec.toString(), keyData);
            // The query is added before encoding, so the full redirect URI, including ?param=,
            // becomes one encoded value inside the authorize URL.
            redirect_uri = redirect_uri + "?param=" + param;
            redirect_uri = URLEncoder.encode(redirect_uri, "utf-8");
            // The HMAC of the encrypted param is sent as the OAuth state. WeChat echoes state back
            // with the code, which lets toWeChatPay detect a changed param.
            String sign = signParam(param);
            StringBuffer urlBuffer = new StringBuffer();
            // scope=snsapi_base asks only for the user's openid, which is all toWeChatPay needs to
            // place the order.
            urlBuffer.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
                    .append("appid=").append(appId)
                    .append("&redirect_uri=").append(redirect_uri)
                    .append("&response_type=code")
                    .append("&scope=snsapi_base")
                    .append("&state=").append(sign)
                    .append("#wechat_redirect");
            // The form has no inputs; everything, including the #wechat_redirect fragment, lives
            // in the action URL.
            html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\""
                    + urlBuffer.toString() + "\">");
            html.append("</form>");
            bufferLogs.append(html.toString());
        } catch (Exception e) {
            e.printStackTrace();
            msg = "威富通微信js授权获取code异常：:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            // Runs on every path, including early returns and exceptions, so each attempt leaves
            // one log entry.
            IsoneModulesEngine.logService.log(null, "u_sys",
                    "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * Handles the return from the authorize URL. It returns form HTML on success and null on any
     * failure; the reason for a failure is written only to the log.
     */
    public String toWeChatPay(HttpServletRequest request) throws Exception {

        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer("【^-^】威富通微信js支付提交表单开始:\n");
        try {
            String param = request.getParameter("param");
            String code = request.getParameter("code");
            String argSign = request.getParameter("state");
            // All three values come from the redirect; if any one is missing, the method stops
            // before any decryption or network call.
            if (StringUtils.isBlank(param) || StringUtils.isBlank(code) || StringUtils.isBlank(argSign)) {
                bufferLogs.append("【^-^】参数有误\n");
                return null;
            }
            String mySign = signParam(param);
            // Recomputes the HMAC over the received param and compares the bytes with state using
            // MessageDigest.isEqual rather than String.equals.
            if (!MessageDigest.isEqual(mySign.getBytes("UTF-8"), argSign.getBytes("UTF-8"))) {
                bufferLogs.append("【^-^】参数校验不通过\n");
                return null;
            }
            // Decryption happens only after the signature matches. A record that fails decryption
            // or JSON parsing ends in the catch block with null.
            param = Md5Service.decString(param, keyData);
            JSONObject jPayRec = new JSONObject(param);
            String paymentId = jPayRec.optString("paymentId");
            // Reloads configuration from the decrypted record's paymentId, since the fields may
            // hold another payment's values.
            msg = initPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return null;
            }
            // A blank openid covers both an empty HTTP reply and a reply with no openid field.
            String openId = this.getOpenId(appId, appSecret, code);
            if (StringUtils.isBlank(openId)) {
                bufferLogs.append("【^-^】openId参数获取失败\n");
                return null;
            }
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(jPayRec.optString("orderId"));
            String out_trade_no = jPayRec.optString("payRecId");
            String body = OrderUtil.getOrderAliasCode(jOrder);
            String attach = "";
            // optLong yields 0 when needPayMoneyAmount is absent, so such a record is sent with
            // total_fee "0".
            String total_fee = String.valueOf(jPayRec.optLong("needPayMoneyAmount"));
            String mch_create_ip = jPayRec.optString("ip");
            long currTime = System.currentTimeMillis();
            // Example: a request at 14:05:09 on 3 March of a year Y gives Y0303140509.
            String time_start = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            String time_expire = "";
            String nonce_str = buildRandomStr(18);
            // A TreeMap keeps the keys in ascending order for both the signing step and the XML
            // built from it.
            SortedMap<String, String> map = new TreeMap<String, String>();
            map.put("service", service);
            map.put("version", version);
            map.put("charset", charset);
            map.put("sign_type", sign_type);
            map.put("mch_id", mch_id);
            map.put("is_raw", is_raw);
            map.put("out_trade_no", out_trade_no);
            map.put("device_info", device_info);
            map.put("body", body);
            map.put("sub_openid", openId);
            map.put("attach", attach);
            map.put("total_fee", total_fee);
            map.put("mch_create_ip", mch_create_ip);
            map.put("notify_url", notify_url);
            map.put("callback_url", callback_url);
            map.put("time_start", time_start);
            map.put("time_expire", time_expire);
            map.put("goods_tag", "");
            map.put("nonce_str", nonce_str);
            // The signature is computed over the filtered copy, while the XML request is built
            // from the full map once sign is added.
            Map<String, String> params = SignUtils.paraFilter(map);
            // Only an initial capacity: if 19 entries survive filtering, it is (19+1)*10 = 200
            // chars, and the builder grows as needed.
            StringBuilder buf = new StringBuilder((params.size() + 1) * 10);
            SignUtils.buildPayParams(buf, params, false);
            String preStr = buf.toString();
            // The MD5 signature covers the joined key=value string with "&key=" plus the merchant
            // key appended.
            String sign = MD5.sign(preStr, "&key=" + key, charset);
            // sign is inserted only after signing, so it is never part of its own signed string.
            map.put("sign", sign);
            String reqSrc = XmlUtils.parseXML(map);
            bufferLogs.append("【^-^】提交的报文为:" + reqSrc + "\n");
            HttpPost httpPost = new HttpPost(reqUrl);
            StringEntity entityParams = new StringEntity(reqSrc, charset);
            httpPost.setEntity(entityParams);
            httpPost.setHeader("Content-Type", "text/xml;charset=ISO-8859-1");
            String result = HttpUtil.doPost(httpPost);
            bufferLogs.append("【^-^】请求返回报文为:" + result + "\n");
            if (StringUtils.isBlank(result)) {
                msg = "请求返回报文异常,报文为空";
                bufferLogs.append("【^-^】" + msg + "\n");
                return null;
            }
            // The reply is parsed with the same charset that was used to encode the request.
            Map<String, String> resultMap = XmlUtils.toMap(result.getBytes(charset), charset);
            // A reply without sign counts as failure before any verification runs; error replies
            // take this path as well.
            if (!resultMap.containsKey("sign")) {
                msg = "返回报文有错,支付失败";
                bufferLogs.append("【^-^】" + msg + "\n");
                return null;
            }
            // Verifies the gateway's signature with the merchant key before any status field is
            // trusted.
            if (!SignUtils.checkParam(resultMap, key)) {
                msg = "验证签名不通过!";
                bufferLogs.append("【^-^】" + msg + "\n");
                return null;
            }
            // Both the communication status and the business result_code must be "0". A missing
            // field compares unequal and counts as failure.
            if (!"0".equals(resultMap.get("status")) || !"0".equals(resultMap.get("result_code"))) {
                msg = "返回状态码错误，错误信息为：" + resultMap.get("message");
                bufferLogs.append("【^-^】" + msg + "\n");
                return null;
            }
            String token_id = resultMap.get("token_id");
            String pay_info = resultMap.get("pay_info");
            // The form sends the returned token_id by GET to the JS pay URL. showwxpaytitle is a
            // fixed extra field.
            html.append("<form name='payOrderForm' id='payOrderForm' method='get' action='" + jsPayUrl + "'>");
            html.append("<input type = \"hidden\" name = \"token_id\" value = \"" + token_id + "\"/>");
            html.append("<input type = \"hidden\" name = \"showwxpaytitle\" value = \"1\"/>");
            html.append("<input type='submit'  value='' style='cursor:pointer;'>");
            html.append("</form>");
            bufferLogs.append("【^-^】" + html.toString() + "\n");
        } catch (Exception e) {
            // Any exception, from decryption, JSON parsing, HTTP or XML handling, ends as null
            // with its message logged.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return null;
        } finally {
            IsoneModulesEngine.logService.log(null, "u_sys",
                    "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * 获取用户的openid
     *
     * @param appId     用户的appid
     * @param appSecret 用户的秘钥
     * @param code      临时票据
     * @return
     * @throws Exception
     */
    private String getOpenId(String appId, String appSecret, String code) throws Exception {
        // Standard OAuth code exchange. The secret and code go in the GET query; only the openid
        // field of the JSON reply is used.
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append("https://api.weixin.qq.com/sns/oauth2/access_token?")
                .append("appid=").append(appId)
                .append("&secret=").append(appSecret)
                .append("&code=").append(code)
                .append("&grant_type=authorization_code");
        HttpGet httpget = new HttpGet(urlBuffer.toString());
        String responseResult = HttpUtil.doGet(httpget);
        if (StringUtils.isBlank(responseResult)) {
            // An empty reply gives null, while a JSON reply lacking openid gives "" through
            // optString; callers test for blank.
            return null;
        }
        JSONObject jResult = new JSONObject(responseResult);
        return jResult.optString("openid");
    }


    /**
     * <p>Description:初始化数据</p>
     *
     * @return
     * @throws Exception
     */
    private String initPaymentParam(String paymentId) throws Exception {
        // Returns "" on success, otherwise the first problem found. The required checks run in the
        // order appId, appSecret, mch_id, key, notify_url, redirect_uri; fields read before a
        // failing check keep their new values.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("appId")) {
            appId = (String) hm.get("appId");
        } else {
            return "参数appId没有配置，请与管理员联系！";
        }
        if (hm.containsKey("appSecret")) {
            appSecret = (String) hm.get("appSecret");
        } else {
            return "参数appSecret没有配置，请与管理员联系！";
        }
        if (hm.containsKey("mch_id")) {
            mch_id = (String) hm.get("mch_id");
        } else {
            return "参数mch_id没有配置，请与管理员联系！";
        }
        if (hm.containsKey("key")) {
            key = (String) hm.get("key");
        } else {
            return "参数key没有配置，请与管理员联系！";
        }
        if (hm.containsKey("notify_url")) {
            notify_url = (String) hm.get("notify_url");
        }
        // Runs even when notify_url is absent from the configuration; only a blank result from
        // PaymentUtil.getHttpUrl with "/payment" counts as unconfigured.
        notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
        if (StringUtils.isBlank(notify_url)) {
            return "参数notify_url没有配置，请与管理员联系！";
        }
        if (hm.containsKey("redirect_uri")) {
            redirect_uri = (String) hm.get("redirect_uri");
        } else {
            return "参数redirect_uri没有配置，请与管理员联系";
        }
        // Normalised with "/" as the path; a blank outcome is reported as unconfigured, just like
        // a missing key.
        redirect_uri = PaymentUtil.getHttpUrl(redirect_uri, "/");
        if (StringUtils.isBlank(redirect_uri)) {
            return "参数redirect_uri没有配置，请与管理员联系！";
        }
        if (hm.containsKey("callback_url")) {
            callback_url = (String) hm.get("callback_url");
        }
        // callback_url is optional; only a non-blank value is passed through getHttpUrl.
        if (StringUtils.isNotBlank(callback_url)) {
            callback_url = PaymentUtil.getHttpUrl(callback_url, "/");
        }
        if (hm.containsKey("version")) {
            version = (String) hm.get("version");
        }
        if (hm.containsKey("reqUrl")) {
            reqUrl = (String) hm.get("reqUrl");
        }
        if (hm.containsKey("jsPayUrl")) {
            jsPayUrl = (String) hm.get("jsPayUrl");
        }
        if (hm.containsKey("service")) {
            service = (String) hm.get("service");
        }
        if (hm.containsKey("is_raw")) {
            is_raw = (String) hm.get("is_raw");
        }
        if (hm.containsKey("device_info")) {
            device_info = (String) hm.get("device_info");
        }

        return "";
    }

    /**
     * HMAC-SHA256 keyed with the UTF-8 bytes of keyData, returned as lowercase hex. Output is
     * always 64 chars, for example for param "abc". The same input always gives the same value,
     * which the state check relies on.
     */
    private String signParam(String param) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keyData.getBytes("UTF-8"), "HmacSHA256"));
        return new String(Hex.encodeHex(mac.doFinal(param.getBytes("UTF-8"))));
    }

    /**
     * Builds a nonce of the given length from 62 letters and digits. nextInt(62) picks an index
     * from 0 to 61 for each char.
     */
    private String buildRandomStr(int length) throws Exception {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuffer sb = new StringBuffer();
        Random random = null;
        for (int i = 0; i < length; i++) {
            random = new Random();
            int number = random.nextInt(chars.length());
            sb.append(chars.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 必须输出的信息：
     * 物理订单，支付流水，支付结果代码，支付金额
     *
     * @param payRec
     * @param strMs    所有报文信息(拼接而成)
     * @param signMs   所有签名信息(拼接而成)
     * @return 为空认为通知支付成功，否则认为被篡改了，返回空时不进行任何操作，否则返回信息发送给通知系统
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        try {
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // A missing key entry leaves key null, which is then passed to signature checking.
            key = (String) hm.get("key");
            String character = (String) hm.get("charset");
            if (StringUtils.isNotBlank(character)) {
                charset = character;
            }
            // The caller must have parsed the notification into the notifyMsgMap request attribute
            // before this runs.
            Map<String, String> map = (Map<String, String>) request.getAttribute("notifyMsgMap");
            if (map == null) {
                return "获取参数错误（notifyMsgMap），请与管理员联系！";
            }
            if (!map.containsKey("sign")) {
                return "签名数据不存在";
            }
            if (!SignUtils.checkParam(map, key)) {
                return "验证签名不通过";
            }
            //判断接口返回数据
            String status = map.get("status");
            // Three levels must all be "0" in turn: status for the interface, result_code for the
            // business call and pay_result for the payment itself.
            if (!StringUtils.equals("0", status)) {
                return "返回状态码错误，错误信息为：" + map.get("message");
            }
            //判断业务返回代码
            String result_code = map.get("result_code");
            if (!StringUtils.equals("0", result_code)) {
                return "返回业务代码错误，错误信息为：" + map.get("err_msg");
            }
            String pay_result = map.get("pay_result");
            if (!StringUtils.equals("0", pay_result)) {
                return "支付失败，支付结果信息为：" + map.get("pay_info");
            }
            //更改订单流水状态
            String orderId = payRec.getString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
            String userId = jBuyInfo.optString("userId");
            String tranSerialNo = map.get("transaction_id");
            String total_fee = map.get("total_fee");
            // total_fee is parsed as a BigDecimal and truncated, so "100" gives 100 and "100.7"
            // gives 100; a missing or malformed value throws and lands in the catch.
            long LAmount = new BigDecimal(total_fee).longValue();
            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
            // Looks up this payment's record inside the order's pay records and edits it in place,
            // so updateOrder below persists the changes.
            JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
            // This record is marked fully paid whatever its previous due amount was, while the
            // actual amount received is stored as payMoneyAmount.
            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0l);
            newPayRec.put("tranSerialNo", tranSerialNo);
            newPayRec.put("state", "1");
            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

            //添加一次实际支付信息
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
            // Attaches the per-transaction detail to the record under the buyer's userId, with
            // createTime and payTime set to the same timestamp.
            OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

            JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
            // Example: 500 due and 0 paid, notified with 300, gives 200 due and 300 paid. Notified
            // with 600, due is clamped to 0 and paid becomes 600.
            totalOrderNeedPayPrice -= LAmount;
            if (totalOrderNeedPayPrice < 0) {
                totalOrderNeedPayPrice = 0;
            }
            totalOrderPayPrice += LAmount;
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

            // The amounts are saved before the completion decision, so a partial payment is kept
            // even when no paySuccess call follows.
            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

            //订单金额未付完时，除非需要撤销支付处理，否则直接返回
            if (totalOrderNeedPayPrice != 0) {
                if (!PaymentUtil.checkCancelPay(orderId)) {
                    return "";
                }
            }
            // A null from paySuccess would fail unboxing and end in the catch with an error
            // message.
            Boolean isOk = paySuccess(request, orderId, userId);
            if (isOk) {
                return "";
            } else {
                return "修改订单状态失败，请与管理员联系！";
            }
        } catch (Exception e) {
            // Any exception becomes an error message that includes the exception text, so the
            // notification is never reported as handled.
            e.printStackTrace();
            return "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
        }
    }
}
