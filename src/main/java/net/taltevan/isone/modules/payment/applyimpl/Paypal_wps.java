/*
 * Builds the PayPal Website Payments Standard checkout form for a payment record, and processes
 * the result PayPal sends back. getPayHTML loads the merchant's parameters for the record's
 * paymentId into instance fields. It then emits either a certificate-encrypted button from
 * EWPServices or a plain hidden-field form; real-pay records are handed to PaypalRealPay_wps
 * instead. getFromBank reloads the parameters and confirms the callback with PayPal, either by
 * echoing an IPN back or by a PDT lookup through execute. It then checks status, currency,
 * receiver and amount, writes the payment into the order and calls paySuccess.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.paypalutil.EWPServices;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PAYPAL基本网络接口:
 <p/>
 (1)跳转支付地址：https://www.paypal.com/cgi-bin/webscr
 <p/>
 返回参数：
 * ---------------标准参数
 * business
 * custom
 * invoice
 * item_name
 * mc_gross:总计
 * payment_status
 * receiver_email
 * txn_id
 * mc_currency:货币信息
 * ------------手动参数
 * IPN
 */
public class Paypal_wps extends AbstractPayInterface {
    /**
     * Replaced by the configured value in both getPayHTML and getFromBank; in getFromBank it is
     * also the URL that the verification posts go to.
     */
    private String formAction = "https://www.paypal.com/cgi-bin/webscr";// 接口地址:
    /**
     * getFromBank compares this with receiver_email using case-sensitive String.equals, so it must
     * match PayPal's value exactly.
     */
    private String business = "";// 商户UID 或 商户邮箱地址
    private String currency_code = "";
    /**
     * Sent only in the plain form; the encrypted button always writes cmd=_xclick whatever is
     * configured.
     */
    private String cmd = "_xclick";
    private String returnURL = "";
    private String notifyURL = "";// 通知页面地址
    private String cancelURL = "";// 用户取消后返回url地址
    /**
     * Required by getPayHTML; sent to PayPal as lc in both form styles.
     */
    private String lc = "";//国家
    //私有证书方式
    private String cert_id = "";
    /**
     * This and the two certificate paths below are read and required only when isSecret is "Y".
     */
    private String privateKeyPWD = "";//私钥密码
    private String paypalCertPath = "";//paypal公钥路径
    private String ewpCertPath = "";
    // 服务器通过PDT获得交易结果参数，用户识别身份信息
    private String identityToken = "";
    /**
     * Only the exact string "Y" turns on certificate encryption; any other value, including "y",
     * produces the plain form.
     */
    private String isSecret = "N";

    /**
     * 支付请求页面
     * @param payRec
     * @return
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Delegation happens before any configuration is read, so none of this object's fields are
        // touched for real-pay records.
        if(RealPayRecordUtil.isRealPayRec(payRec)){//真实支付记录交由PaypalRealPay_wps处理
            PaypalRealPay_wps pay = new PaypalRealPay_wps();
            return pay.getPayHTML(payRec);
        }
        StringBuffer html = new StringBuffer();
        String ms = "";
        try{
            String paymentId = payRec.optString("paymentId");//获取支付方式Id
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty map means nothing is configured for this payment method. From here on each
            // failed check returns a message string in place of the form HTML.
            if (hm.size() <= 0) {
                ms = "支付接口参数没有配置，请与管理员联系";
                return ms;
            }
            if (hm.containsKey("formAction")) {
                formAction = (String) hm.get("formAction");
            }else{
                ms = "支付网关参数没有配置，请与管理员联系";
                return ms;
            }

            if (hm.containsKey("business")) {
                business = (String) hm.get("business");
            }else{
                ms = "商户帐户email参数没有配置，请与管理员联系";
                return ms;
            }

            if (hm.containsKey("currency_code")) {
                currency_code = (String) hm.get("currency_code");
            }else{
                ms = "货币种类参数没有配置，请与管理员联系";
                return ms;
            }

            // returnURL and notifyURL are each optional, but the check below requires at least one
            // of them to be non-blank.
            if (hm.containsKey("returnURL")) {
                returnURL = (String) hm.get("returnURL");
            }

            if (hm.containsKey("notifyURL")) {
                notifyURL = (String) hm.get("notifyURL");
            }
            if(StringUtils.isBlank(returnURL)&&StringUtils.isBlank(notifyURL)){
                ms = "返回url和通知url至少要配置一个，请与管理员联系";
                return ms;
            }
            //判断url地址是否合法
            if(StringUtils.isNotBlank(returnURL)){
                // A blank result from getHttpUrl is treated as an invalid setting, so a configured
                // but unusable URL stops the form instead of being dropped.
                returnURL = PaymentUtil.getHttpUrl(returnURL,"/payment");
                if(StringUtils.isBlank(returnURL)){
                    ms = "参数returnURL配置不正确，请与管理员联系！";
                    return ms;
                }
            }
            if(StringUtils.isNotBlank(notifyURL)){
               notifyURL = PaymentUtil.getHttpUrl(notifyURL,"/payment");
               if(StringUtils.isBlank(notifyURL)){
                   ms = "参数notifyURL配置不正确，请与管理员联系！";
                   return ms;
               }
            }
            if (hm.containsKey("cancelURL")) {
                cancelURL = (String) hm.get("cancelURL");
            }else{
                ms = "取消url参数没有配置，请与管理员联系";
                return ms;
            }
            // cancelURL is required and is resolved with "/" rather than "/payment", unlike the
            // return and notify URLs.
            cancelURL = PaymentUtil.getHttpUrl(cancelURL,"/");
            if(StringUtils.isBlank(cancelURL)){
                ms = "参数cancelURL配置不正确，请与管理员联系！";
                return ms;
            }
            if (hm.containsKey("lc")) {
                lc = (String) hm.get("lc");
            }else{
                ms = "所在国家编号参数没有配置，请与管理员联系";
                return ms;
            }
            if (hm.containsKey("cmd")) {
                cmd = (String) hm.get("cmd");
            }
            if (hm.containsKey("isSecret")) {
                isSecret = (String) hm.get("isSecret");
            }
            // The four certificate parameters below are demanded only in this mode; a plain-form
            // merchant need not configure them.
            boolean isSetCert = StringUtils.equals("Y",isSecret);

            if (isSetCert) {
                if (hm.containsKey("cert_id")) {
                    cert_id = (String) hm.get("cert_id");
                }else{
                    ms = "证书编号参数没有配置，请与管理员联系";
                    return ms;
                }
                if (hm.containsKey("privateKeyPWD")) {
                    privateKeyPWD = (String) hm.get("privateKeyPWD");
                }else{
                    ms = "私钥密码参数没有配置，请与管理员联系";
                    return ms;
                }
                if (hm.containsKey("paypalCertPath")) {
                    paypalCertPath = (String) hm.get("paypalCertPath");
                }else{
                    ms = "paypal公钥路径参数没有配置，请与管理员联系";
                    return ms;
                }
                if (hm.containsKey("ewpCertPath")) {
                    ewpCertPath = (String) hm.get("ewpCertPath");
                }else{
                    ms = "ewp私钥路径参数没有配置，请与管理员联系";
                    return ms;
                }

            }
            // optString gives "" when orderId is absent, so the order lookup runs with an empty id
            // rather than null.
            String orderId = String.valueOf(payRec.optString("orderId"));
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

            // needPayMoneyAmount is a long; getFromBank turns PayPal's amount back into a long
            // with multiply100 and compares it with this same field.
            String payAmount = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));
            //=====证书加密处理
            if (isSetCert) {
                String buttonStr = null;
                // The button is built as newline-separated key=value pairs. After UTF-8 encoding,
                // EWPServices processes them with the merchant certificate and private key and
                // PayPal's certificate.
                StringBuffer buffer = new StringBuffer("cmd=_xclick\n");
                buffer.append("business=" + business + "\n");            //商家ID
                buffer.append("cert_id=" + cert_id + "\n");              //商家私钥证书编号
                buffer.append("charset=UTF-8\n");                   //字符集
                // The encrypted button uses the order alias code as item_name, whereas the plain
                // form lists product names.
                buffer.append("item_name=" + OrderUtil.getOrderAliasCode(jOrder) + "\n");     //订单标识
                buffer.append("amount=" + payAmount + "\n");                               //金额
                // custom carries payRecId and invoice carries orderId; PayPal returns both with
                // the payment, which ties the callback to this record.
                buffer.append("custom=" + payRec.optString("payRecId") + "\n");                             //支付编号
                buffer.append("invoice=" + orderId + "\n");                           //订单号
                buffer.append("no_shipping=1\n");                   //是否收货地址

                //-------- 国家 货币类型-----------------
                buffer.append("lc=" + lc + "\n");
                buffer.append("currency_code=" + currency_code + "\n");
                //----------------------------------------
                //支付后取消，返回的接口
                buffer.append("cancel_return=" + cancelURL + "\n");
                //支付成功后跳转页面
                if (StringUtils.isNotBlank(returnURL)) {
                    buffer.append("return=" + returnURL + "\n");

                }
                // 异步通知状态

                if (StringUtils.isNotBlank(notifyURL)) {
                    buffer.append("notify_url=" + notifyURL + "\n");                         //通知接口

                }
                buttonStr = buffer.toString();
                EWPServices ewp = new EWPServices();
                // encryptButton returns the complete form markup posting to formAction, so it is
                // appended as is.
                String formStr = ewp.encryptButton(buttonStr.getBytes("UTF-8"), ewpCertPath,privateKeyPWD, paypalCertPath,formAction);

                html.append(formStr);
            }else{//非证书加密方式处理
                // Plain form: the order and payment values go out as visible hidden fields instead
                // of an encrypted blob.
                html.append("<form name='payOrderForm' id='payOrderForm' method='post' action='"+formAction+"'>");
                html.append("<input type='hidden' name='cmd' value='"+cmd+"'>");//设定显示支付页信息
                html.append("<input type='hidden' name='business' value='"+business+"'>");
                html.append("<input type='hidden' name='custom' value='"+payRec.optString("payRecId")+"'>");// 支付标记,方便IPN通知是排查
                html.append("<input type='hidden' name='invoice' value='"+orderId+"'>");
                //--- 获取商品名称
                JSONArray jItems = OrderUtil.getItems(jOrder);
                // Names are joined with "| "; for products A and B this gives "A| B| ", and the
                // substring up to the last "|" below leaves "A| B".
                String item_name = "";
                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject item = (JSONObject) jItems.get(i);
                    String productId = item.optString("productId");
                    String productVersionId = item.optString("productVersionId");
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
                    // Each item costs one product lookup by productId and productVersionId.
                    item_name += jProduct.optString("name") + "| ";
                }
                html.append("<input type='hidden' name='upload' value='1'>");
                // With no items, item_name is "" and lastIndexOf returns -1, so substring throws
                // and the outer catch returns the generic parameter message. Apostrophes become
                // &#39; because the attribute is single-quoted.
                html.append("<input type='hidden' name='item_name' value='"+StringEscapeUtils.escapeHtml(item_name.substring(0,item_name.lastIndexOf("|"))).replace("'", "&#39;")+"'>");
                html.append("<input type='hidden' name='lc' value='"+lc+"'>"); //所在国家编码
                html.append("<input type='hidden' name='no_shipping' value='1'>");//不需要输入收货地址
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                html.append("<input type='hidden' name='amount' value='"+payAmount+"'>");
                // Delivery cost goes in handling, read from the order's totalDeliveryPrice, while
                // amount carries the payment record's own needPayMoneyAmount.
                html.append("<input type='hidden' name='handling' value='"+PriceUtil.getMoneyValue(jPriceInfo.optLong("totalDeliveryPrice"))+"'>");
                html.append("<input type='hidden' name='currency_code' value='"+currency_code+"'>");
                html.append("<input type='hidden' name='cancel_return' value='"+cancelURL+"'>");
                html.append("<input type='hidden' name='charset' value='UTF-8'>");
                if (StringUtils.isNotBlank(returnURL)) {
                    html.append("<input type='hidden' name='return' value='"+returnURL+"'>");
                }
                if (StringUtils.isNotBlank(notifyURL)) {
                    html.append("<input type='hidden' name='notify_url' value='"+notifyURL+"'>");
                }
                // The submit button has an empty label.
                html.append("<input type='submit'  value='' style='cursor:pointer;'>");
                html.append("</form>");

            }

        }catch(Exception e){
            // Any exception while building the form, including a failed lookup or encryption, ends
            // in this generic message, with the stack trace printed.
            ms = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return ms;
        }
        return html.toString();
    }

    /**
     * 验证成功执行业务逻辑
     *
     * @param request
     * @param payRec
     * @return
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec,String strMs,String signMs) throws Exception {
        // An empty return value means success; every failure path returns a non-empty message.
        String errorMsg = "";
        try{
            String orderId = payRec.optString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if(order!=null){
                // The parameters are read again here because the verification URL, the expected
                // currency and receiver, and the PDT token all come from this map.
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
                // 接口地址
                formAction = (String) hm.get("formAction");
                // 商户ID
                business = (String) hm.get("business");
                // 货币种类
                currency_code = (String) hm.get("currency_code");
                //商户token,用户识别身份信息
                identityToken = (String) hm.get("identityToken");

                Properties props = new Properties();
                PostMethod post = new PostMethod(formAction);
                String isVERIFIED = "";
                // The IPN flag comes from the payment record passed in, not from the HTTP request,
                // so the caller decides which verification path runs.
                String isIPN = payRec.optString("IPN");//区分是手动IPN请求
                boolean booIsIPN = StringUtils.equals("Y",isIPN);

                try {
                    if(booIsIPN){
                        // IPN check: cmd=_notify-validate goes first, then every received
                        // parameter is posted back unchanged. PayPal's one-word reply becomes the
                        // only property name.
                        post.addParameter("cmd", "_notify-validate");
                        StringBuffer sb = new StringBuffer();
                        Enumeration e = request.getParameterNames();
                        // 将收到的参数原样回传给PAYPAL验证
                        while (e.hasMoreElements()) {

                            String name = (String) e.nextElement();
                            String value = request.getParameter(name);
                            sb.append(name).append("=").append(value).append(";");
                            post.addParameter(name, value);
                        }
                        props = execute(post);
                        // For a body of "VERIFIED", Properties.load creates key "VERIFIED" with an
                        // empty value. An empty body makes nextElement throw, which the catch
                        // below turns into a failure.
                        isVERIFIED = (String)props.propertyNames().nextElement() ;
                    }else{
                        // PDT方式信息提取
                        String transactionID = request.getParameter("tx");
                        // 请求PAYPAL对PDT交易进行验证
                        if(StringUtils.isNotBlank(identityToken)){
                            post.addParameter("cmd", "_notify-synch");
                            post.addParameter("tx", transactionID);
                            post.addParameter("at", identityToken);
                            props = execute(post);
                            // Only an "Error" key in the parsed reply counts as rejection here;
                            // the payment fields are read from props further down.
                            String error = props.getProperty("Error");
                            if(StringUtils.isNotBlank(error)){
                                errorMsg = "返回数据验证不通过";
                                return errorMsg;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while contacting PayPal returns this message before any order
                    // data is read or changed.
                    errorMsg = "返回数据验证失败，请与管理员联系";
                    return errorMsg;
                }

                String req_amount = "";//订单支付金额
                String payment_status = "";//付款状态
                String receiver_email = "";//收款方email地址
                String mc_currency = "";//交易货币
                String txn_id= "";//转账交易号

                if(booIsIPN){
                    // IPN fields are taken from the request itself only after PayPal confirmed
                    // that exact parameter set.
                    if(!"VERIFIED".equals(isVERIFIED)){
                        errorMsg = "返回数据验证不通过，请与管理员联系";
                        return errorMsg;
                    }
                    req_amount = request.getParameter("mc_gross");
                    payment_status = request.getParameter("payment_status");
                    receiver_email = request.getParameter("receiver_email");
                    mc_currency = request.getParameter("mc_currency");
                    txn_id= request.getParameter("txn_id");
                     System.out.println("txnId IPN="+txn_id);

                }else{
                    // PDT fields come from PayPal's reply body, where values are URL-encoded, so
                    // each is decoded as UTF-8.
                    req_amount = URLDecoder.decode(props.getProperty("mc_gross"),"UTF-8");
                    payment_status = URLDecoder.decode(props.getProperty("payment_status"),"UTF-8");
                    receiver_email = URLDecoder.decode(props.getProperty("receiver_email"),"UTF-8");
                    mc_currency = URLDecoder.decode(props.getProperty("mc_currency"),"UTF-8");
                    txn_id= URLDecoder.decode(props.getProperty("txn_id"),"UTF-8");
                    System.out.println("txnId PDT="+txn_id);
                }
                // Only "Completed" continues; statuses such as Pending are rejected, and the order
                // stays unchanged.
                if(!"Completed".equals(payment_status)){//如果不支付成功则不处理
                    errorMsg = "付款未处理，请与管理员联系";
                    return errorMsg;

                }
                // The returned currency must equal the configured currency_code exactly.
                if(!currency_code.equals(mc_currency)){
                    errorMsg = "返回的货币类型不正确，请与管理员联系";
                    return errorMsg;
                }
                //===业务逻辑处理
                // 支付商家email地址在返回的参数中和配置的邮箱地址是否一致
                if (!business.equals(receiver_email)) {
                    errorMsg = "返回的收款商户帐户不正确，请与管理员联系";
                    return errorMsg;
                }
                JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                String userId = jBuyInfo.optString("userId");// 买家ID
                String tranSerialNo = txn_id;//设置转账交易号

                // 设置已经支付和待支付的金额
                long payMoneyAmount = PriceUtil.multiply100(req_amount);
                if (payMoneyAmount < payRec.optLong("needPayMoneyAmount")) {
                    errorMsg = "返回的支付金额不正确，请与管理员联系";
                    return errorMsg;
                }

                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                // 本次支付
                JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount,
                        payMoneyAmount);
                // needPayMoneyAmount drops to zero and state becomes "1", even when the payment
                // exceeded what was due.
                OrderPriceUtil
                        .setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                newPayRec.put("tranSerialNo", tranSerialNo);
                newPayRec.put("state", "1");
                newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                // 支付明细
                JSONObject jPayDetails = new JSONObject();
                jPayDetails.put("paymentId", payRec.optString("paymentId"));
                jPayDetails.put("paymentName", payRec.optString("paymentName"));
                jPayDetails
                        .put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                OrderPriceUtil.setPriceLongValue(jPayDetails,
                        OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                jPayDetails.put("tranSerialNo", tranSerialNo);
                jPayDetails.put("state", "1");
                jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                // createTime and payTime share one millisecond timestamp, stored as a string.
                String curTime = String.valueOf(System.currentTimeMillis());
                jPayDetails.put("createTime", curTime);
                jPayDetails.put("payTime", curTime);
                // The detail entry is attached to the pay record under the buyer's userId taken
                // from the order.
                OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                // 更新订单金额
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);

                long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalOrderNeedPayPrice);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalOrderPayPrice);
                // With 5000 due and 3000 paid, due becomes 2000. With 1000 due and 1500 paid, due
                // is clamped to 0 while the paid total still rises by the full 1500.
                totalOrderNeedPayPrice -= payMoneyAmount;
                if (totalOrderNeedPayPrice < 0) {
                    totalOrderNeedPayPrice = 0;
                }
                totalOrderPayPrice += payMoneyAmount;
                OrderPriceUtil.setPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalOrderNeedPayPrice,
                        totalOrderNeedPayPrice);
                OrderPriceUtil
                        .setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice,
                                totalOrderPayPrice);
                // The order is saved before paySuccess runs. If paySuccess then fails, the payment
                // amounts are already stored and only the message reports the failed state change.
                IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                // paySuccess comes from AbstractPayInterface and moves the order into its paid
                // state.
                boolean isOk = paySuccess(request, orderId, userId);
                if (!isOk) {
                    errorMsg = "修改订单状态失败，请与管理员查正!";
                    return errorMsg;
                }

            }else{
                // An unknown orderId returns this message without contacting PayPal.
                errorMsg = "订单不存在，请与管理员联系";
                return errorMsg;
            }


        }catch(Exception e){
            // Any unexpected exception, such as a missing reply field during decoding, ends here
            // with a generic message and a printed stack trace.
            errorMsg = "支付结果处理失败，请与管理员联系";
            e.printStackTrace();
            return errorMsg;
        }
        return errorMsg;
    }

    /**
     * 退款
     *
     * @param jPayRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    /**
     * 订单查询
     *
     * @param jPayRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }

    // 对post信息返回值执行相关转换
    public final Properties execute(PostMethod post) throws Exception {
        try {
            Properties props = new Properties();
            HttpClient client = new HttpClient();
            int statusCode = client.executeMethod(post);
            if (statusCode < 200 || statusCode >= 300) {
                throw new Exception("HTTP request failed: response status code '" + statusCode + "' received where 2xx expected");
            }
            // Properties.load reads the body as ISO-8859-1 key=value lines; a line without a
            // separator, such as a one-word verdict, becomes a key with an empty value.
            props.load(post.getResponseBodyAsStream());
            return props;
        } finally {
            post.releaseConnection();
        }
    }
}
