/*
 * Builds the customer-facing payment request for the Alipay direct-pay gateway and handles the
 * gateway's asynchronous payment notifications for one payment record of an order. getPayHTML
 * loads the merchant's gateway settings for the record's payment id into instance fields and signs
 * the request parameters through createUrl_Post and createUrl_Get. It then returns either a
 * complete GET URL or an HTML form. getFromBank reloads the settings, checks the notification
 * against the gateway's query address and a recomputed MD5 signature, and marks the record paid.
 * It then updates the order's paid and outstanding totals, saves the order and calls paySuccess
 * when nothing is left to pay. Both signing helpers build their input through getContent, and both
 * entry points share the instance fields, so each call overwrites what the previous one left.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

 public class AliQuickpay extends AbstractPayInterface {

     /**
      * Sent as payment_type in every request built here; the payment_type field starts with this
      * value and nothing in this class reassigns it.
      */
     public static final String PAYMENT_TYPE_PRODUCT = "1";

     /**
      * Together with the next two constants, these are the trade_status values that getFromBank
      * treats as paid; any other status ends with the ERROR13 message and leaves the order
      * untouched.
      */
     public static final String ORDER_STATUS_TRADE_FINISHED = "TRADE_FINISHED";
     public static final String ORDER_STATUS_TRADE_SUCCESS = "TRADE_SUCCESS";
     public static final String ORDER_STATUS_WAIT_SELLER_SEND_GOODS = "WAIT_SELLER_SEND_GOODS";

     // 支付网关参数定义
     String paygateway = "https://www.alipay.com/cooperate/gateway.do?";
     /**
      * These fields hold gateway settings and per-request values that getPayHTML and getFromBank
      * overwrite on each call, so they reflect the most recent call on this instance. Fields
      * assigned only when their key exists (paymethod, defaultbank, default_login, show_url, icon
      * sizes) keep their previous value when the key is absent.
      */
     String service = "create_direct_pay_by_user";
     String partner = "";
     String notify_url = "";
     String return_url = "";
     String sign = "";
     String sign_type = "MD5";
     String input_charset = "GBK";
     String show_url = "";
     String subject = "";
     String body = "";
     String out_trade_no = "";
     String total_fee = "";
     String quantity = "1";
     String payment_type = PAYMENT_TYPE_PRODUCT;
     String key = "";
     String seller_email = "";
     String paymethod = "motoPay";
     String defaultbank = "";
     String query_url = "";

     /**
      * Default image and size in pixels for the submit button, kept when the configuration gives
      * no positive width or height.
      */
     String icon = "images/btn_pay.gif";
     int icon_width = 162;
     int icon_height = 36;

     String extra_common_param = "";
     String notify_id = "";
     String trade_no = "";

     String default_login = "Y";
     
     public AliQuickpay() {
     }

     @Override
     public String getPayHTML(JSONObject payRec) throws Exception {

         StringBuffer html = new StringBuffer();

         String msg = "";
         try {
             String orderId = payRec.optString("orderId");
             // The order is used here only for its aliasCode, which becomes the payment subject; a
             // missing order causes an exception that the catch below turns into a generic
             // message.
             JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);

             String paymentId = payRec.optString("paymentId");
             // Merchant gateway settings keyed by parameter name. An empty map means the payment
             // method is not configured, and the method returns a message string instead of HTML.
             net.taltevan.isone.base.ext.ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
             if (hm.size() <= 0) {
                 msg = "支付接口参数没有配置，请与管理员联系";
                 return msg;
             }

             // Required settings are checked one at a time, and the first missing key returns its
             // own message in place of the form or URL.
             if (hm.containsKey("paygateway")) {
                 paygateway = (String) hm.get("paygateway");
             }else{
                 msg = "支付宝服务类型参数paygateway没有配置，请与管理员联系！";
                 return msg;
             }

             if (hm.containsKey("service")) {
                 service = (String) hm.get("service");
             }else{
                 msg = "支付宝服务类型参数service没有配置，请与管理员联系！";
                 return msg;
             }

             if (hm.containsKey("sign_type")) {
                 sign_type = (String) hm.get("sign_type");
             }else{
                 msg = "支付宝服务类型参数sign_type没有配置，请与管理员联系！";
                 return msg;
             }

             // input_charset, partner and key are cleared before lookup, but a missing key returns
             // right away, so a cleared value is never used to sign.
             input_charset="";
             if (hm.containsKey("input_charset")) {
                 input_charset = (String) hm.get("input_charset");
             }else{
                 msg = "支付宝服务类型参数input_charset没有配置，请与管理员联系！";
                 return msg;
             }

             partner="";
             if (hm.containsKey("partner")) {
                 partner = (String) hm.get("partner");
             }else{
                 msg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
                 return msg;
             }

             key="";
             if (hm.containsKey("key")) {
                 key = (String) hm.get("key");
             }else{
                 msg = "支付宝安全校验码参数key没有配置，请与管理员联系！";
                 return msg;
             }

             if (hm.containsKey("seller_email")) {
                 seller_email = (String) hm.get("seller_email");
             }else{
                 msg = "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
                 return msg;
             }

             // notify_url and return_url are each optional and are cleared first, so an absent key
             // leaves them blank instead of holding an earlier call's value. At least one must be
             // non-blank to get past the next check.
             notify_url="";
             if (hm.containsKey("notify_url")) {
                 notify_url = (String) hm.get("notify_url");
             }

             return_url="";
             if (hm.containsKey("return_url")) {
                 return_url = (String) hm.get("return_url");
             }

             if (StringUtils.isBlank(notify_url)&&StringUtils.isBlank(return_url)) {
                 msg = "支付完成返回URL参数return_url或notify_url没有配置，请与管理员联系！";
                 return msg;
             }

             // Each URL is passed through PaymentUtil.getHttpUrl with the /payment path, and a
             // blank result rejects the configuration. From here on both URLs are non-blank, so
             // the later isNotBlank checks on them always add them.
             return_url = net.taltevan.isone.modules.payment.PaymentUtil.getHttpUrl(return_url,"/payment");
             if (StringUtils.isBlank(return_url)) {
                 msg = "参数return_url配置不正确，请与管理员联系！";
                 return msg;
             }

             notify_url = net.taltevan.isone.modules.payment.PaymentUtil.getHttpUrl(notify_url,"/payment");
             if (StringUtils.isBlank(notify_url)) {
                 msg = "参数notify_url配置不正确，请与管理员联系！";
                 return msg;
             }

             // This method does not read query_url itself but still requires it; getFromBank uses
             // it to verify notifications.
             if (hm.containsKey("query_url")) {
                 query_url = (String) hm.get("query_url");
             }else{
                 msg = "支付结果验证查询地址参数query_url没有配置，请与管理员联系！";
                 return msg;
             }

             // Optional settings: when absent, the field keeps its current value, which on a fresh
             // instance is the declared default.
             if (hm.containsKey("paymethod")) {
                 paymethod = (String) hm.get("paymethod");
             }

             if (hm.containsKey("defaultbank")) {
                 defaultbank = (String) hm.get("defaultbank");
             }

             if (hm.containsKey("default_login")) {
                 default_login = (String) hm.get("default_login");
             }

             if (hm.containsKey("show_url")) {
                 show_url = (String) hm.get("show_url");
             }

             if (hm.containsKey("icon")) {
                 icon = (String) hm.get("icon");
             }else{
                 msg = "支付按扭图标url没有配置，请与管理员联系";
                 return msg;
             }

             // Width and height are replaced only when Util.parseInt yields a positive number. For
             // example, a width that parses to 0 leaves 162 in place on a fresh instance.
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

             // The payment record id is sent as out_trade_no.
             out_trade_no = payRec.optString("payRecId");
             // body is blank, so neither helper puts it into the signed set and the form below
             // omits its field.
             body = "";
             StringBuffer subjectBuffer = new StringBuffer();
             subjectBuffer.append(order.optString("aliasCode"));
             subject = subjectBuffer.toString();

             // total_fee is the record's outstanding needPayMoneyAmount, formatted by
             // PriceUtil.getMoneyValue.
             total_fee = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));

             // A bank code on the payment record overrides the configured defaultbank and is
             // signed with the other parameters.
             String bankCode = payRec.optString("bankCode");
             if(StringUtils.isNotBlank(bankCode)){
            	 defaultbank = bankCode;
             }
             
             // Both helpers sign the same parameter set, so they produce the same MD5 value. The
             // POST helper returns only that value for the form's sign field, while the GET helper
             // returns a full gateway URL that carries it.
             String ItemUrl_post = createUrl_Post(paygateway,service,sign_type,out_trade_no,input_charset,partner,
            		 key,show_url,body,total_fee,payment_type,seller_email,subject,notify_url,return_url,
            		 paymethod,defaultbank,default_login);
             String payActionUrl = createUrl_Get(paygateway,service,sign_type,out_trade_no,input_charset,partner,
            		 key,show_url,body,total_fee,payment_type,seller_email,subject,notify_url,return_url,
            		 paymethod,defaultbank,default_login);

             // This is applied after signing, so an icon on the record changes only the button
             // image and not the signed data.
             String iconPath = payRec.optString("icon");
             if(StringUtils.isNotBlank(iconPath)){
            	 icon = iconPath;
             }

             // isUrl selects the bare GET URL as the result; otherwise a form posting to the
             // gateway is built.
             boolean isUrl = payRec.optBoolean("isUrl");

             if(isUrl){
            	 html.append(payActionUrl);
             }else{
            	 // _input_charset is appended directly after paygateway, so the configured gateway
            	 // must already end with '?', as the default does. The hidden fields below mirror
            	 // the set signed in createUrl_Post, using the same blank checks, so a field added
            	 // or dropped here must be changed there as well.
            	 html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='"+
                         paygateway+"_input_charset="+input_charset+"'>");
                 if(StringUtils.isNotBlank(body)){
                	 html.append("<input name='body' type='hidden' value='"+body+"'>");
                 }
                 if(StringUtils.isNotBlank(notify_url)){
                	 html.append("<input name='notify_url' type='hidden' value='"+notify_url+"'>");
                 }
                 html.append("<input name='out_trade_no' type='hidden' value='"+out_trade_no+"'>");
                 html.append("<input name='partner' type='hidden' value='"+partner+"'>");
                 html.append("<input name='payment_type' type='hidden' value='"+payment_type+"'>");
                 html.append("<input name='seller_email' type='hidden' value='"+seller_email+"'>");
                 html.append("<input name='service' type='hidden' value='"+service+"'>");
                 html.append("<input name='sign' type='hidden' value='"+ItemUrl_post+"'>");
                 // sign_type is posted but is not part of the signed set.
                 html.append("<input name='sign_type' type='hidden' value='"+sign_type+"'>");
                 html.append("<input name='subject' type='hidden' value='"+subject+"'>");
                 html.append("<input name='total_fee' type='hidden' value='"+total_fee+"'>");
                 if(StringUtils.isNotBlank(show_url)){
                	 html.append("<input name='show_url' type='hidden' value='"+show_url+"'>");
                 }
                 html.append("<input name='paymethod' type='hidden' value='"+paymethod+"'>");
                 if(StringUtils.isNotBlank(defaultbank)){
                	 html.append("<input name='defaultbank' type='hidden' value='"+defaultbank+"'>");
                 }
                 if(StringUtils.isNotBlank(default_login)){
                	 html.append("<input name='default_login' type='hidden' value='"+default_login+"'>");
                 }
                 if(StringUtils.isNotBlank(return_url)){
                	 html.append("<input name='return_url' type='hidden' value='"+return_url+"'>");
                 }
                 // The image path is prefixed with ../, so it resolves one directory above the
                 // page that contains the form.
                 html = html.append("<input type='submit' id='alipayPayButton' class='alipayPayButton' value='' style='border:0px;background:url(../" +icon+ "); width:" +icon_width+ "px;height:" +icon_height+ "px;cursor:pointer;'>");
                 html.append("</form>");
             }
         } catch (Exception e) {

             // Any exception while building, such as a missing order or a null settings map, is
             // turned into this generic message rather than propagated.
             msg="支付接口参数有误，请与管理员联系";
             e.printStackTrace();
             return msg;
         }
         return html.toString();
     }

     @Override
     public String getFromBank(HttpServletRequest request, JSONObject jPayRec, String strMs, String signMs) throws Exception {
         // An empty result means the notification was accepted, including a repeat for a record
         // already paid. Every other result is a message, and its ERROR number identifies the step
         // that failed.
         String errorMsg = "";
         try {
             String orderId = jPayRec.getString("orderId");
             JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
             if (order == null) {
                 errorMsg = "ERROR1，订单不存在，请与管理员联系";
                 return errorMsg;
             }

             // Settings are reloaded from the record's payment id, overwriting any values left in
             // the fields by an earlier getPayHTML call on this instance.
             net.taltevan.isone.base.ext.ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jPayRec.getString("paymentId"));
             if (hm.size() <= 0) {
                 errorMsg = "ERROR2，支付接口参数没有配置，请与管理员联系";
                 return errorMsg;
             }

             if (hm.containsKey("paygateway")) {
                 paygateway = (String) hm.get("paygateway");
             }else{
                 errorMsg = "ERROR3，支付宝服务类型参数paygateway没有配置，请与管理员联系！";
                 return errorMsg;
             }

             if (hm.containsKey("partner")) {
                 partner = (String) hm.get("partner");
             }else{
                 errorMsg = "ERROR4，支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
                 return errorMsg;
             }

             key="";
             if (hm.containsKey("key")) {
                 key = (String) hm.get("key");
             }else{
                 errorMsg = "ERROR5，支付宝安全校验码参数key没有配置，请与管理员联系！";
                 return errorMsg;
             }

             input_charset="";
             if (hm.containsKey("input_charset")) {
                 input_charset = (String) hm.get("input_charset");
             }else{
                 errorMsg = "ERROR6，支付宝服务类型参数input_charset没有配置，请与管理员联系！";
                 return errorMsg;
             }

             // notify_id, trade_no and sign come from the gateway's request, and all three must be
             // non-blank before any verification runs.
             notify_id="";
             notify_id = request.getParameter("notify_id");
             if (StringUtils.isBlank(notify_id)){
                 errorMsg ="ERROR7，支付宝内部通知流水号notify_id返回为空，请与管理员联系！";
                 return errorMsg;
             }

             trade_no="";
             trade_no = request.getParameter("trade_no");
             if (StringUtils.isBlank(trade_no)){
                 errorMsg ="ERROR8，支付宝内部交易流水号trade_no返回为空，请与管理员联系！";
                 return errorMsg;
             }

             sign="";
             sign = request.getParameter("sign");
             if (StringUtils.isBlank(sign)){
                 errorMsg ="ERROR9，支付宝答名sign返回为空，请与管理员联系！";
                 return errorMsg;
             }

             notify_url="";
             if (hm.containsKey("notify_url")) {
                 notify_url = (String) hm.get("notify_url");
             }

             if (hm.containsKey("query_url")) {
                 query_url = (String) hm.get("query_url");
             }else{
                 errorMsg = "ERROR10，支付结果验证查询地址参数query_url没有配置，请与管理员联系！";
                 return errorMsg;
             }

             // query_url is concatenated with no separator, so it must already end with '?' or
             // '&'. Verification passes only when Alipay_fuction.checkurl returns exactly the text
             // true; null or any other reply gives ERROR11.
             String alipayNotifyURL = query_url + "partner=" + partner + "&notify_id=" + request.getParameter("notify_id");
             String responseTxt = Alipay_fuction.checkurl(alipayNotifyURL);
             if (responseTxt==null||!responseTxt.equals("true")){
                 errorMsg = "ERROR11，支付宝ATN验证失败，请与管理员联系！";
                 return errorMsg;
             }

             // Every request parameter, including the received sign, is copied into a flat map. A
             // name sent more than once gets its values joined by commas in array order, so values
             // a and b become "a,b".
             Map params = new ConcurrentHashMapExt();
             Map requestParams = request.getParameterMap();
             for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
                 String name = (String) iter.next();
                 String[] values = (String[]) requestParams.get(name);
                 String valueStr = "";
                 for (int i = 0; i < values.length; i++) {
                     valueStr = (i == values.length - 1) ? valueStr + values[i]: valueStr + values[i] + ",";
                 }
                 params.put(name, valueStr);
             }

             // The locally computed signature must equal the received sign exactly; a null result
             // or a mismatch gives ERROR12.
             String mysign = Alipay_fuction.sign(params, key, input_charset);
            if (mysign!=null&&mysign.equals(sign)){
             String trade_status = request.getParameter("trade_status");

              if (mysign.equals(sign)&&responseTxt.equals("true")){
                 // trade_status is compared without a null check, so a request without it raises
                 // an exception that the outer catch reports as ERROR15.
                 if(trade_status.equals(ORDER_STATUS_WAIT_SELLER_SEND_GOODS)||trade_status.equals(ORDER_STATUS_TRADE_FINISHED)||trade_status.equals(ORDER_STATUS_TRADE_SUCCESS)) {
                     JSONObject jBuyInfo = net.taltevan.isone.modules.order.OrderUtil.getBuyerInfo(order);
                     String userId = jBuyInfo.optString("userId");

                     // The gateway's trade_no is stored as the transaction serial number on both
                     // the payment record and its detail entry.
                     String tranSerialNo = trade_no;
                     String amt = request.getParameter("total_fee");
                     // The paid amount is taken from the notification's total_fee, not from the
                     // stored record, and PriceUtil.multiply100 converts it to the long value kept
                     // in the price fields.
                     long payMoneyAmount = net.taltevan.isone.modules.price.PriceUtil.multiply100(amt);

                     JSONObject jPayInfo = net.taltevan.isone.modules.order.OrderUtil.getPayRecsInfo(order);
                     // If the order's payment info has no entry for payRecId, newPayRec is null
                     // and the exception that follows is reported as ERROR15.
                     JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
                     // A record already in state "1" is left unchanged and an empty string is
                     // returned, so a repeated notification does not add its amount to the totals
                     // a second time.
                     if ("1".equals(newPayRec.optString("state"))) {
                         return errorMsg;
                     }

                     // The record becomes fully paid: its paid amount is set to the notified
                     // amount, its outstanding amount to 0 and its state to "1".
                     net.taltevan.isone.modules.order.OrderPriceUtil.setPriceLongValue(newPayRec, net.taltevan.isone.modules.order.bean.OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                     net.taltevan.isone.modules.order.OrderPriceUtil.setPriceLongValue(newPayRec, net.taltevan.isone.modules.order.bean.OrderPayPriceKey.needPayMoneyAmount, 0L);
                     newPayRec.put("tranSerialNo", tranSerialNo);
                     newPayRec.put("state", "1");
                     newPayRec.put("stateName", net.taltevan.isone.modules.order.OrderHelper.getPayRecStateName("1"));

                     // A detail entry with the same amount, serial number and state is attached
                     // under the buyer's userId. The current time in milliseconds is stamped as
                     // both its creation and payment time.
                     JSONObject jPayDetails = new JSONObject();
                     String curTime = String.valueOf(System.currentTimeMillis());
                     net.taltevan.isone.modules.order.OrderPriceUtil.setPriceLongValue(jPayDetails, net.taltevan.isone.modules.order.bean.OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                     jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                     jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                     jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                     jPayDetails.put("tranSerialNo", tranSerialNo);

                     jPayDetails.put("state", "1");
                     jPayDetails.put("stateName", net.taltevan.isone.modules.order.OrderHelper.getPayRecStateName("1"));
                     jPayDetails.put("createTime", curTime);
                     jPayDetails.put("payTime", curTime);

                     net.taltevan.isone.modules.order.OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                     JSONObject jPriceInfo = net.taltevan.isone.modules.order.OrderUtil.getPriceInfo(order);
                     long totalOrderNeedPayPrice = net.taltevan.isone.modules.order.OrderPriceUtil.getPriceLongValue(jPriceInfo, net.taltevan.isone.modules.order.bean.OrderPriceKey.totalOrderNeedPayPrice);
                     long totalOrderPayPrice = net.taltevan.isone.modules.order.OrderPriceUtil.getPriceLongValue(jPriceInfo, net.taltevan.isone.modules.order.bean.OrderPriceKey.totalOrderPayPrice);

                     // Outstanding drops and paid rises by the notified amount, with outstanding
                     // floored at 0. For example, 10000 outstanding and 12000 paid gives -2000,
                     // which is clamped to 0, while the paid total still grows by the full 12000.
                     totalOrderNeedPayPrice = totalOrderNeedPayPrice - payMoneyAmount;
                     if (totalOrderNeedPayPrice < 0L) {
                         totalOrderNeedPayPrice = 0L;
                     }
                     totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;

                     net.taltevan.isone.modules.order.OrderPriceUtil.setPriceLongValue(jPriceInfo, net.taltevan.isone.modules.order.bean.OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                     net.taltevan.isone.modules.order.OrderPriceUtil.setPriceLongValue(jPriceInfo, net.taltevan.isone.modules.order.bean.OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                     // The order is saved before paySuccess runs, so the new totals are kept even
                     // if the status change that follows fails.
                     net.taltevan.isone.modules.IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                     // paySuccess runs when nothing is left to pay or PaymentUtil.checkCancelPay
                     // returns true for the order. Otherwise this is a partial payment, and the
                     // method returns an empty string with only the amounts updated.
                     if (totalOrderNeedPayPrice == 0L || net.taltevan.isone.modules.payment.PaymentUtil.checkCancelPay(orderId)) {

                         boolean isOk = this.paySuccess(request, orderId, userId);
                         if (isOk) {
                             return errorMsg;

                         } else {
                             // This message is returned even though the payment amounts saved
                             // above stay in place.
                             errorMsg = "修改订单状态失败，请与管理员查正!";
                             return errorMsg;
                         }
                     }
                     return errorMsg;
                 }
                 errorMsg = "ERROR13，订单支付失败";
                 return errorMsg;
              }
              errorMsg = "ERROR14，sign匹配验证失败";
              return errorMsg;

            }
             errorMsg = "ERROR12，支付宝sign签名失败，请与管理员联系！";
             return errorMsg;
         }catch(Exception e) {
             e.printStackTrace();
             errorMsg = "ERROR15，支付宝通知处理失败，请与管理员联系";
             return errorMsg;
         }

     }

     @Override
     public JSONObject refund(JSONObject jPayRec) throws Exception {
         // Returns null for any record, and no request is sent to the gateway.
         return null;
     }

     @Override
     public JSONObject query(JSONObject jPayRec) throws Exception {
         return null;
     }

     /**
      * 生成支付宝 POST 请求时使用的 sign 签名
      */
     public static String createUrl_Post(String paygateway, String service, String sign_type, String out_trade_no,
             String input_charset, String partner, String key,String show_url, String body, String total_fee,
             String payment_type ,String seller_email,String subject, String notify_url, String return_url,
             String paymethod ,String defaultbank,String default_login) {

         // Optional values are added only when non-blank, so a blank field is left out of the
         // signed string rather than signed as an empty value.
         Map params = new ConcurrentHashMapExt();
         params.put("service",service);
         params.put("partner",partner);
         params.put("subject",subject);
         if(StringUtils.isNotBlank(body)){
        	 params.put("body",body);
         }
         params.put("out_trade_no",out_trade_no);
         params.put("total_fee",total_fee);
         if(StringUtils.isNotBlank(show_url)){
        	 params.put("show_url",show_url);
         }
         params.put("payment_type",payment_type);
         params.put("seller_email",seller_email);
         if(StringUtils.isNotBlank(return_url)){
        	 params.put("return_url",return_url);
         }
         if(StringUtils.isNotBlank(notify_url)){
        	 params.put("notify_url",notify_url);
         }
         params.put("paymethod",paymethod);
         if(StringUtils.isNotBlank(defaultbank)){
            params.put("defaultbank",defaultbank);
         }
         if(StringUtils.isNotBlank(default_login)){
            params.put("default_login",default_login);
         }
         // _input_charset is part of the signed content, so the charset sent with the request must
         // equal this value.
         params.put("_input_charset",input_charset);

         // The sorted name=value string, followed directly by the key, is hashed by Md5Encrypt.md5
         // with input_charset passed as the charset.
         return net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt.md5(getContent(params, key), input_charset);
     }

     /**
      * 生成支付宝 GET 请求时使用的 URL
      */
     public static String createUrl_Get(String paygateway, String service, String sign_type, String out_trade_no,
             String input_charset, String partner, String key,String show_url, String body, String total_fee,
             String payment_type ,String seller_email,String subject, String notify_url, String return_url,
             String paymethod ,String defaultbank,String default_login) {

         Map params = new ConcurrentHashMapExt();
         params.put("service",service);
         params.put("partner",partner);
         params.put("subject",subject);
         if(StringUtils.isNotBlank(body)){
        	 params.put("body",body);
         }
         params.put("out_trade_no",out_trade_no);
         params.put("total_fee",total_fee);
         if(StringUtils.isNotBlank(show_url)){
        	 params.put("show_url",show_url);
         }
         params.put("payment_type",payment_type);
         params.put("seller_email",seller_email);
         if(StringUtils.isNotBlank(return_url)){
        	 params.put("return_url",return_url);
         }
         if(StringUtils.isNotBlank(notify_url)){
        	 params.put("notify_url",notify_url);
         }
         params.put("paymethod",paymethod);
         if(StringUtils.isNotBlank(defaultbank)){
            params.put("defaultbank",defaultbank);
         }
         if(StringUtils.isNotBlank(default_login)){
            params.put("default_login",default_login);
         }
         params.put("_input_charset",input_charset);

         // The parameter set and signature are the same as in createUrl_Post.
         String sign = net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt.md5(getContent(params, key), input_charset);
         String parameter = "";
         parameter = parameter + paygateway;
         // The query string follows the map's key iteration order, which need not be sorted; only
         // the signed content is sorted, in getContent.
         List keys = new ArrayList(params.keySet());
         for (int i = 0; i < keys.size(); i++) {
             try {
                 // Each value is URL-encoded in input_charset. If that charset is unsupported, the
                 // exception is printed and that parameter is left out of the URL.
                 parameter = parameter + keys.get(i) + "=" + URLEncoder.encode((String) params.get(keys.get(i)), input_charset)
                         + "&";
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }
         }

         // sign and sign_type are appended last and are not part of the signed content.
         parameter = parameter + "sign=" + sign + "&sign_type=" + sign_type; 
         return parameter;
     }

     /**
      * Joins the parameters as name=value pairs in ascending String order of names, separated by
      * &, and appends the private key with no separator. For example, service=a, partner=p and
      * _input_charset=GBK with key k give _input_charset=GBK&partner=p&service=ak, because '_'
      * sorts before lowercase letters. Values are not encoded, and an empty map yields just the
      * key.
      */
     public static String getContent(Map params, String privateKey) {
         List keys = new ArrayList(params.keySet());
         Collections.sort(keys);

         String prestr = "";

         for (int i = 0; i < keys.size(); i++) {
             String key = (String) keys.get(i);
             String value = (String) params.get(key);

             // The last pair gets no trailing &, so the key follows the final value directly.
             if (i == keys.size() - 1) {
                 prestr = prestr + key + "=" + value;
             } else {
                 prestr = prestr + key + "=" + value + "&";
             }
         }

         return prestr + privateKey;
     }

 }
