/*
 * Builds the HTML payment form sent to the Yeepay gateway, and handles the gateway's
 * payment-result callback for an order's pay record. getPayHTML loads the merchant parameters for
 * the pay record's paymentId into the instance fields, signs them with PaymentForOnlineService and
 * writes them into a hidden-field form. getFromBank reloads the merchant number and key into the
 * same fields, checks the callback's HMAC and amount, then marks the pay record paid, updates the
 * order totals, saves the order and calls paySuccess. Both methods report problems as returned
 * message strings rather than exceptions; getFromBank returns an empty string on success.
 */
package net.taltevan.isone.modules.payment.applyimpl;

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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.yeepay.PaymentForOnlineService;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Request parameters are held in mutable instance fields that each call overwrites, so a value not
 * reassigned by a call keeps whatever an earlier call on the same instance left there.
 */
public class Yeepay extends AbstractPayInterface {
    /**
     * Filled from the required formAction parameter and used as the form's post target.
     */
    String action = ""; // 请求url

    /**
     * Never reassigned in this class, so every request is signed and posted with this value.
     */
    String p0_Cmd = "Buy"; // 业务类型,支付请求时，固定值 Buy

    String p1_MerId = ""; // 商户编号

    String p2_Order = ""; // 商户订单号

    /**
     * Filled per request from the pay record's needPayMoneyAmount, formatted by
     * PriceUtil.getMoneyValue.
     */
    String p3_Amt = ""; // 商品价格

    /**
     * Overwritten with fixed English text on every getPayHTML call.
     */
    String p5_Pid = ""; // 商品名称

    /**
     * Neither this field, p7_Pdesc nor pa_MP is assigned in this class, so they are signed and
     * posted as empty strings.
     */
    String p6_Pcat = ""; // 商品种类

    String p7_Pdesc = ""; // 商品描述

    String p4_Cur = "CNY"; // 交易币种

    String p8_Url = ""; // 商户接收支付成功数据的地址

    /**
     * Default is kept unless the merchant parameters contain a p9_SAF entry.
     */
    String p9_SAF = "0"; // 送货地址

    String pa_MP = ""; // 商户扩展信息

    String pd_FrpId = ""; // 支付通道编码

    /**
     * Overridden by the merchant parameter named needResponse, not pr_NeedResponse.
     */
    String pr_NeedResponse = "1"; // 应答机制

    /**
     * Computed over all fourteen request values, key included, just before the form is written.
     */
    String hmac = ""; // 数字串

    /**
     * Used both to sign the outgoing request and to verify the callback's hmac.
     */
    String keyValue = ""; // 密钥

    /**
     * Width and height defaults are replaced only by positive icon_width and icon_height settings.
     */
    int icon_width = 162;

    int icon_height = 36;

    /**
     * Replaced by the required icon setting, and then by the pay record's own icon when that is
     * not blank.
     */
    String icon = "images/btn_pay.gif";

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {

        StringBuffer html = new StringBuffer();

        String ms = "";

        try {

            // A null map here would throw on size() inside the try and end in the generic message
            // from the catch.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));

            if (hm.size() <= 0) {

                ms = "支付接口参数没有配置，请与管理员联系";

                return ms;

            }

            if (!hm.containsKey("formAction")) {

                ms = "支付网关参数没有配置，请与管理员联系";

                return ms;

            } else {

                action = (String) hm.get("formAction"); // 请求url

            }

            if (!hm.containsKey("merchantId")) {

                ms = "商家编号参数没有配置，请与管理员联系";

                return ms;

            } else {

                p1_MerId = (String) hm.get("merchantId"); // 商户编号

            }

            if (!hm.containsKey("returnUrl")) {

                ms = "返回数据url没有配置，请与管理员联系";

                return ms;

            } else {

                p8_Url = (String) hm.get("returnUrl"); // 支付返回页面url

                // The configured returnUrl is passed through PaymentUtil.getHttpUrl together with
                // "/payment", and a blank result is rejected.
                p8_Url = PaymentUtil.getHttpUrl(p8_Url, "/payment");

                if (StringUtils.isBlank(p8_Url)) {

                    ms = "参数returnUrl配置不正确，请与管理员联系！";

                    return ms;

                }

            }

            // The next four settings are optional; when absent, the field keeps its current value.
            if (hm.containsKey("p4_Cur")) {

                p4_Cur = (String) hm.get("p4_Cur"); // 交易币种

            }

            if (hm.containsKey("p9_SAF")) {

                p9_SAF = (String) hm.get("p9_SAF"); // 送货地址

            }

            if (hm.containsKey("pd_FrpId")) {

                pd_FrpId = (String) hm.get("pd_FrpId"); // 支付通道编码

            }

            if (hm.containsKey("needResponse")) {

                pr_NeedResponse = (String) hm.get("needResponse"); // 应答机制

            }

            if (!hm.containsKey("key")) {

                ms = "商户密钥没有配置，请与管理员联系";

                return ms;

            } else {

                keyValue = (String) hm.get("key"); // 商家密钥

            }

            // The icon setting is required even though a non-blank icon on the pay record replaces
            // it below.
            if (!hm.containsKey("icon")) {

                ms = "支付按钮图标没有配置，请与管理联系";

                return ms;

            }

            this.icon = (String) hm.get("icon"); // 支付按钮图标

            if (hm.containsKey("icon_width")) {
                String strIcon_width = (String) hm.get("icon_width");
                // Only a positive result replaces the width, so zero, a negative number or
                // whatever Util.parseInt returns for bad text keeps the current value.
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
            String iconPath = payRec.optString("icon");

            if (StringUtils.isNotBlank(iconPath)) {
                this.icon = iconPath;
            }

            // The pay record id, not the order id, is sent as the merchant order number.
            p2_Order = String.valueOf(payRec.optString("payRecId")); // 支付单号作为商户订单号

            // Order amounts are stored as longs scaled by 100; the callback multiplies the
            // returned amount by 100 to compare and store it.
            p3_Amt = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount")); // 支付单待支付金额

            p5_Pid = "Please check the order details";

            //参数加密
            hmac = PaymentForOnlineService.getReqMd5HmacForOnlinePayment(p0_Cmd, p1_MerId, p2_Order, p3_Amt, p4_Cur,
                    p5_Pid, p6_Pcat, p7_Pdesc, p8_Url, p9_SAF, pa_MP, pd_FrpId, pr_NeedResponse, keyValue);

            // Field names and values must match what was passed to the HMAC call above, or the
            // signature will not cover the posted data.
            html.append("<form name='payOrderForm' id='payOrderForm' method='post' action='" + action + "'>");
            html.append("<input type='hidden' name='p0_Cmd' value='" + p0_Cmd + "'>");
            html.append("<input type='hidden' name='p1_MerId' value='" + p1_MerId + "'>");
            html.append("<input type='hidden' name='p2_Order' value='" + p2_Order + "'>");
            html.append("<input type='hidden' name='p3_Amt' value='" + p3_Amt + "'>");
            html.append("<input type='hidden' name='p4_Cur' value='" + p4_Cur + "'>");
            html.append("<input type='hidden' name='p5_Pid' value='" + p5_Pid + "'>");
            html.append("<input type='hidden' name='p6_Pcat' value='" + p6_Pcat + "'>");
            html.append("<input type='hidden' name='p7_Pdesc' value='" + p7_Pdesc + "'>");
            html.append("<input type='hidden' name='p8_Url' value='" + p8_Url + "'>");
            html.append("<input type='hidden' name='p9_SAF' value='" + p9_SAF + "'>");
            html.append("<input type='hidden' name='pa_MP' value='" + pa_MP + "'>");
            html.append("<input type='hidden' name='pd_FrpId' value='" + pd_FrpId + "'>");
            html.append("<input type='hidden' name='pr_NeedResponse' value='" + pr_NeedResponse + "'>");
            html.append("<input type='hidden' name='hmac' value='" + hmac + "'>");
            // The button image is loaded from a path relative to the parent directory ("../"),
            // using the resolved icon and size.
            html = html
                    .append("<input type='submit' id='CcbPayButton' class='CcbPayButton' value='' style='border:0px;background:url(../"
                            + icon + "); width:" + icon_width + "px;height:" + icon_height
                            + "px;cursor:pointer;'>");
            html.append("</form>");


        } catch (java.lang.Exception e) {

            // Any exception while building the form gives this one generic message after its stack
            // trace is printed.
            ms = "支付接口参数有误，请与管理员联系";

            e.printStackTrace();

            return ms;

        }

        return html.toString();
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {

        return null;
    }

    /**
     * Turns a missing request parameter into an empty string, so absent callback values enter the
     * HMAC check as "" instead of null.
     */
    private String formatString(String text) {

        if (text == null) {

            return "";

        }

        return text;
    }


    /**
     * Returns an empty string when the payment is recorded and paySuccess succeeds, otherwise an
     * error message. Checks run in this order: order exists, merchant settings exist, merchantId,
     * key, r1_Code equals "1", HMAC verifies, amount matches. Only then are the pay record and
     * order changed.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs)
            throws Exception {

        String errorMsg = "";
        try {

            // The order is looked up from the stored pay record's orderId, not from r6_Order in
            // the request.
            String orderId = payRec.optString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);

            if (order != null) {
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec
                        .optString("paymentId"));
                if (hm.size() > 0) {

                    if (hm.containsKey("merchantId")) {

                        p1_MerId = (String) hm.get("merchantId"); // 商户编号

                        if (hm.containsKey("key")) {

                            keyValue = (String) hm.get("key"); // 商家密钥

                            String r0_Cmd = formatString(request.getParameter("r0_Cmd"));

                            String r1_Code = formatString(request.getParameter("r1_Code"));

                            String r2_TrxId = formatString(request.getParameter("r2_TrxId"));

                            String r3_Amt = formatString(request.getParameter("r3_Amt"));

                            String r4_Cur = formatString(request.getParameter("r4_Cur"));

                            // The container reads the parameter as ISO-8859-1; re-encoding those
                            // bytes and decoding them as UTF-8 recovers UTF-8 text. This must
                            // happen before verification, because the HMAC is checked against this
                            // decoded value.
                            String r5_Pid = new String(formatString(request.getParameter("r5_Pid")).getBytes(
                                    "iso-8859-1"), "utf-8");

                            String r6_Order = formatString(request.getParameter("r6_Order"));

                            String r7_Uid = formatString(request.getParameter("r7_Uid"));

                            String r8_MP = formatString(request.getParameter("r8_MP"));

                            String r9_BType = formatString(request.getParameter("r9_BType"));

                            String hmacReq = formatString(request.getParameter("hmac"));

                            // Any r1_Code other than "1" skips verification and returns the
                            // payment-failed message.
                            if ("1".equals(r1_Code)) {
                                boolean isOK = false;
                                // The merchant number passed here comes from this merchant's
                                // settings, not from the request.
                                isOK = PaymentForOnlineService.verifyCallback(hmacReq, p1_MerId, r0_Cmd, r1_Code,
                                        r2_TrxId, r3_Amt, r4_Cur, r5_Pid, r6_Order, r7_Uid, r8_MP, r9_BType, keyValue);

                                if (!isOK) {
                                    errorMsg = "校验安全码失败！";
                                } else {

                                    // Compares against the pay record's amount field, not
                                    // needPayMoneyAmount.
                                    boolean isAmountEqual = checkAmountEqual(payRec, r3_Amt);

                                    if (isAmountEqual) {
                                        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                                        String userId = jBuyInfo.optString("userId");

                                        // 1-3本次交易流水号
                                        String tranSerialNo = r2_TrxId;

                                        // 1-4本次交易金额 ,解析并转换返回值
                                        long payMoneyAmount = PriceUtil.multiply100(r3_Amt);

                                        // 2 更新到当前支付单
                                        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                                        // If the order has no pay record under this payRecId,
                                        // newPayRec is null and the next call throws, ending in
                                        // the catch message.
                                        JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));

                                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount,
                                                payMoneyAmount);
                                        // The pay record is set to nothing left to pay, whatever
                                        // amount it still needed before.
                                        OrderPriceUtil.setPriceLongValue(newPayRec,
                                                OrderPayPriceKey.needPayMoneyAmount, 0);

                                        newPayRec.put("tranSerialNo", tranSerialNo);
                                        newPayRec.put("state", "1");
                                        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                                        JSONObject jPayDetails = new JSONObject();
                                        jPayDetails.put("paymentId", payRec.optString("paymentId"));
                                        jPayDetails.put("paymentName", payRec.optString("paymentName"));
                                        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));

                                        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount,
                                                payMoneyAmount);

                                        jPayDetails.put("tranSerialNo", tranSerialNo);

                                        jPayDetails.put("state", "1");
                                        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                                        // createTime and payTime share one millisecond timestamp,
                                        // stored as a string.
                                        String curTime = String.valueOf(System.currentTimeMillis());

                                        jPayDetails.put("createTime", curTime);
                                        jPayDetails.put("payTime", curTime);

                                        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                                        // 3累计所有支付到订单汇总信息，并更新到DB
                                        JSONObject jNewOrder = order;

                                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jNewOrder);

                                        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                                                OrderPriceKey.totalOrderNeedPayPrice);

                                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                                                OrderPriceKey.totalOrderPayPrice);

                                        // Example: need 10000 and paid 4000 with a payment of 6000
                                        // gives need 4000 and paid 10000. With need 3000 and
                                        // payment 5000, need is clamped to 0 instead of -2000,
                                        // while paid still grows by the full 5000.
                                        totalOrderNeedPayPrice = totalOrderNeedPayPrice - payMoneyAmount;
                                        if (totalOrderNeedPayPrice < 0) {
                                            totalOrderNeedPayPrice = 0;
                                        }

                                        totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;

                                        OrderPriceUtil.setPriceLongValue(jPriceInfo,
                                                OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);

                                        OrderPriceUtil.setPriceLongValue(jPriceInfo,
                                                OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                                        // The order is saved before paySuccess runs, so if
                                        // paySuccess returns false the new totals are already
                                        // stored and only the error message reports it.
                                        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                                        boolean isOk = paySuccess(request, orderId, userId);
                                        // On success errorMsg stays "", which is the success
                                        // return value.
                                        if (isOk) {

                                        } else {
                                            errorMsg = "修改订单状态失败，请与管理员查正!";
                                        }
                                    } else {
                                        errorMsg = "返回价格错误!";
                                    }

                                }
                            } else {
                                errorMsg = "支付失败!";
                            }

                        } else {

                            errorMsg = "商户密钥没有配置，请与管理员联系";

                        }

                    } else {

                        errorMsg = "商家编号参数没有配置，请与管理员联系";

                    }

                } else {

                    errorMsg = "支付接口参数没有配置，请与管理员联系";

                }

            } else {

                errorMsg = "订单不存在，请与管理员联系";

            }

        } catch (Exception e) {

            e.printStackTrace();

            // The exception's message is appended, so a null message shows up as the text "null".
            errorMsg = "返回支付结果错误，请与管理员联系!" + e.getMessage();

        }

        return errorMsg;

    }

    /**
     * 返回串与订单金额比较
     *
     * @param bankAmount 返回串中订单金额
     */
    public boolean checkAmountEqual(JSONObject payRec, String bankAmount) throws Exception {
        // Returns true only when the pay record's amount equals the returned amount converted to
        // hundredths.
        boolean isEqual = false;

        if (payRec != null && bankAmount != null) {

            // Prefixes a leading dot with zero, e.g. ".5" becomes "0.5".
            if (bankAmount != null && bankAmount.startsWith(".")) {
                bankAmount = "0" + bankAmount;
            }

            long intBankAmount = 0;
            long amount = 0;
            try {
                // Example: "0.29" times 100 gives 28.999999999999996 as a double, and rounding
                // turns it into 29.
                Double totalPrice = Double.parseDouble(bankAmount) * 100;
                // 四舍五入到分，避免浮点误差
                intBankAmount = Math.round(totalPrice);
                // optLong yields 0 when the pay record has no amount.
                amount = payRec.optLong("amount");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (amount == intBankAmount) {
                isEqual = true;
            }
        } else {
            // A null pay record or a null amount never matches.
            return false;
        }
        return isEqual;
    }
}
