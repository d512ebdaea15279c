/*
 * Connects orders to the Tenpay gateway through the AbstractPayInterface contract. getPayHTML
 * reads the merchant's payment parameters, signs the order fields and returns a POST form, or a
 * plain error text; it then queues a background status query. getFromBank checks the signed
 * callback that a caller has stored as the request attribute responseHandler and re-verifies its
 * notify_id with the gateway; when order number and amount match, it marks the RealPayRecord paid
 * through updateOrderHandler. refund sends a signed refund request and logs every attempt. Gateway
 * settings live in instance fields that each method overwrites and query reads, so calls on one
 * instance share them.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpay.PartnerHelperBase;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.MD5Util;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.ResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.TenTradePayUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.TenPayQueryTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration values are kept in mutable instance fields rather than locals, so each call
 * overwrites what an earlier call left; query depends on getPayHTML having already set key and
 * partner on the same instance.
 */
public class TenPayRealPay extends AbstractPayInterface {

    String url = "";
    String key = "";
    String sign = "";
    String body = "";
    String subject = "";
    String return_url = "";
    String notify_url = "";
    String partner = "";
    String out_trade_no = "";
    String total_fee = "";
    String fee_type = "";
    String spbill_create_ip = "";
    /**
     * Charset for signing and URL-encoding in getPayHTML and for callback verification in
     * getFromBank; refund may overwrite it from the merchant parameters, and the new value then
     * stays for later calls on this instance.
     */
    String input_charset = "GBK";
    /**
     * sign_key_index, service_version and sign_type are defaults that refund replaces when the
     * merchant parameters define them; of these three only service_version is sent in the refund
     * request.
     */
    String sign_key_index = "1";
    String service_version = "1.1";
    String sign_type = "MD5";
    /**
     * Default trade mode, used when the merchant parameters have no trade_mode entry; getFromBank
     * later branches on the mode echoed back in the callback ('1' or '2').
     */
    String trade_mode = "1";
    /**
     * icon, icon_width and icon_height style the submit button; the size defaults of 162 by 36
     * pixels stay unless a positive value is configured.
     */
    String icon = "images/btn_pay.gif";
    int icon_width = 162;
    int icon_height = 36;
    /**
     * trans_type and cs are fixed values that are only added to the signed parameter map in
     * getPayHTML.
     */
    String trans_type = "1";
    String cs = "utf-8";
    private String refund_url = "";
    /**
     * Operator password for refunds; it is optional, so when the merchant parameters omit it the
     * current value, initially empty, is hashed and sent.
     */
    private String password = "";
    private String refund_notiry_url = "";

    /**
     * Returns either the payment form HTML or, for any missing or invalid setting or any
     * exception, a Chinese error sentence; both arrive as the same String, so callers must tell
     * them apart by content. Required parameters are checked in the order url, key, return_url,
     * notify_url, partner, fee_type, icon, and the first missing one ends the call.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        StringBuffer html = new StringBuffer();
        String ms = "";
        try {
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
            // An empty parameter map means the payment method has no merchant configuration; that
            // case falls through to the final else branch.
            if (hm.size() > 0) {
                //请求url
                if (!hm.containsKey("url")) {
                    ms = "支付接口url没有配置，请与管理员联系";
                    return ms;
                }
                url = (String) hm.get("url");
                //商户密钥
                if (!hm.containsKey("key")) {
                    ms = "商户密钥key没有配置，请与管理员联系";
                    return ms;
                }
                key = (String) hm.get("key");
                if (!hm.containsKey("return_url")) {
                    ms = "返回url没有配置，请与管理员联系";
                    return ms;
                }
                return_url = (String) hm.get("return_url");
                if (!hm.containsKey("notify_url")) {
                    ms = "通知url没有配置，请与管理员联系";
                    return ms;
                }
                notify_url = (String) hm.get("notify_url");
                // Both callback URLs are passed through PaymentUtil.getHttpUrl with the /payment
                // path before use; a blank result is reported as a misconfiguration instead of
                // being signed into the request.
                return_url = PaymentUtil.getHttpUrl(return_url, "/payment");

                if (StringUtils.isBlank(return_url)) {
                    ms = "参数return_url配置不正确，请与管理员联系！";
                    return ms;
                }


                notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");

                if (StringUtils.isBlank(notify_url)) {
                    ms = "参数notify_url配置不正确，请与管理员联系！";
                    return ms;
                }
                //商户号
                if (!hm.containsKey("partner")) {
                    ms = "商户号partner没有配置，请与管理员联系";
                    return ms;
                }
                partner = (String) hm.get("partner");
                if (!hm.containsKey("fee_type")) {
                    ms = "币种fee_type没有配置,请与管理员联系";
                    return ms;
                }
                fee_type = (String) hm.get("fee_type");


                if (!hm.containsKey("icon")) {
                    ms = "支付按钮图标icon没有配置，请与管理联系";
                    return ms;
                }
                icon = (String) hm.get("icon");

                // A width or height that parses to zero or less keeps the current value, so a bad
                // entry falls back to the default instead of giving a zero-size button.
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
                if (hm.containsKey("trade_mode")) {
                    trade_mode = (String) hm.get("trade_mode");
                }
                //注入参数
                //终端ip
                spbill_create_ip = jRealPayRec.optString("ip");
                //支付金额
                total_fee = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount"));
                //外部订单号
                out_trade_no = jRealPayRec.optString("outerId");
                // 商品名和描述
                JSONObject order = IsoneOrderEngine.orderService.getOrder(jRealPayRec.getString("orderIds"));
                // Item names of the order loaded from the record's orderIds are joined with a
                // full-width bar; the order's aliasCode becomes the subject text.
                StringBuffer productNameBuf = new StringBuffer();
                JSONArray productItems = OrderUtil.getItems(order);
                String itemName = "";
                for (int i = 0, length = productItems.length(); i < length; i++) {
                    itemName = OrderItemUtil.getItemName(productItems.optJSONObject(i));
                    productNameBuf.append(itemName).append("｜");
                }
                // Drops the trailing one-character separator, e.g. items A and B give 'A｜B｜' and
                // then 'A｜B'. With no items the buffer is empty and the start index is -1; the
                // resulting exception is caught, so the caller gets the generic parameter-error
                // message.
                productNameBuf.delete(productNameBuf.length() - 1, productNameBuf.length());
                body = productNameBuf.toString();
                subject = "订单号：" + order.optString("aliasCode");
                //对参数进行求签
                Map<String, String> map = new HashMap<String, String>();
                // These twelve entries are the full signed payload; the same filtered map is both
                // signed and URL-encoded, so the query string and the signature cover identical
                // fields.
                map.put("body", body);
                map.put("fee_type", fee_type);
                map.put("notify_url", notify_url);
                map.put("out_trade_no", out_trade_no);
                map.put("partner", partner);
                map.put("return_url", return_url);
                map.put("spbill_create_ip", spbill_create_ip);
                map.put("subject", subject);
                map.put("total_fee", total_fee);
                map.put("trade_mode", trade_mode);
                map.put("trans_type", trans_type);
                map.put("cs", cs);
                // The secret key reaches only buildPartnersign, as an '&key=' suffix, and never
                // the encoded parameters; the returned signature is upper-cased before use.
                String key2 = "&key=" + key;
                Map fiterMap = PartnerHelperBase.paramFilter(map);
                sign = PartnerHelperBase.buildPartnersign(fiterMap, key2, input_charset).toUpperCase();
                String requestUrlPram = PartnerHelperBase.createLinkStringUrlencode(fiterMap, input_charset);
                // The signature is added last as sign=..., after the encoded parameters, so the
                // form action carries the whole request in its URL while the form itself posts no
                // fields.
                String payActionUrl = url + requestUrlPram + "sign=" + sign;
                html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + payActionUrl + "'>");
                // The button image path is prefixed with ../ and sized from icon_width and
                // icon_height.
                html = html.append("<input type='submit' id='alipayPayButton' class='alipayPayButton' value='' style='border:0px;background:url(../" + icon + "); width:" + icon_width + "px;height:" + icon_height + "px;cursor:pointer;'>");
                // After the form is closed, a status query is queued with the key and partner just
                // stored in the fields; this happens only on the success path, never after an
                // error return.
                html.append("</form>");
                //开启定时查询任务
                query(jRealPayRec);
            } else {
                ms = "支付接口参数没有配置，请与管理员联系";
                return ms;
            }
        } catch (Exception e) {
            // Any exception, such as a failing order lookup or a parameter value that is not a
            // String, is reduced to one generic message, and the stack trace goes to standard
            // error.
            ms = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return ms;
        }
        return html.toString();
    }

    /**
     * Returns an empty string after the record has been marked paid through updateOrderHandler;
     * other outcomes return descriptive text, including the 'succ_'-prefixed escrow states that
     * leave the record unchanged. The request must carry a ResponseHandler under the attribute
     * responseHandler before this call.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String msg = "";
        try {
            ResponseHandler resHandler = (ResponseHandler) request.getAttribute("responseHandler");
            if (resHandler != null) {
                // The record is looked up by the payment record's id, and the merchant parameters
                // are reloaded, so the callback is checked with the current configured key rather
                // than one left in the fields.
                String realPayRecId = jRealPayRec.getString("id");
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr != null) {
                    ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
                    if (hm.size() > 0) {
                        /**
                         * 查询财付通服务器地址
                         */
                        String queryNotifyIdUrl = "https://gw.tenpay.com/gateway/verifynotifyid.xml";
                        // A configured query_url replaces the built-in verification address.
                        if (hm.containsKey("query_url")) {
                            queryNotifyIdUrl = (String) hm.get("query_url");
                        }
                        // The callback signature is verified with this key and the instance's
                        // input_charset before anything else; a notification whose signature does
                        // not match stops with 通知签名验证失败.
                        key = (String) hm.get("key");
                        partner = (String) hm.get("partner");
                        resHandler.setKey(key);
                        resHandler.setInput_charset(input_charset);
                        if (resHandler.isTenpaySign()) {
                            //通知id
                            String notify_id = resHandler.getParameter("notify_id");
                            /** 请求验证财付通服务器 */
                            RequestHandler queryReq = new RequestHandler(null, null);
                            // The notify_id is sent back to the gateway with partner, signed with
                            // the same key, to confirm the notification; setTimeOut receives 5 in
                            // whatever unit TenpayHttpClient uses.
                            TenpayHttpClient httpClient = new TenpayHttpClient();
                            ClientResponseHandler queryRes = new ClientResponseHandler();
                            //通信对象
                            queryReq.init();
                            //设置密钥key
                            queryReq.setKey(key);
                            //设置请求地址
                            queryReq.setGateUrl(queryNotifyIdUrl);
                            //设置商户号
                            queryReq.setParameter("partner", partner);
                            //设置通知id
                            queryReq.setParameter("notify_id", notify_id);
                            //设置请求内容
                            httpClient.setTimeOut(5);
                            httpClient.setReqContent(queryReq.getRequestURL());
                            // When the call fails, the client's response code and error text are
                            // returned and the record is left untouched.
                            if (httpClient.call()) {
                                queryRes.setContent(httpClient.getResContent());
                                queryRes.setKey(key);
                                String retcode = queryRes.getParameter("retcode");
                                //商户订单号
                                String out_trade_no = resHandler.getParameter("out_trade_no");
                                //财付通订单号
                                String transaction_id = resHandler.getParameter("transaction_id");
                                //金额,以分为单位
                                String total_fee = resHandler.getParameter("total_fee");
                                //如果有使用折扣消息,以分为单位
                                String discount = resHandler.getParameter("discount");
                                //支付结果
                                String trade_state = resHandler.getParameter("trade_state");
                                //交易模式,1即时到账,2中介担保
                                String trade_mode = resHandler.getParameter("trade_mode");
                                //获取客户订单到财付通支付总费用
                                long totalFee = 0;
                                // Worked example: total_fee '990' with discount '10' gives 1000,
                                // which must equal the record's needPayMoneyAmount. A blank
                                // total_fee leaves totalFee at 0, and longValue drops any
                                // fractional part.
                                if (StringUtils.isNotBlank(total_fee)) {
                                    BigDecimal bigDecTotalFee = new BigDecimal(total_fee);
                                    if (StringUtils.isNotBlank(discount)) {
                                        bigDecTotalFee = bigDecTotalFee.add(new BigDecimal(discount));
                                    }
                                    totalFee = bigDecTotalFee.longValue();
                                }
                                //判断签名及结果
                                if (queryRes.isTenpaySign() && "0".equals(retcode)) {
                                    // Checks run in order: the verification reply must be signed
                                    // with retcode '0', then the outer order number must match,
                                    // then the amount (only when the record has
                                    // needPayMoneyAmount), and only then is the trade mode
                                    // examined.
                                    if (!jRealPayRec.optString("outerId").equals(out_trade_no)) {
                                        msg = "商户订单号与支付记录不符";
                                    } else if (jRealPayRec.has("needPayMoneyAmount") && jRealPayRec.optLong("needPayMoneyAmount") != totalFee) {
                                        msg = "支付金额与支付记录不符";
                                    } else if ("1".equals(trade_mode)) {
                                        //如果是即时到账支付
                                        if ("0".equals(trade_state)) {
                                            //支付成功
                                            msg = updateOrderHandler(rpr, transaction_id, totalFee);//更新订单信息 
                                        } else {
                                            // In immediate mode only trade_state '0' updates the
                                            // record; any other state returns this failure text.
                                            msg = "即时到账支付失败";
                                        }
                                    } else if ("2".equals(trade_mode)) //如果是中介担保
                                    {
                                        // In escrow mode, state 0 marks the record paid as in
                                        // immediate mode; states 1, 2 and 4 to 10 return a status
                                        // text only, and any other value returns 支付失败.
                                        int iStatus = TenTradePayUtil.toInt(trade_state);
                                        switch (iStatus) {
                                            case 0:
                                                msg = updateOrderHandler(rpr, transaction_id, totalFee);//更新订单信息
                                                break;
                                            case 1:
                                                msg = "succ_交易创建";
                                                break;
                                            case 2:
                                                msg = "succ_收获地址填写完毕";
                                                break;
                                            case 4:
                                                msg = "succ_卖家发货成功";
                                                break;
                                            case 5:
                                                msg = "succ_买家收货确认，交易成功";
                                                break;
                                            case 6:
                                                msg = "succ_交易关闭，未完成超时关闭";
                                                break;
                                            case 7:
                                                msg = "succ_修改交易价格成功";
                                                break;
                                            case 8:
                                                msg = "succ_买家发起退款";
                                                break;
                                            case 9:
                                                msg = "succ_退款成功";
                                                break;
                                            case 10:
                                                msg = "succ_退款关闭";
                                                break;
                                            default:
                                                msg = "支付失败";
                                                break;
                                        }
                                    }
                                } else {
                                    // The retcode from the verification reply is appended so the
                                    // gateway's reason reaches the caller.
                                    msg = "查询验证签名失败或id验证失败" + ",retcode:" + queryRes.getParameter("retcode");
                                }
                            } else {
                                msg = "后台调用通信失败," + "原因为:" + httpClient.getResponseCode() + "," +
                                        httpClient.getErrInfo();
                            }
                        } else { //如果校验签名错误
                            msg = "通知签名验证失败";
                        }
                    } else {
                        msg = "支付接口参数没有配置，请联系管理员";
                    }
                } else {
                    msg = "支付记录不存在，请与管理员联系！";
                }
            } else {
                msg = "获取对象错误（responseHandler），请与管理员联系！";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message is appended to the generic text, e.g. the
            // NumberFormatException from BigDecimal on a non-numeric total_fee.
            msg = "返回支付结果错误，请与管理员联系!" + e.getMessage();
        }
        return msg;
    }

    /**
     * Returns {success, msg} built by getReturnInfo; success is true only when the gateway's reply
     * has a valid signature and retcode '0'. The amounts payMoneyAmount and money are passed
     * through unchanged as strings.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        JSONObject jResult = new JSONObject();
        Map<String, String> params = null;
        // Collects a log of the attempt; the finally block writes it with the refund record under
        // type 'refund' on every path, including the early returns, though several configuration
        // checks return without adding a line.
        StringBuffer bufferLogs = new StringBuffer(" 中国电子银联退款接口开始:\n");
        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");
            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("退款信息缺少参数 realPayRecId ，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            // realPayRecId is first mapped to an inner id through the order service, and that
            // inner id is what loads the RealPayRecord checked below.
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            //查找realPayRecId对应的支付记录
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            //查找realPayRecId对应的支付记录对象
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("找不到 realPayRecId:" + realPayRecId + "对应的支付记录对象，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录对象，请与管理员联系！");
            }
            //支付方式编号
            String paymentId = jRefundRec.optString("paymentId");
            if (StringUtils.isBlank(paymentId)) {
                bufferLogs.append("退款信息中缺少 paymentId 参数\n");
                return getReturnInfo(Boolean.FALSE, "退款信息中缺少 paymentId 参数，请与管理员联系！");
            }
            //查找该支付方式下该商户的支付信息
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // key, refund_url and partner are required; password, service_version, sign_key_index,
            // sign_type and input_charset are optional, and when absent keep their current field
            // values.
            if (hm.size() <= 0) {
                return getReturnInfo(Boolean.FALSE, "支付接口参数没有配置，请与管理员联系");
            }
            if (!hm.containsKey("key")) {
                return getReturnInfo(Boolean.FALSE, "支付网关地址参数 key 没有配置，请与管理员联系！");
            }
            key = hm.get("key").toString();
            if (!hm.containsKey("refund_url")) {
                return getReturnInfo(Boolean.FALSE, "支付网关地址参数 refund_url 没有配置，请与管理员联系！");
            }
            refund_url = hm.get("refund_url").toString();
            if (!hm.containsKey("partner")) {
                return getReturnInfo(Boolean.FALSE, "支付网关地址参数 partner 没有配置，请与管理员联系！");
            }
            partner = hm.get("partner").toString();
            if (hm.containsKey("password")) {
                password = hm.get("password").toString();
            }


            if (hm.containsKey("service_version")) {
                service_version = hm.get("service_version").toString();
            }
            if (hm.containsKey("sign_key_index")) {
                sign_key_index = hm.get("sign_key_index").toString();
            }
            if (hm.containsKey("sign_type")) {
                sign_type = hm.get("sign_type").toString();
            }
            if (hm.containsKey("input_charset")) {
                input_charset = hm.get("input_charset").toString();
            }
            //对应的外部ID
            String payRecId = jRefundRec.optString("payRecId");
            // 银行流水号
            String bankSN = jRefundRec.optString("bankSN");
            // payRecId becomes out_trade_no, bankSN the gateway's transaction_id and refundRecId
            // out_refund_no; missing entries become empty strings through optString.
            String refundRecId = jRefundRec.optString("refundRecId");
            String payMoneyAmount = jRefundRec.optString("payMoneyAmount");
            String money = jRefundRec.optString("money");

            // The request is built with the merchant key and refund_url as gateway; the client
            // later receives the full URL from getRequestURL as its request content.
            RequestHandler reqHandler = new RequestHandler(null, null);
            TenpayHttpClient httpClient = new TenpayHttpClient();
            ClientResponseHandler resHandler = new ClientResponseHandler();
            reqHandler.init();
            reqHandler.setKey(key);
            reqHandler.setGateUrl(refund_url);

            //-----------------------------
            //设置请求参数
            //-----------------------------
            reqHandler.setParameter("service_version", service_version);
            reqHandler.setParameter("partner", partner);
            reqHandler.setParameter("out_trade_no", payRecId);
            //由财付通生成
            reqHandler.setParameter("transaction_id", bankSN);
            //退单号
            reqHandler.setParameter("out_refund_no", refundRecId);
            //以分为单位
            reqHandler.setParameter("total_fee", payMoneyAmount);
            //以分为单位
            reqHandler.setParameter("refund_fee", money);
            //操作员
            reqHandler.setParameter("op_user_id", partner);
            //操作员密码,MD5加密
            reqHandler.setParameter("op_user_passwd", MD5Util.MD5Encode(password, "GBK"));
            //接收人ID
            reqHandler.setParameter("recv_user_id", "");
            //接收人名字
            reqHandler.setParameter("reccv_user_name", "");
            //----------------------------------------
            //设置请求内容
            //----------------------------------------
            httpClient.setTimeOut(5);
            // POST is set here, whereas the notify_id check in getFromBank leaves the client's
            // default method.
            httpClient.setMethod("POST");
            String requestUrl = reqHandler.getRequestURL();

            httpClient.setReqContent(requestUrl);

            String rescontent = "null";
            //发送请求
            if (httpClient.call()) {
                rescontent = httpClient.getResContent();
                resHandler.setContent(rescontent);

                resHandler.setKey(key);
                String retcode = resHandler.getParameter("retcode");

                // The reply's signature is checked before retcode, so a retcode of '0' in an
                // unsigned reply still counts as a failure.
                if (resHandler.isTenpaySign()) {
                    if ("0".equals(retcode)) {
                        //退款申请接收结果
                        resHandler.getParameter("refund_status");
                        //财付通退款单号
                        resHandler.getParameter("out_refund_no");
                        jResult = getReturnInfo(true, "退款申请成功");
                    } else {
                        bufferLogs.append("返回状态码错误,状态码:" + retcode + ",错误信息:"
                                + resHandler.getParameter("retmsg") + "\n");
                        jResult = getReturnInfo(false, "返回状态码错误,状态码:" + retcode + ",错误信息:"
                                + resHandler.getParameter("retmsg"));
                    }
                } else {

                    bufferLogs.append("验证签名失败,状态码:" + retcode + ",错误信息:" + resHandler.getParameter("retmsg") + "\n");
                    System.out.println("验证签名失败");
                    System.out.println("retcode:" + resHandler.getParameter("retcode") + " retmsg:"
                            + resHandler.getParameter("retmsg"));
                    jResult = getReturnInfo(false, "验证签名失败,状态码:" + retcode + ",错误信息:" + resHandler.getParameter("retmsg"));
                }
            } else {
                // A failed call reports the client's response code and error text as an
                // unsuccessful result.
                String error = "后台调用通信失败,原因为:" + httpClient.getResponseCode() + "," + httpClient.getErrInfo();
                bufferLogs.append(error + "\n");
                jResult = getReturnInfo(false, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are returned to the caller as a failed result carrying their message, not
            // rethrown.
            String error = "请求退款异常,请与管理员联系,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return getReturnInfo(false, error);
        } finally {
            try {
                // A failure while writing the log is printed and swallowed so it cannot replace
                // the refund result.
                bufferLogs.append("^_^：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * 第三方平台支付后的回访查询，加入查询任务队列
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Builds a JSON string from the payment's outer id, the current key and partner fields,
        // query_url and payInterfaceId, and adds it to TenPayQueryTask's queue. Called before
        // getPayHTML on this instance, it sends the empty defaults. The method returns null.
        JSONObject jParam = new JSONObject();
        jParam.put("payRecId", jPayRec.optString("outerId"));
        jParam.put("key", key);
        jParam.put("partner", partner);
        jParam.put("query_url", query_url);
        jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
        TenPayQueryTask.addTaskQueue(jParam.toString());
        return null;
    }


    /**
     * 付款处理之后的回调业务处理
     *
     * @param rpr            付款记录
     * @param transaction_id 第三方支付平台记录ID
     * @param total_fee      支付金额
     */
    public String updateOrderHandler(RealPayRecord rpr, String transaction_id, long total_fee) throws Exception {
        // Stores the gateway transaction id as bank serial number, the verified amount, state
        // 'paid' and the current time in epoch milliseconds, then saves by record id. The empty
        // string returned becomes getFromBank's success result.
        rpr.setBankSN(transaction_id);
        rpr.setPaidMoneyAmount(new BigDecimal(total_fee));
        rpr.setPayState("paid");
        rpr.setPaidTime(System.currentTimeMillis());
        IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
        return "";
    }

    /**
     * Builds the {success, msg} object that refund returns.
     */
    private JSONObject getReturnInfo(boolean success, String msg) throws Exception {
        // Used by refund for each outcome, so both success and msg are always present in its
        // result.
        JSONObject jResult = new JSONObject();
        jResult.put("success", success);
        jResult.put("msg", msg);
        return jResult;
    }
}
