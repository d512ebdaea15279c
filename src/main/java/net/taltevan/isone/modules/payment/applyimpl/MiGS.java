/*
 * Builds the signed gateway request for a pay record and later checks the gateway's reply before
 * marking that record paid and adjusting the order totals. getPayHTML loads the merchant's
 * settings for the record's paymentId into the instance fields and collects the non-blank request
 * values in a map. It signs that map with MiGSUtil.hashAllFields, appends it to the gateway URL
 * and wraps the URL in a one-button HTML form. getFromBank reloads the key, gathers the non-empty
 * request parameters and recomputes the hash the same way. It then checks the reference and amount
 * against the pay record before updating the order. Both methods report failures as a returned
 * message string instead of throwing.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.migsutil.MiGSUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MiGS extends AbstractPayInterface {

    /**
     * Default gateway endpoint, used only when the merchant settings have no
     * virtualPaymentClientURL entry.
     */
    private String virtualPaymentClientURL = "https://migs.mastercard.com.au/vpcpay";
    //记录参数值
    private String vpc_Version = "1";
    private String vpc_Command = "pay";
    private String vpc_AccessCode = "";
    private String vpc_Merchant = "";

    /**
     * Set per call from the order and pay record rather than from configuration.
     */
    private String vpc_MerchTxnRef = "";
    private String vpc_OrderInfo = "";
    private String vpc_Amount = "";
    private String vpc_Locale = "en";
    private String vpc_ReturnURL = "";

    private String vpc_TicketNo = "";
    private String vpc_FormDo = "";

    /**
     * Shared secret for the field hash; both methods reload it from the settings before use.
     */
    private String key = "";
    /**
     * The icon URL is required in the settings, so this default is always replaced before the form
     * is built. Width and height keep 162 and 36 unless a positive value is configured.
     */
    private String icon = "images/btn_pay.gif";
    private int icon_width = 162;
    private int icon_height = 36;

    //生成用于提交到网银的form中的HTML
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        StringBuffer html = new StringBuffer();
        JSONObject order;
        String msg = "";
        try {
            order = IsoneOrderEngine.orderService.getOrder(payRec.getString("orderId"));
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.getString("paymentId"));
            // With no settings for this paymentId, a message is returned in place of HTML; every
            // later failure does the same, and the first missing required key is the one reported.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            //从商户支付配置参数中获取相应的值
            if (hm.containsKey("virtualPaymentClientURL"))
                virtualPaymentClientURL = (String) hm.get("virtualPaymentClientURL");
            //获取版本号
            if (hm.containsKey("vpc_Version"))
                vpc_Version = (String) hm.get("vpc_Version");
            //操作模式
            if (hm.containsKey("vpc_Command"))
                vpc_Command = (String) hm.get("vpc_Command");
            //网关提供的授权码
            if (!hm.containsKey("vpc_AccessCode")) {
                msg = "参数vpc_AccessCode没有配置，请与管理员联系！";
                return msg;
            }
            vpc_AccessCode = (String) hm.get("vpc_AccessCode");
            //商户 ID
            if (!hm.containsKey("vpc_Merchant")) {
                msg = "参数vpc_Merchant没有配置，请与管理员联系！";
                return msg;
            }
            vpc_Merchant = (String) hm.get("vpc_Merchant");
            //获取地区
            if (hm.containsKey("vpc_Locale"))
                vpc_Locale = (String) hm.get("vpc_Locale");
            //获取支付结果返回后台的URL
            if (!hm.containsKey("vpc_ReturnURL")) {
                msg = "参数vpc_ReturnURL没有配置，请与管理员联系！";
                return msg;
            }
            vpc_ReturnURL = (String) hm.get("vpc_ReturnURL");
            // The configured return URL is passed through PaymentUtil.getHttpUrl with "/payment",
            // and a blank result is rejected below.
            vpc_ReturnURL = PaymentUtil.getHttpUrl(vpc_ReturnURL, "/payment");
            if (StringUtils.isBlank(vpc_ReturnURL)) {
                msg = "参数vpc_ReturnURL配置不正确，请与管理员联系！";
                return msg;
            }
            //获取用于加密的KEY
            if (!hm.containsKey("key")) {
                msg = "参数key没有配置，请与管理员联系！";
                return msg;
            }
            key = (String) hm.get("key");
            //获取form表单提交数据的url
            if (!hm.containsKey("vpc_FormDo")) {
                msg = "参数vpc_FormDo没有配置，请与管理员联系！";
                return msg;
            }
            vpc_FormDo = (String) hm.get("vpc_FormDo");

            if (!hm.containsKey("icon")) {
                msg = "支付按扭图标url没有配置，请与管理员联系";
                return msg;
            }
            icon = (String) hm.get("icon");

            if (hm.containsKey("icon_width")) {
                String strIcon_width = (String) hm.get("icon_width");
                // Only a parsed value above zero replaces the default, so a configured "0" or
                // negative width leaves 162 in place.
                int icon_widthTmp = Util.parseInt(strIcon_width);
                if (icon_widthTmp > 0) icon_width = icon_widthTmp;
            }
            if (hm.containsKey("icon_height")) {
                String strIcon_height = (String) hm.get("icon_height");
                int icon_heightTmp = Util.parseInt(strIcon_height);
                if (icon_heightTmp > 0) icon_height = icon_heightTmp;
            }
            //生成发往网关的订单参数
            StringBuffer subjectBuffer = new StringBuffer();
            // For order id 123 the order info sent is "orderId:123".
            subjectBuffer.append("orderId:");
            subjectBuffer.append(order.optString("id"));
            vpc_OrderInfo = subjectBuffer.toString();
            // The pay record id serves as the merchant transaction reference, which getFromBank
            // later requires the gateway to echo back unchanged.
            vpc_MerchTxnRef = payRec.optString("payRecId");
            // The amount is sent exactly as stored in needPayMoneyAmount; the reply's vpc_Amount
            // is later compared numerically against this same field.
            vpc_Amount = payRec.optString("needPayMoneyAmount");

            // Only non-blank values enter the map, so the hash covers exactly the fields placed in
            // the query string.
            Map fields = new HashMap();
            if (StringUtils.isNotBlank(vpc_Version))
                fields.put("vpc_Version", vpc_Version);
            if (StringUtils.isNotBlank(vpc_Command))
                fields.put("vpc_Command", vpc_Command);
            if (StringUtils.isNotBlank(vpc_AccessCode))
                fields.put("vpc_AccessCode", vpc_AccessCode);
            if (StringUtils.isNotBlank(vpc_Merchant))
                fields.put("vpc_Merchant", vpc_Merchant);
            if (StringUtils.isNotBlank(vpc_OrderInfo))
                fields.put("vpc_OrderInfo", vpc_OrderInfo);
            if (StringUtils.isNotBlank(vpc_MerchTxnRef))
                fields.put("vpc_MerchTxnRef", vpc_MerchTxnRef);
            if (StringUtils.isNotBlank(vpc_Locale))
                fields.put("vpc_Locale", vpc_Locale);
            if (StringUtils.isNotBlank(vpc_ReturnURL))
                fields.put("vpc_ReturnURL", vpc_ReturnURL);
            if (StringUtils.isNotBlank(vpc_Amount))
                fields.put("vpc_Amount", vpc_Amount);
            //对所有表单字段排序，计算出hash值
            if (StringUtils.isNotBlank(key)) {
                String secureHash = MiGSUtil.hashAllFields(fields, key);
                fields.put("vpc_SecureHash", secureHash);
            }

            //根据fields中的值组装url
            StringBuffer buf = new StringBuffer();
            // The signed fields follow the '?' as query parameters, appended by
            // MiGSUtil.appendQueryFields.
            buf.append(virtualPaymentClientURL).append('?');
            MiGSUtil.appendQueryFields(buf, fields);

            // The complete signed URL travels as the hidden vpcURL input to the configured
            // vpc_FormDo target. The form has no method attribute, so the browser submits it as
            // GET.
            html.append("<form id='payOrderForm' name='payOrderForm' action='" + vpc_FormDo + "'>");
            html.append("<input type='hidden' name='vpcURL' value='" + buf.toString() + "'>");
            html.append("<input type='submit' value='' style='border:0px;background:url(" + icon + ");width:" + icon_width + "px;height:" + icon_height + "px;cursor:pointer;'>");
            html.append("</form>");

        } catch (Exception e) {
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    //根据MiGS后台反馈回来的数据认证消息的正确性，如果正确则写入数据库中
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        JSONObject order = null;
        //存放错误信息
        String errorMsg = "";
        try {
            // Settings are looked up again by the pay record's paymentId, so the key must match
            // the one used when the request was signed.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.getString("paymentId"));
            if (hm.size() <= 0) {
                errorMsg = "支付接口参数没有配置，请与管理员联系";
                return errorMsg;
            }
            if (hm.containsKey("key")) {
                key = (String) hm.get("key");
                Map fields = new HashMap();
                // 提取所有非空的返回数据
                for (Enumeration enu = request.getParameterNames(); enu.hasMoreElements(); ) {
                    String fieldName = (String) enu.nextElement();
                    String fieldValue = request.getParameter(fieldName);
                    if ((fieldValue != null) && (fieldValue.length() > 0)) {
                        fields.put(fieldName, fieldValue);
                    }
                }
                // Taking the hash out of the map keeps it from being hashed. A missing hash
                // becomes placeholder text, so the comparison below runs without a null and fails.
                String vpc_Txn_Secure_Hash = null2unknown((String) fields.remove("vpc_SecureHash"));
                String txnResponseCode = (String) fields.get("vpc_TxnResponseCode");
                if (StringUtils.isNotBlank(key)) {
                    //如果txnResponseCode不为0，则表述支付失败
                    if (!"0".equals(txnResponseCode)) {
                        String vpcMessage = (String) fields.get("vpc_Message");
                        return StringUtils.isNotBlank(vpcMessage) ? vpcMessage : "数据验证失败，请与管理员联系！";
                    }
                    // 用KEY生成hash码,并与vpc_Txn_Secure_Hash比较以显示结果
                    String secureHash = MiGSUtil.hashAllFields(fields, key);
                    //如果签名生成的hash码与提交的hash码一致
                    if (vpc_Txn_Secure_Hash.equalsIgnoreCase(secureHash)) {
                        //核对返回的交易号与金额是否与本支付记录一致
                        String returnedTxnRef = (String) fields.get("vpc_MerchTxnRef");
                        String returnedAmount = (String) fields.get("vpc_Amount");
                        // The reply is rejected unless the echoed reference equals payRecId and
                        // both amounts parse to the same long. For example, "1000" against "1000"
                        // passes, while "10.00" fails to parse and is rejected.
                        if (returnedTxnRef == null || !returnedTxnRef.equals(payRec.optString("payRecId"))
                                || !isSameAmount(returnedAmount, payRec.optString("needPayMoneyAmount"))) {
                            errorMsg = "数据验证失败，请与管理员联系！";
                            return errorMsg;
                        }
                        //从支付记录中取出订单id，然后查询到订单数据并将相关属性字段修改
                        String orderId = payRec.getString("orderId");
                        order = IsoneOrderEngine.orderService.getOrder(orderId);
                        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                        String userId = jBuyInfo.optString("userId");
                        //获取交易流水号
                        String tranSerialNo = (String) fields.get("vpc_TransactionNo");
                        //获取支付的实际金额
                        long payMoneyAmount = Long.parseLong(((String) fields.get("vpc_Amount")));
                        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                        //新的支付记录信息
                        JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                        newPayRec.put("tranSerialNo", tranSerialNo);

                        newPayRec.put("state", "1");     //支付完成
                        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                        //设置支付明细
                        JSONObject jPayDetails = new JSONObject();
                        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                        jPayDetails.put("tranSerialNo", tranSerialNo);
                        jPayDetails.put("state", "1");     //支付完成
                        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                        String curTime = String.valueOf(System.currentTimeMillis());
                        jPayDetails.put("createTime", curTime);
                        jPayDetails.put("payTime", curTime);
                        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                        // 计算订单的支付价格
                        JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jNewOrder);

                        // 订单中的总费用
                        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                        totalOrderNeedPayPrice -= payMoneyAmount;
                        if (totalOrderNeedPayPrice < 0) {
                            totalOrderNeedPayPrice = 0L;
                        }
                        totalOrderPayPrice += payMoneyAmount;
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                        // 更新订单
                        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                        boolean isOk = paySuccess(request, orderId, userId);
                        // Success is signalled by returning the still-empty errorMsg.
                        if (isOk)
                            return errorMsg;
                        else {
                            errorMsg = "修改订单状态失败，请与管理员查正!";
                            return errorMsg;
                        }
                    } else {
                        errorMsg = "数据验证失败，请与管理员联系！";
                        return errorMsg;
                    }
                } else {
                    errorMsg = "参数key没有配置，请与管理员联系！";
                    return errorMsg;
                }
            } else {
                errorMsg = "参数key没有配置，请与管理员联系！";
                return errorMsg;
            }

        } catch (Exception e) {
            // Unlike getPayHTML, the exception's own message is appended to the returned text.
            e.printStackTrace();
            errorMsg = "返回支付结果错误，请与管理员联系!" + e.getMessage();
            return errorMsg;
        }
    }

    //refund is not implemented
    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        // Callers receive null rather than a result object.
        return null;
    }


    //query is not implemented
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Callers receive null rather than a result object.
        return null;
    }


    /**
     * Returns false when either side is blank or either is not a whole number after trimming. For
     * example, " 500" and "500" match, but "5.00" and "500" do not.
     */
    private static boolean isSameAmount(String returned, String expected) {
        if (StringUtils.isBlank(returned) || StringUtils.isBlank(expected))
            return false;
        try {
            return Long.parseLong(returned.trim()) == Long.parseLong(expected.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Turns a missing or empty value into fixed text, so later string calls never see null.
     */
    private static String null2unknown(String in) {
        if (in == null || in.length() == 0)
            return "No Value Returned";
        else
            return in;
    }
}
