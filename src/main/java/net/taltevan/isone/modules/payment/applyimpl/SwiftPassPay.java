/*
 * Builds signed XML requests to a remote payment gateway for QR-code payment, verifies the
 * gateway's signed replies, and applies asynchronous payment notifications to stored orders.
 * getPayHTML and queryPay both call initPaymentParam first, which copies the payment method's
 * settings into instance fields that then feed the sorted parameter map, the MD5 signature and the
 * target URL. getFromBank reads the key and an optional charset from the same settings, checks the
 * notification's signature and status codes, then updates the pay record and order totals and,
 * when nothing remains due, finalizes the order. All methods share these mutable fields, so a call
 * uses whatever values were last written to them.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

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

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SwiftPassPay extends AbstractPayInterface {
    /**
     * Defaults that initPaymentParam may overwrite (service, queryService, version, reqUrl);
     * charset is replaced only in getFromBank, and sign_type is never changed.
     */
    private String service = "pay.weixin.native";
    private String queryService = "trade.single.query";
    private String version = "1.0";
    private String charset = "UTF-8";
    private String sign_type = "MD5";
    /**
     * Filled only from the payment settings in initPaymentParam; getFromBank also writes key.
     */
    private String mch_id = "";
    private String notify_url = "";
    /**
     * Page that the generated form posts the QR-code data to; initPaymentParam rejects settings
     * that do not supply it.
     */
    private String actionUrl = "/shopping/swifyPassWXqrcode.jsp";
    private String key = "";
    private String reqUrl = "https://pay.swiftpass.cn/pay/gateway";  //服务地址

    /*
     * orderId:String; 订单编号
     * payRecId ;String;付款编号
     * paymentId ;String;付款ID
     * needPayMoneyAmount ;long;需要支付的金额
     * ip：字符串，客户端IP
     */
    @Override
    public String getPayHTML(JSONObject jPayRec) throws Exception {
        // An empty msg means success; every early return hands back a non-blank message instead of
        // HTML.
        String msg = "";
        StringBuffer html = new StringBuffer();
        // Collects a trace of the whole request, written to the log once in the finally block
        // whatever path returns.
        StringBuffer bufferLogs = new StringBuffer("【^-^】威富通扫码支付提交表单开始:\n");
        try {
            String paymentId = jPayRec.optString("paymentId");
            // Must run before the map is built, because mch_id, key, notify_url, service, version
            // and reqUrl all come from the fields it sets.
            msg = initPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }
            // The order is loaded only to derive the description text sent as body.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(jPayRec.optString("orderId"));
            String out_trade_no = jPayRec.optString("payRecId");//商户订单号
            String body = OrderUtil.getOrderAliasCode(jOrder);  //商品描述
            String attach = ""; //附加数据
            // The long amount is sent as its decimal string, e.g. 1250 becomes "1250".
            String total_fee = String.valueOf(jPayRec.optLong("needPayMoneyAmount"));//支付金额
            String mch_create_ip = jPayRec.optString("ip"); //终端IP
            //生成订单请求时间
            long currTime = System.currentTimeMillis();
            // Fourteen-digit year-to-second timestamp taken from the current time.
            String time_start = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            String time_expire = "";
            //产生随机字符串 不长于32位
            String nonce_str = buildRandomStr(18);
            //封装参数
            SortedMap<String, String> map = new TreeMap<String, String>();
            map.put("service", service);
            map.put("version", version);
            map.put("charset", charset);
            map.put("sign_type", sign_type);
            map.put("mch_id", mch_id);
            map.put("notify_url", notify_url);
            map.put("out_trade_no", out_trade_no);
            map.put("body", body);
            map.put("attach", attach);
            map.put("total_fee", total_fee);
            map.put("mch_create_ip", mch_create_ip);
            map.put("time_start", time_start);
            map.put("time_expire", time_expire);
            map.put("nonce_str", nonce_str);
            Map<String, String> params = SignUtils.paraFilter(map);
            // Only an initial capacity guess of about ten characters per parameter; the builder
            // grows as needed.
            StringBuilder buf = new StringBuilder((params.size() + 1) * 10);
            SignUtils.buildPayParams(buf, params, false);
            String preStr = buf.toString();
            //生成sign 字符串
            String sign = MD5.sign(preStr, "&key=" + key, charset);
            // sign is added only after signing, so it never becomes part of its own input.
            map.put("sign", sign);
            //组装好的xml格式字符串
            String reqSrc = XmlUtils.parseXML(map);
            bufferLogs.append("【^-^】提交的报文为:" + reqSrc + "\n");
            //发送请求  得到结果集
            HttpPost httpPost = new HttpPost(reqUrl);
            StringEntity entityParams = new StringEntity(reqSrc, charset);
            httpPost.setEntity(entityParams);
            httpPost.setHeader("Content-Type", "text/xml;charset=" + "ISO-8859-1");
            // The response body is handled as a string; a blank body is treated as a failure just
            // below.
            String result = HttpUtil.doPost(httpPost);
            bufferLogs.append("【^-^】请求返回报文为:" + result + "\n");
            if (StringUtils.isBlank(result)) {
                msg = "请求返回报文异常,报文为空";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }
            // Parsed with the same charset used to build the request.
            Map<String, String> resultMap = XmlUtils.toMap(result.getBytes(charset), charset);
            // Replies without a sign field are rejected before signature verification is
            // attempted.
            if (!resultMap.containsKey("sign")) {
                msg = "返回报文有错,支付失败";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }
            //验证签名是否与返回的一致
            if (!SignUtils.checkParam(resultMap, key)) {
                msg = "验证签名不通过!";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }
            // Both status and result_code must be "0"; otherwise the gateway's message text is
            // returned.
            if ("0".equals(resultMap.get("status")) && "0".equals(resultMap.get("result_code"))) {
                String code_img_url = resultMap.get("code_img_url");
                String code_url = resultMap.get("code_url");
                // A form targeting the top window that carries the QR-code image URL, the code URL
                // and the pay record id to actionUrl; this HTML is the success result.
                html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + actionUrl + "'>");
                html.append("<input type = \"hidden\" name = \"code_img_url\" value = \"" + code_img_url + "\"/>");
                html.append("<input type = \"hidden\" name = \"code_url\" value = \"" + code_url + "\"/>");
                html.append("<input type = \"hidden\" name = \"trade_no\" value = \"" + out_trade_no + "\"/>");
                html.append("<input type='submit'  value='' style='cursor:pointer;'>");
                html.append("</form>");
                bufferLogs.append("【^-^】" + html.toString() + "\n");
            } else {
                return "返回状态码错误，错误信息为：" + resultMap.get("message");
            }
        } catch (Exception e) {
            // Any exception, such as a failed HTTP call or malformed XML, becomes a message string
            // rather than propagating.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            // Runs on every return path, including the early error returns.
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }

        // Reached only on the success branch, since every other branch returns earlier.
        return html.toString();
    }

    /**
     * Returns "" when all required settings exist, otherwise the message for the first one
     * missing, checked in the order actionUrl, mch_id, key, notify_url. Optional keys override a
     * field only when present; when absent, the field keeps whatever value it already holds.
     */
    private String initPaymentParam(String paymentId) throws Exception {
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // No settings at all stops initialization before any field is changed.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("actionUrl")) {
            actionUrl = (String) hm.get("actionUrl");
        } else {
            return "参数actionUrl没有配置，请与管理员联系！";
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
        // notify_url goes through PaymentUtil.getHttpUrl with "/payment" even when it was not
        // configured; only a blank result is rejected.
        notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
        if (StringUtils.isBlank(notify_url)) {
            return "参数notify_url没有配置，请与管理员联系！";
        }
        if (hm.containsKey("version")) {
            version = (String) hm.get("version");
        }
        if (hm.containsKey("reqUrl")) {
            reqUrl = (String) hm.get("reqUrl");
        }
        if (hm.containsKey("service")) {
            service = (String) hm.get("service");
        }
        if (hm.containsKey("queryService")) {
            queryService = (String) hm.get("queryService");
        }

        return "";
    }


    /**
     * Picks length characters uniformly from the 62 ASCII letters and digits, so length 18 gives
     * an 18-character alphanumeric string.
     */
    private String buildRandomStr(int length) throws Exception {
        String val = "";
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuffer sb = new StringBuffer();
        Random random = null;
        for (int i = 0; i < length; i++) {
            random = new Random();
            int number = random.nextInt(chars.length());
            sb.append(chars.charAt(number));
        }
        val = sb.toString();
        return val;
    }

    //通知处理
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        // Returns "" both when the payment is applied and when the record was already paid; any
        // other outcome returns a message. It does not call initPaymentParam and reads only key
        // and charset from the settings.
        try {
            //获取参数
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // The key is not checked for presence here; verification below uses whatever value is
            // stored.
            key = (String) hm.get("key");
            String otherCharset = (String) hm.get("charset");
            if (StringUtils.isNotBlank(otherCharset)) {
                charset = otherCharset;
            }
            // The parsed notification is read from a request attribute that must have been set
            // before this call; without it the method stops.
            Map<String, String> map = (Map<String, String>) request.getAttribute("notifyMsgMap");
            if (map == null) {
                return "获取参数错误（notifyMsgMap），请与管理员联系！";
            }
            // Checks run in order: sign present, signature valid, then status, result_code and
            // pay_result each equal to "0".
            if (!map.containsKey("sign")) {
                return "签名数据不存在";
            }
            if (!SignUtils.checkParam(map, key)) {
                return "验证签名不通过";
            }
            String status = map.get("status");
            if (!StringUtils.equals("0", status)) {
                return "返回状态码错误，错误信息为：" + map.get("message");
            }
            String result_code = map.get("result_code");
            if (!StringUtils.equals("0", result_code)) {
                return "返回业务代码错误，错误信息为：" + map.get("err_msg");
            }
            String pay_result = map.get("pay_result");
            if (!StringUtils.equals("0", pay_result)) {
                return "支付失败，支付结果信息为：" + map.get("pay_info");
            }
            //修改订单
            String orderId = payRec.getString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
            String userId = jBuyInfo.optString("userId");
            String tranSerialNo = map.get("transaction_id");
            String total_fee = map.get("total_fee");
            // BigDecimal accepts decimal text, and longValue drops any fraction: "1250" gives
            // 1250, and "12.9" gives 12. Non-numeric text throws and is reported by the catch
            // below.
            long LAmount = new BigDecimal(total_fee).longValue();
            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
            //修改原支付记录存根
            JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
            // State "1" marks the record as paid, so a repeated notification returns success
            // without adding the amount again.
            if (StringUtils.equals("1", newPayRec.optString("state"))) {
                return "";
            }
            // The notified amount must equal the passed record's needPayMoneyAmount exactly; any
            // difference stops processing before anything is changed.
            if (LAmount != payRec.optLong("needPayMoneyAmount")) {
                return "支付金额与应付金额不一致，请与管理员联系！";
            }
            // The paid amount is recorded and the outstanding amount on this record drops to zero.
            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
            newPayRec.put("tranSerialNo", tranSerialNo);
            newPayRec.put("state", "1");
            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
            //添加支付详细存根
            JSONObject jPayDetails = new JSONObject();
            jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
            jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
            jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
            OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
            jPayDetails.put("tranSerialNo", tranSerialNo);
            jPayDetails.put("state", "1");
            jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
            // createTime and payTime share one millisecond timestamp stored as a string.
            String curTime = String.valueOf(System.currentTimeMillis());
            jPayDetails.put("createTime", curTime);
            jPayDetails.put("payTime", curTime);
            OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
            //更改订单支付状态
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
            // Example: with 5000 still due, 0 paid and an amount of 3000, need becomes 2000 and
            // paid becomes 3000. An amount of 6000 would clamp need to 0 and set paid to 6000.
            totalOrderNeedPayPrice -= LAmount;
            if (totalOrderNeedPayPrice < 0) {
                totalOrderNeedPayPrice = 0;
            }
            totalOrderPayPrice += LAmount;
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
            // The order is saved with the new totals before the final status step runs.
            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
            // When a balance remains, the order is finalized only if PaymentUtil.checkCancelPay
            // returns true; otherwise it stays partly paid and "" is returned.
            if (totalOrderNeedPayPrice != 0) {
                if (!PaymentUtil.checkCancelPay(orderId)) {
                    return "";
                }
            }
            // The inherited paySuccess result decides whether the order status change is reported
            // as successful.
            Boolean isOk = paySuccess(request, orderId, userId);
            if (isOk) {
                return "";
            } else {
                return "修改订单状态失败，请与管理员联系！";
            }
        } catch (Exception e) {
            // Any exception, including a missing orderId in payRec, becomes a message instead of
            // propagating.
            e.printStackTrace();
            return "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
        }
    }

    /**
     * Returns a JSON object with string state "true" or "false", a msg and orderIds. A record
     * already in state "1" returns true without contacting the gateway, and this method never
     * updates the order.
     */
    public JSONObject queryPay(String out_trade_no) throws Exception {
        JSONObject jResult = new JSONObject();
        String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        JSONObject jPayRecs = jOrder.optJSONObject("payRecs");
        JSONObject jPayRec = jPayRecs.optJSONObject(out_trade_no);
        if (StringUtils.equals(jPayRec.optString("state"), "1")) {
            jResult.put("state", "true");
            jResult.put("msg", "success");
            jResult.put("orderIds", orderId);
            return jResult;
        }
        String paymentId = jPayRec.optString("paymentId");
        // Same settings initialization as getPayHTML; any missing setting gives a generic failure
        // result.
        String msg = initPaymentParam(paymentId);
        if (StringUtils.isNotBlank(msg)) {
            jResult.put("state", "false");
            jResult.put("msg", "所需参数不正确");
            jResult.put("orderIds", orderId);
            return jResult;
        }
        //封装参数
        SortedMap<String, String> map = new TreeMap<String, String>();
        // The query sends only the query service name, merchant id, pay record id and a fresh
        // nonce, signed the same way as the pay request.
        map.put("service", queryService);
        map.put("version", version);
        map.put("charset", charset);
        map.put("sign_type", sign_type);
        map.put("mch_id", mch_id);
        map.put("out_trade_no", out_trade_no);
        map.put("nonce_str", buildRandomStr(18));
        Map<String, String> params = SignUtils.paraFilter(map);
        StringBuilder buf = new StringBuilder((params.size() + 1) * 10);
        SignUtils.buildPayParams(buf, params, false);
        String preStr = buf.toString();
        String sign = MD5.sign(preStr, "&key=" + key, charset);
        map.put("sign", sign);
        String reqSrc = XmlUtils.parseXML(map);
        HttpPost httpPost = new HttpPost(reqUrl);
        StringEntity entityParams = new StringEntity(reqSrc, charset);
        httpPost.setEntity(entityParams);
        httpPost.setHeader("Content-Type", "text/xml;charset=" + "ISO-8859-1");
        String result = HttpUtil.doPost(httpPost);
        if (StringUtils.isBlank(result)) {
            jResult.put("state", "false");
            jResult.put("msg", "请求返回报文异常,报文为空");
            jResult.put("orderIds", orderId);
            return jResult;
        }
        Map<String, String> resultMap = XmlUtils.toMap(result.getBytes(charset), charset);
        // Unlike getPayHTML, there is no separate check that sign is present before verification.
        if (!SignUtils.checkParam(resultMap, key)) {
            jResult.put("state", "false");
            jResult.put("msg", "验证签名不通过");
            jResult.put("orderIds", orderId);
            return jResult;
        }
        if ("0".equals(resultMap.get("status")) && "0".equals(resultMap.get("result_code"))) {
            // Success requires trade_state to be exactly "SUCCESS"; any other state is reported
            // back in msg.
            if ("SUCCESS".equals(resultMap.get("trade_state"))) {
                jResult.put("state", "true");
                jResult.put("msg", "success");
                jResult.put("orderIds", orderId);
                return jResult;
            } else {
                jResult.put("state", "false");
                jResult.put("msg", "交易状态为" + resultMap.get("trade_state"));
                jResult.put("orderIds", orderId);
                return jResult;
            }
        } else {
            jResult.put("state", "false");
            jResult.put("msg", "返回状态码失败");
            jResult.put("orderIds", orderId);
            return jResult;
        }
    }

}
