/*
 * Integrates the TenPay gateway in two steps: getPayHTML builds a signed payment request and wraps
 * it in an auto-targeted HTML form, and getFromBank handles the gateway's return by checking its
 * signature and amount and then recording the payment on the order. Both methods read the
 * merchant's settings through merchantPaymentService by the pay record's paymentId. Both sign with
 * PartnerHelperBase in the GBK charset, with the merchant key appended as "&key=...". getPayHTML
 * stores its values in instance fields as it goes, while getFromBank reads the request parameters
 * directly. refund and query return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpay.PartnerHelperBase;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TenPay extends AbstractPayInterface {

    /**
     * The final action URL is this value, then the encoded parameter string, then "sign=" and the
     * signature, joined with no separator added here.
     */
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
     * GBK is the charset used for signing and URL-encoding outgoing requests and for checking the
     * returned signature; cs is only sent as a parameter value.
     */
    String input_charset = "GBK";
    /**
     * Default trade mode, replaced when the merchant configuration has a trade_mode entry.
     */
    String trade_mode = "1";
    String icon = "images/btn_pay.gif";
    /**
     * Button size defaults, kept unless the configured value parses to a positive number.
     */
    int icon_width = 162;
    int icon_height = 36;

    /**
     * Sent unchanged in every request, together with cs.
     */
    String trans_type = "1";
    String cs = "utf-8";

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        StringBuffer html = new StringBuffer();
        String ms = "";
        try {

            // getString throws when orderId is absent, and the catch below turns that into the
            // generic parameter-error message.
            JSONObject order = IsoneOrderEngine.orderService.getOrder(payRec.getString("orderId"));
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
            // The required keys are checked one at a time in a fixed order, and the first missing
            // one ends the method with its own message.
            if (hm.size() <= 0) {
                ms = "支付接口参数没有配置，请与管理员联系";
                return ms;
            }
            if (!hm.containsKey("url")) {
                ms = "支付接口url没有配置，请与管理员联系";
                return ms;
            }
            this.url = (String) hm.get("url");

            if (!hm.containsKey("key")) {
                ms = "商户密钥key没有配置，请与管理员联系";
                return ms;
            }
            this.key = (String) hm.get("key");

            if (!hm.containsKey("return_url")) {
                ms = "返回url没有配置，请与管理员联系";
                return ms;
            }
            this.return_url = (String) hm.get("return_url");

            if (!hm.containsKey("notify_url")) {
                ms = "通知url没有配置，请与管理员联系";
                return ms;
            }
            this.notify_url = (String) hm.get("notify_url");
            // getHttpUrl with "/payment" resolves the configured URL, and a blank result counts as
            // misconfiguration.
            this.return_url = PaymentUtil.getHttpUrl(this.return_url, "/payment");
            if(StringUtils.isBlank(this.return_url)){
                ms="参数return_url配置不正确，请与管理员联系！";
                return ms;
            }
            this.notify_url = PaymentUtil.getHttpUrl(this.notify_url, "/payment");
            if(StringUtils.isBlank(this.notify_url)){
                ms="参数notify_url配置不正确，请与管理员联系！";
                return ms;
            }

            if (!hm.containsKey("partner")) {
                ms = "商户号partner没有配置，请与管理员联系";
                return ms;
            }
            this.partner = (String) hm.get("partner");

            if (!hm.containsKey("fee_type")) {
                ms = "币种fee_type没有配置,请与管理员联系";
                return ms;
            }
            this.fee_type = (String) hm.get("fee_type");

            if (!hm.containsKey("icon")) {
                ms = "支付按钮图标icon没有配置，请与管理联系";
                return ms;
            }
            this.icon = (String) hm.get("icon");

            // Width and height are optional, and a parsed value of zero or less leaves the
            // defaults 162 and 36 in place.
            if (hm.containsKey("icon_width")) {
                String strIcon_width = (String) hm.get("icon_width");
                int icon_widthTmp = Util.parseInt(strIcon_width);
                if (icon_widthTmp > 0) {
                    this.icon_width = icon_widthTmp;
                }
            }
            if (hm.containsKey("icon_height")) {
                String strIcon_height = (String) hm.get("icon_height");
                int icon_heightTmp = Util.parseInt(strIcon_height);
                if (icon_heightTmp > 0) {
                    this.icon_height = icon_heightTmp;
                }
            }
            if (hm.containsKey("trade_mode")) {
                this.trade_mode = (String) hm.get("trade_mode");
            }
            this.spbill_create_ip = payRec.optString("ip");
            // The amount is sent as an integer taken from needPayMoneyAmount, for example 1999
            // becomes "1999"; getFromBank later compares the returned total_fee against this same
            // field.
            this.total_fee = String.valueOf(payRec.optLong("needPayMoneyAmount"));
            this.out_trade_no = payRec.optString("payRecId");
            //商品详细描述，需要拼凑
            StringBuffer productNameBuf = new StringBuffer();
            JSONArray productItems = OrderUtil.getItems(order);
            String itemName = "";
            int length = productItems.length();
            for (int i = 0; i < length; i++) {
                itemName = OrderItemUtil.getItemName(productItems.optJSONObject(i));
                productNameBuf.append(itemName).append("｜");
            }
            productNameBuf.delete(productNameBuf.length() - 1, productNameBuf.length());
            this.body = productNameBuf.toString();
            this.subject = "订单号：" + order.optString("aliasCode");


            // These are the parameters both signed and sent; a parameter added here but left out
            // of the signing would break the signature check at the gateway.
            Map<String,String> map = new HashMap<String,String>();
            map.put("body",body);
            map.put("fee_type",fee_type);
            map.put("notify_url",notify_url);
            map.put("out_trade_no",out_trade_no);
            map.put("partner",partner);
            map.put("return_url",return_url);
            map.put("spbill_create_ip",spbill_create_ip);
            map.put("subject",subject);
            map.put("total_fee",total_fee);
            map.put("trade_mode",trade_mode);
            map.put("trans_type",trans_type);
            map.put("cs",cs);
            // The local variable shadows the key field and holds the suffix that buildPartnersign
            // appends before hashing.
            String key = "&key=" + this.key;
            // One filtered map feeds both the signature and the query string, so the signed set
            // always equals the sent set.
            Map fiterMap = PartnerHelperBase.paramFilter(map);
            // The signature is upper-cased before it is added to the URL.
            this.sign = PartnerHelperBase.buildPartnersign(fiterMap,key,input_charset).toUpperCase();
            System.out.println("------------sign=" + sign);

            String requestUrlPram = PartnerHelperBase.createLinkStringUrlencode(fiterMap, input_charset);
            String payActionUrl = this.url + requestUrlPram + "sign=" + sign;
            System.out.println("------------payActionUrl=" + payActionUrl);
            // target='_top' makes the payment page replace the whole window even when this HTML is
            // rendered inside a frame.
            html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + payActionUrl + "'>");
            // The icon path is prefixed with "../", so it resolves relative to the parent of the
            // page that shows the form.
            html = html.append("<input type='submit' id='alipayPayButton' class='alipayPayButton' value='' style='border:0px;background:url(../" + icon + "); "
                    + "width:" + icon_width + "px;height:" + icon_height + "px;cursor:pointer;'>");
            html.append("</form>");

        } catch (Exception e) {
            ms = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return ms;
        }
        return html.toString();
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String msg = "";
        try {
            String orderId = payRec.getString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if (order != null) {
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
                if (hm.size() > 0) {
                    // The signature is checked with the merchant key before any result field is
                    // trusted or the order is changed.
                    if (!isSignValid(request, (String) hm.get("key"))) {
                        msg = "返回签名错误";
                        return msg;
                    }
                    String trade_state = request.getParameter("trade_state"); //		 交易结果，0－成功，1－失败
                    String total_fee = request.getParameter("total_fee"); //		 总金额,以分为单位，不允许包含任何字、符号
                    String transaction_id = request.getParameter("transaction_id"); //		 交易号
                    String time_end = request.getParameter("time_end"); //		 支付完成时间
                    String trade_mode = request.getParameter("trade_mode"); //		 交易模式，1为担保交易(余额支付)，2为即时到帐(网银支付、umbuy) true 1：担保支付,商城收款；2：即时到帐，腾讯收款
                    // A trade_state of "0" means success; any other value returns the
                    // payment-failed message without touching the order.
                    if (trade_state.equals("0")) {
                        // In mode 1 the returned total_fee must match the pending amount; in other
                        // modes the pending amount from the pay record is recorded instead.
                        if (trade_mode.equals("1")) {
                            boolean isAmountEqual = checkAmountEqual(payRec, total_fee);
                            if (isAmountEqual) {
                            } else {
                                msg = "返回价格错误";
                                return msg;
                            }
                        } else {
                            // 非担保交易时以支付记录的待支付金额为准
                            total_fee = payRec.optString("needPayMoneyAmount");
                        }
                        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                        String userId = jBuyInfo.optString("userId");
                        String tranSerialNo = transaction_id;
                        // A non-integer total_fee throws here and ends up in the catch message.
                        long LAmount = Long.parseLong(total_fee);
                        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                        // The pay record is looked up inside the order's own pay info by payRecId
                        // and edited in place, so updateOrder below saves these changes.
                        JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));

                        // The record is marked paid for the received amount with nothing left
                        // pending, and the gateway transaction id is stored as tranSerialNo.
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);//设置交易金额	
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);//待支付金额设置为0		
                        newPayRec.put("tranSerialNo", tranSerialNo);//第三方交易号		
                        newPayRec.put("state", "1");//1->已支付 
                        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));//1->已支付 

                        // The detail entry copies the payment identity and amount, with creation
                        // and payment time both set to the current epoch milliseconds.
                        JSONObject jPayDetails = new JSONObject();
                        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                        jPayDetails.put("tranSerialNo", tranSerialNo);
                        jPayDetails.put("state", "1");//1->已支付 
                        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));//1->已支付 
                        String curTime = String.valueOf(System.currentTimeMillis());
                        jPayDetails.put("createTime", curTime);
                        jPayDetails.put("payTime", curTime);
                        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                        // The remaining due is reduced and clamped at zero while the paid total
                        // grows by the full amount; for example, due 5000 and paid 6000 gives due
                        // 0 and paid plus 6000.
                        totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
                        if (totalOrderNeedPayPrice < 0L) {
                            totalOrderNeedPayPrice = 0L;
                        }
                        totalOrderPayPrice = totalOrderPayPrice + LAmount;
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                        // The order is saved before paySuccess runs, so the payment stays recorded
                        // even if the status change below fails.
                        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                        // Post-payment processing runs when nothing remains due, or when
                        // checkCancelPay reports the order past its cancel time with only part
                        // paid.
                        if (totalOrderNeedPayPrice == 0L || PaymentUtil.checkCancelPay(orderId)) {// 支付完成全额支付或超出取消时间部分支付，继续执行后续流程
                            boolean isOk = paySuccess(request, orderId, userId);
                            if (isOk) {
                            } else {
                                msg = "修改订单状态失败，请与管理员查正!";
                                return msg;
                            }
                        }
                    } else {
                        msg = "支付失败!";
                        return msg;
                    }
                } else {
                    msg = "支付接口参数没有配置，请联系管理员";
                    return msg;
                }
            } else {
                msg = "订单不存在，请与管理员联系！";
                return msg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = "返回支付结果错误，请与管理员联系!" + e.getMessage();
            return msg;
        }
        msg = "";
        return msg;
    }

    /**
     * Rebuilds the signature from every returned parameter except sign, using the same filter, key
     * suffix and charset as the outgoing request, and compares the two case-insensitively by
     * upper-casing both.
     */
    private boolean isSignValid(HttpServletRequest request, String merchantKey) throws Exception {
        String returnedSign = request.getParameter("sign");
        // A missing signature or merchant key fails the check outright.
        if (StringUtils.isBlank(returnedSign) || StringUtils.isBlank(merchantKey)) {
            return false;
        }
        Map<String, String> params = new HashMap<String, String>();
        Enumeration<?> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (!"sign".equals(name)) {
                params.put(name, request.getParameter(name));
            }
        }
        Map filterMap = PartnerHelperBase.paramFilter(params);
        String expected = PartnerHelperBase.buildPartnersign(filterMap, "&key=" + merchantKey, input_charset);
        // A null result from buildPartnersign is treated as a mismatch.
        if (expected == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.toUpperCase().getBytes("UTF-8"), returnedSign.toUpperCase().getBytes("UTF-8"));
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        // No refund call is made; callers receive null.
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // No status query is made; callers receive null.
        return null;
    }

    /**
     * 验证订单金额有否被修改过
     */
    public boolean checkAmountEqual(JSONObject payRec, String bankAmount) throws Exception {
        boolean isEqual = false;
        if (payRec != null && bankAmount != null) {
            if (bankAmount != null && bankAmount.startsWith(".")) {
                bankAmount = "0" + bankAmount;
            }
            long intBankAmount = 0;
            long amount = 0;
            try {
                Double totalPrice = Double.parseDouble(bankAmount);
                intBankAmount = totalPrice.longValue();
                amount = payRec.optLong("needPayMoneyAmount");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (amount == intBankAmount) {
                isEqual = true;
            }
            return isEqual;
        } else {
            return false;
        }
    }

}
