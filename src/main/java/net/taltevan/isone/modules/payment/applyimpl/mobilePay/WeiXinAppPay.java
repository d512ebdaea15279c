/*
 * Starts app payments through WeiXin (Tenpay) and handles their payment notifications. toPay loads
 * the merchant's configured parameters for a payment id into instance fields and builds a signed
 * package. It gets an access token from the static AccessTokenRequestHandler, exchanges the
 * package for a prepay id, and returns a signed GBK XML block for the client app. getFromBank
 * checks a notification's signature, confirms it with a notify-id query, then moves the paid
 * amount from needed to paid on the payment record and order. When nothing remains to pay, it
 * marks the order paid. Refund, query and getPayHTML all return null.
 */
package net.taltevan.isone.modules.payment.applyimpl.mobilePay;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.AccessTokenRequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.ClientRequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.PackageRequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.PrepayIdRequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.ResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class WeiXinAppPay extends AbstractPayInterface {

    /**
     * The fields are filled per call from the merchant configuration, so they persist on the
     * instance between calls; getFromBank also overwrites partner.
     */
    private String paygateway;			//支付网关地址
    private String notify_url;				//支付完成后通知url(重要)
    private String partner;					//商户号
    private String appid;					//公众号标识
    private String appkey;					//通知密钥(用于订单状态主动查询支付密钥)
    private String partner_key;					//商户秘钥
    private String appSecret;
    private String genPrePayUrl;
    private String grantType;
    private String tokenUrl;
    private String query_url;

    /**
     * Always returns null; the app flow's output is built by toPay.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        return null;
    }

    /**
     * 构造发给微信平台的请求
     * @param payRec
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String toPay(JSONObject payRec, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The GBK XML header must match the input_charset sent to the gateway. The wrapper is only
        // returned on the non-exception path; every configuration or exception failure returns a
        // plain "err_" string instead.
        StringBuffer html = new StringBuffer();
        html.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
        html.append("<root>");

        String msg = "";
        String retMsg = "";
        String xml_body = "";
        int retCode;
        try {
            String orderId = payRec.optString("orderId");// 得到订单ID
            String paymentId =  payRec.optString("paymentId");
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

            // Required keys are checked in a fixed order and the first missing one ends the call
            // with its own "err_" message, before any gateway traffic happens.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if(hm.size()<=0){
                msg = "err_" + "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if(!hm.containsKey("paygateway")){
                msg = "err_" + "参数paygateway没有配置，请与管理员联系！";
                return msg;
            }else{
                this.paygateway = (String)hm.get("paygateway");
            }

            if(!hm.containsKey("appid")){
                msg = "err_" + "参数appid没有配置，请与管理员联系！";
                return msg;
            }else{
                this.appid = (String)hm.get("appid");
            }

            if(!hm.containsKey("appkey")){
                msg = "err_" + "参数appkey没有配置，请与管理员联系！";
                return msg;
            }else{
                this.appkey = (String)hm.get("appkey");
            }

            if(!hm.containsKey("partner")){
                msg = "err_" + "参数partner没有配置，请与管理员联系！";
                return msg;
            }else{
                this.partner = (String)hm.get("partner");
            }

            if(!hm.containsKey("partner_key")){
                msg = "err_" + "参数partner_key没有配置，请与管理员联系！";
                return msg;
            }else{
                this.partner_key = (String)hm.get("partner_key");
            }

            if(!hm.containsKey("appSecret")){
                msg = "err_" + "参数appSecret没有配置，请与管理员联系！";
                return msg;
            }else{
                this.appSecret = (String)hm.get("appSecret");
            }


            if(!hm.containsKey("notify_url")){
                msg = "err_" + "参数notify_url没有配置，请与管理员联系！";
                return msg;
            }else{
                this.notify_url = (String)hm.get("notify_url");
                // The configured notify URL is passed through PaymentUtil.getHttpUrl with
                // "/payment", and a blank result is reported the same way as a missing key.
                this.notify_url = PaymentUtil.getHttpUrl(this.notify_url,"/payment");
                if (StringUtils.isBlank(this.notify_url)) {
                    msg = "err_" + "参数notify_url没有配置，请与管理员联系！";
                    return msg;
                }
            }

            // The next four keys are optional; when absent, the field keeps whatever an earlier
            // call on the same instance stored, or null.
            if(hm.containsKey("genPrePayUrl")){
                this.genPrePayUrl = (String)hm.get("genPrePayUrl");
            }

            if(hm.containsKey("grantType")){
                this.grantType = (String)hm.get("grantType");
            }

            if(hm.containsKey("tokenUrl")){
                this.tokenUrl = (String)hm.get("tokenUrl");
            }

            if(hm.containsKey("query_url")){
                this.query_url = (String)hm.get("query_url");
            }

            // The payment record id becomes the merchant order number that getFromBank later
            // compares against the query result. The amount is passed through unchanged as a
            // string in fen.
            String out_trade_no = payRec.optString("payRecId");   //商家订单号
            String total_fee = payRec.optString("needPayMoneyAmount"); //商品金额,以分为单位

            PackageRequestHandler packageReqHandler = new PackageRequestHandler(request, response);      //请求处理类，生成package
            PrepayIdRequestHandler prepayReqHandler = new PrepayIdRequestHandler(request, response);    //请求处理类，根据package获取prepayId
            ClientRequestHandler clientHandler = new ClientRequestHandler(request, response);    //请求处理类，生成返回给客户端的支付参数

            packageReqHandler.setGateUrl(this.paygateway);    //设置package参数
            packageReqHandler.setKey(this.partner_key); //设置支付秘钥

            //设置公用采编数据
            String token;
            // The AccessTokenRequestHandler settings are static. Locking on the class keeps one
            // thread's setup and token fetch together, so another thread's merchant settings
            // cannot slip in between. The package value and trace id are reset to empty before the
            // fetch.
            synchronized (AccessTokenRequestHandler.class) {
            AccessTokenRequestHandler.setAppId(this.appid);
            AccessTokenRequestHandler.setAppKey(this.appkey);
            AccessTokenRequestHandler.setAppSecret(this.appSecret);
            AccessTokenRequestHandler.setPackageValue("");
            AccessTokenRequestHandler.setTraceId("");

            if(StringUtils.isNotBlank(this.genPrePayUrl)){
                AccessTokenRequestHandler.setGenPrePayUrl(this.genPrePayUrl);
            }
            if(StringUtils.isNotBlank(this.grantType)){
                AccessTokenRequestHandler.setGrantType(this.grantType);
            }
            if(StringUtils.isNotBlank(this.tokenUrl)){
                AccessTokenRequestHandler.setTokenUrl(this.tokenUrl);
            }

            //获取Access Token
            token = AccessTokenRequestHandler.getAccessToken();
            }

            // A blank token skips all gateway calls and produces retcode -1.
            if(StringUtils.isNotBlank(token)){

                packageReqHandler.setParameter("bank_type","WX");

                //设置package订单参数
                packageReqHandler.setParameter("body", jOrder.optString("aliasCode"));
                packageReqHandler.setParameter("notify_url", this.notify_url);
                packageReqHandler.setParameter("partner", this.partner);
                packageReqHandler.setParameter("out_trade_no", out_trade_no);
                packageReqHandler.setParameter("total_fee", total_fee);
                packageReqHandler.setParameter("spbill_create_ip", payRec.optString("ip"));
                // fee_type "1" and input_charset "GBK" are fixed; body is the order's aliasCode
                // and the client IP comes from the pay record's "ip".
                packageReqHandler.setParameter("fee_type", "1");
                packageReqHandler.setParameter("input_charset", "GBK");

                String packageValue = packageReqHandler.getRequestURL();//获取package包
                //获取prepayId

                String noncestr = WXUtil.getNonceStr();
                String timestamp = WXUtil.getTimeStamp();
                String traceid = "";
                prepayReqHandler.setParameter("appid", this.appid);
                prepayReqHandler.setParameter("appkey", this.appkey);
                prepayReqHandler.setParameter("noncestr", noncestr);
                prepayReqHandler.setParameter("package", packageValue);
                prepayReqHandler.setParameter("timestamp", timestamp);
                prepayReqHandler.setParameter("traceid", traceid);

                // The package value is also given to AccessTokenRequestHandler before the
                // app_signature is computed. sign_method is then taken from its constant.
                AccessTokenRequestHandler.setPackageValue(packageValue);
                String sign = prepayReqHandler.createSHA1Sign();
                prepayReqHandler.setParameter("app_signature", sign);
                prepayReqHandler.setParameter("sign_method", AccessTokenRequestHandler.SIGN_METHOD);

                // The prepay gateway is the configured genPrePayUrl with the access token appended
                // directly to it.
                String gateUrl = this.genPrePayUrl+token;
                prepayReqHandler.setGateUrl(gateUrl);

                String prepayid = prepayReqHandler.sendPrepay();

                // A blank prepay id gives retcode -2. Only a non-blank one gives retcode 0 and a
                // signed client parameter body.
                if(StringUtils.isNotBlank(prepayid)){
                    clientHandler.setParameter("appid",this.appid);
                    clientHandler.setParameter("appkey", this.appkey);
                    clientHandler.setParameter("noncestr", noncestr);
                    // The client receives the fixed package value "Sign=WXPay" rather than the
                    // generated package; partnerid and prepayid let the app open the payment.
                    clientHandler.setParameter("package", "Sign=WXPay");
                    clientHandler.setParameter("partnerid", this.partner);
                    clientHandler.setParameter("prepayid", prepayid);
                    clientHandler.setParameter("timestamp", timestamp);
                    sign = clientHandler.createSHA1Sign();
                    clientHandler.setParameter("sign", sign);

                    xml_body = clientHandler.getXmlBody();

                    retCode = 0;
                    retMsg = "OK";
                }else{
                    retCode = -2;
                    retMsg = "错误：获取prepayId失败";
                }
            }else {
                retCode = -1;
                retMsg = "错误：获取不到Token";
            }

        }catch (Exception ex){
            ex.printStackTrace();
            msg = "err_" + "异常错误：" + ex.getMessage();
            return msg;
        }

        // The response is retcode, retmsg, then the client XML body when one was built. For
        // example, a missing token yields retcode -1 with an empty body.
        html.append("<retcode>"+retCode+"</retcode>");
        html.append("<retmsg>"+retMsg+"</retmsg>");
        if(StringUtils.isNotBlank(xml_body)){
            html.append(xml_body);
        }
        html.append("</root>");

        return html.toString();
    }

    /**
     * 接收微信平台返回的的数据
     * @param request
     * @param jPayRec
     * @param strMs
     * @param signMs
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request,JSONObject jPayRec,String strMs,String signMs) throws Exception {

        // An empty return string marks a handled notification; any non-empty string describes why
        // it was not accepted.
        String errorMsg = "";
        try{
            //从请求中取出ResponseHandler实例
            ResponseHandler resHandler = (ResponseHandler) request.getAttribute("responseHandler");
            if(resHandler!=null){
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jPayRec.optString("paymentId"));
                String key = "";
                if(hm.containsKey("key")) {
                    key = (String)hm.get("key");
                }

                // A built-in query URL is used unless the merchant configures query_url.
                String queryNotifyIdUrl= "https://gw.tenpay.com/gateway/verifynotifyid.xml";
                if(hm.containsKey("query_url")){
                    queryNotifyIdUrl = (String)hm.get("query_url");
                }

                if(hm.containsKey("partner")){
                    this.partner = (String)hm.get("partner");
                }

                //判断签名
                resHandler.setKey(key);
                // Two checks are needed: the notification's own signature, then a server-side
                // query by notify_id whose answer is signed and checked again.
                if(resHandler.isTenpaySign()) {
                    String notify_id = resHandler.getParameter("notify_id");

                    //创建请求对象
                    RequestHandler queryReq = new RequestHandler(null, null);
                    //通信对象
                    TenpayHttpClient httpClient = new TenpayHttpClient();
                    //应答对象
                    ClientResponseHandler queryRes = new ClientResponseHandler();
                    //通过通知ID查询，确保通知来至财付通
                    //设置查询接口参数
                    queryReq.init();
                    queryReq.setKey(key);
                    queryReq.setGateUrl(queryNotifyIdUrl);
                    queryReq.setParameter("partner",this.partner);
                    queryReq.setParameter("notify_id", notify_id);

                    //通信对象
                    httpClient.setTimeOut(5);
                    //设置请求内容
                    httpClient.setReqContent(queryReq.getRequestURL());
                    //后台调用
                    if (httpClient.call()) {
                        //设置结果参数
                        queryRes.setContent(httpClient.getResContent());
                        queryRes.setKey(key);

                        //判断签名及结果
                        //只有签名正确,retcode为0，trade_state为0，trade_mode为1才是支付成功


                        String retcode = queryRes.getParameter("retcode");
                        String trade_state = queryRes.getParameter("trade_state");
                        String trade_mode = queryRes.getParameter("trade_mode");
                        String outTradeNo = queryRes.getParameter("out_trade_no");
                        // If the query answer has no out_trade_no, the one from the notification
                        // is used for the record match.
                        if (StringUtils.isBlank(outTradeNo)) {
                            outTradeNo = resHandler.getParameter("out_trade_no");
                        }
                        // This branch runs before the success branch so that a verified payment
                        // for a different payment record is rejected without touching the order.
                        if (queryRes.isTenpaySign() && "0".equals(retcode) && "0".equals(trade_state) && "1".equals(trade_mode)
                                && !jPayRec.optString("payRecId").equals(outTradeNo)) {
                            errorMsg = "商户订单号与支付记录不一致";
                        } else if (queryRes.isTenpaySign() && "0".equals(retcode) && "0".equals(trade_state) && "1".equals(trade_mode)) {
                            //取结果参数做业务处理
                            String transactionId = queryRes.getParameter("transaction_id");     //微信交易号
                            //金额,以分为单位
                            String total_fee = queryRes.getParameter("total_fee");   //交易金额
                            //如果有使用折扣券，discount有值，total_fee+discount=原请求的total_fee
                            String discount = queryRes.getParameter("discount");    //优惠
                            long totalFee = 0;
                            // The paid amount is total_fee plus any discount, in fen. For example,
                            // total_fee "990" with discount "10" gives 1000, the originally
                            // requested amount. longValue drops any fraction, and a blank
                            // total_fee leaves 0.
                            if(StringUtils.isNotBlank(total_fee)){
                                BigDecimal bigDecTotalFee = new BigDecimal(total_fee);
                                if(StringUtils.isNotBlank(discount)){
                                    BigDecimal bigDecDiscount = new BigDecimal(discount);
                                    bigDecTotalFee = bigDecTotalFee.add(bigDecDiscount);
                                }
                                totalFee = bigDecTotalFee.longValue();
                            }
                            String orderId = jPayRec.optString("orderId");
                            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                            String userId = jBuyInfo.optString("userId");
                            //更新支付明细
                            String tranSerialNo = transactionId;
                            long LAmount = totalFee;

                            // 本次支付记录总的支付结构
                            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                            JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
                            // A pay record already in state "1" means this notification was
                            // handled before. Returning the empty message here stops a repeated
                            // notification from adding the amount twice.
                            if (newPayRec != null && "1".equals(newPayRec.optString("state"))) {
                                // 该支付记录已处理过
                                return errorMsg;
                            }
                            // The record is marked fully paid: payMoneyAmount becomes the received
                            // amount and needPayMoneyAmount becomes 0.
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                            newPayRec.put("tranSerialNo", tranSerialNo);
                            newPayRec.put("state", "1");
                            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                            // 支付明细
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

                            // 修改价格结构，支付成功后，本次支付金额从需支付金额转入到订单总支付金额中
                            JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);

                            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice); // 订单当前需支付总价格:所有支付明细的需支付金额之和
                            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice); // 订单当前成功支付总价格

                            // Moving the amount from needed to paid is clamped at zero. For
                            // example, 500 still needed and 800 received gives 0 needed and 800
                            // more paid.
                            totalOrderNeedPayPrice -= LAmount;
                            if (totalOrderNeedPayPrice < 0) totalOrderNeedPayPrice = 0;

                            totalOrderPayPrice += LAmount;
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                            // The order fetched above is saved with the buyer's userId after the
                            // record and price edits.
                            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                            // The order is set to paid once nothing remains to pay, or when
                            // PaymentUtil.checkCancelPay returns true for the order. A false
                            // result from paySuccess is reported as an error, but the price update
                            // has already been saved.
                            if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) { // 全部支付成功，则修改订单状态为：支付成功
                                //修改订单状态
                                Boolean isOk = paySuccess(request,orderId,userId);
                                if(!isOk){
                                    errorMsg = "修改订单状态失败，请与管理员联系！";
                                }
                            }
                        }else{
                            // This branch covers a bad query signature and any retcode,
                            // trade_state or trade_mode other than "0", "0", "1".
                            errorMsg = "查询验证签名失败或id验证失败,retcode:" + queryRes.getParameter("retcode");
                        }
                    }else{
                        errorMsg = "后台调用通信失败,原因为:"+httpClient.getResponseCode()+","+httpClient.getErrInfo();
                    }
                }else{
                    errorMsg = "通知签名验证失败";
                }
            }else{
                errorMsg = "获取对象错误（responseHandler），请与管理员联系！";
            }
        }catch (Exception e){
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系"+e.getMessage();
        }
        return errorMsg;
    }

    /**
     * Refunds are not handled for this pay type; the method always returns null.
     */
    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    /**
     * Order status queries are not handled here; the method always returns null.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }


}
