/*
 * Produces a signed HTML payment form that posts an order to the configured gateway, and handles
 * the gateway's return by verifying its signature, checking the paid amount and updating the
 * order. Both entry points load merchant parameters for the pay record's paymentId and return a
 * message string rather than throwing. getPayHTML returns either the form or that message, while
 * getFromBank returns an empty string on success. Configuration is copied into instance fields, so
 * values set by one call remain for later calls on the same instance. Money moves as long integers
 * scaled by 100 from the decimal strings the gateway uses.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.bocnet.common.security.PKCS7Tool;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BocPay extends AbstractPayInterface {

    /**
     * Overwritten from configuration on every successful form build, since a missing gateWay key
     * returns early.
     */
    String gateWay = "https://ebspay.boc.cn/PGWPortal/RecvOrder.do";
    String merchantNo = "";
    String key = "";
    String keyStorePath = "";
    String certificatePath = "";
    String dn = "";
    /**
     * payType and curCode keep these defaults when their keys are absent, and only a configured
     * but blank value aborts the form.
     */
    String payType = "1";
    String orderNo = "";
    String curCode = "001";
    String orderAmount = "";
    String orderTime = "";
    /**
     * Never read from configuration, so every form carries this fixed note.
     */
    String orderNote = "buy goods";
    String orderUrl = "";
    String signData = "";
    /**
     * Replaced by the required configured icon, and then by the pay record's own icon when that is
     * not blank.
     */
    String icon = "images/btn_pay.gif";
    /**
     * Width and height keep these defaults unless configuration supplies a value that parses to
     * more than zero.
     */
    int icon_width = 112;
    int icon_height = 40;
    String MAC = "";

    //组装支付表单
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        String html = "";
        String ms = "";
        try {

            // An empty map means nothing is configured for this payment. Each required key missing
            // below returns its own message in place of the form HTML.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
            if (hm.size() > 0) {
                if (hm.containsKey("gateWay")) {
                    gateWay = (String)hm.get("gateWay");
                } else {
                    ms = "支付网关参数没有配置，请与管理员联系";
                    return ms;
                }

                if (hm.containsKey("merchantNo")) {
                    merchantNo = (String)hm.get("merchantNo");
                } else {
                    ms = "支付商家号参数没有配置，请与管理员联系";
                    return ms;
                }

                if (hm.containsKey("key")) {
                    key = (String)hm.get("key");
                } else {
                    ms = "支付商家密匙参数没有配置，请与管理员联系";
                    return ms;
                }

                if (hm.containsKey("keyStorePath")) {
                    keyStorePath = (String)hm.get("keyStorePath");
                } else {
                    ms = "支付商家证书库路径参数没有配置，请与管理员联系";
                    return ms;
                }

                if (hm.containsKey("payType")) {
                    payType = (String)hm.get("payType");
                }
                if (StringUtils.isBlank(payType)) {
                    ms = "支付类型参数没有配置，请与管理员联系";
                    return ms;
                }

                if (hm.containsKey("curCode")) {
                    curCode = (String)hm.get("curCode");
                }
                if (StringUtils.isBlank(curCode)) {
                    ms = "支付货币种类参数没有配置，请与管理员联系";
                    return ms;
                }

                // The configured return URL is passed through PaymentUtil.getHttpUrl with
                // "/payment", and a blank result is rejected just after.
                if (hm.containsKey("orderUrl")) {
                    orderUrl = (String)hm.get("orderUrl");
                    orderUrl = PaymentUtil.getHttpUrl(orderUrl, "/payment");
                } else {
                    ms = "支付完成返回URL参数没有配置，请与管理员联系！";
                    return ms;
                }
                if (StringUtils.isBlank(orderUrl)) {
                    ms = "参数orderUrl配置不正确，请与管理员联系！";
                    return ms;
                }
                if (hm.containsKey("icon")) {
                    icon = (String)hm.get("icon");
                } else {
                    ms = "支付按钮图标没有配置，请与管理联系";
                    return ms;
                }
                // A value that parses to zero or less leaves icon_width unchanged, and icon_height
                // is handled the same way.
                if (hm.containsKey("icon_width")) {
                    String strIcon_width = (String)hm.get("icon_width");
                    int icon_widthTmp = Util.parseInt(strIcon_width);
                    if (icon_widthTmp > 0) {
                        icon_width = icon_widthTmp;
                    }
                }
                if (hm.containsKey("icon_height")) {
                    String strIcon_height = (String)hm.get("icon_height");
                    int icon_heightTmp = Util.parseInt(strIcon_height);
                    if (icon_heightTmp > 0) {
                        icon_height = icon_heightTmp;
                    }
                }

                //订单号
                orderNo = payRec.optString("payRecId");
                //订单时间
                orderTime = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMddHHmmss");
                //订单金额
                orderAmount = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));

                // A per-record icon takes priority over the configured one.
                String iconPath = payRec.optString("icon");
                if (StringUtils.isNotBlank(iconPath)) {
                    icon = iconPath;
                }
                //生成签名
                String signDataStr = orderNo + "|" + orderTime + "|" + curCode + "|" + orderAmount + "|" + merchantNo;
                // The signed text joins order number, order time, currency code, amount and
                // merchant number with "|". The signer is opened from the key store path, with key
                // passed for both trailing arguments.
                PKCS7Tool tool = PKCS7Tool.getSigner(this.keyStorePath, this.key, this.key);
                // The UTF-8 bytes are signed, and the result is sent in the signData hidden field.
                signData = tool.sign(signDataStr.getBytes("utf-8"));

                //生成form表单
                html += "<form name='payOrderForm' id='payOrderForm' method='post' action='" + gateWay + "'>";
                // Values are concatenated into the attributes as they are, so each field carries
                // exactly the string that was signed.
                html += "<input name='merchantNo' type='hidden' value='" + merchantNo + "'>";
                html += "<input name='payType' type='hidden' value='" + payType + "'>";
                html += "<input name='orderNo' type='hidden' value='" + orderNo + "'>";
                html += "<input name='curCode' type='hidden' value='" + curCode + "'>";
                html += "<input name='orderAmount' type='hidden' value='" + orderAmount + "'>";
                html += "<input name='orderTime' type='hidden' value='" + orderTime + "'>";
                html += "<input name='orderNote' type='hidden' value='" + orderNote + "'>";
                html += "<input name='orderUrl' type='hidden' value='" + orderUrl + "'>";
                html += "<input name='signData' type='hidden' value='" + signData + "'>";
                // The button image path is made relative with "../" and sized from icon_width and
                // icon_height.
                html += "<input type='submit' value='' style='border:0px;background:url(../" + icon + ");width:" + icon_width + "px;height:" + icon_height + "px;cursor:hand;'>";
                html += "</form>";

            } else {
                ms = "支付接口参数没有配置，请与管理员联系";
                return ms;
            }
        } catch (Exception e) {
            // Any exception from the lookup, key store loading or signing becomes this generic
            // message, and the stack trace is printed.
            ms = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return ms;
        }
        return html;
    }

    /**
     * Processes the gateway's return for one pay record and returns an empty string when the
     * payment is applied, otherwise a message. The order is loaded first so that payment totals
     * can be written back.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            String orderId = payRec.optString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if (order == null) {
                errorMsg = "订单不存在，请与管理员联系";
                return errorMsg;
            }
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
            if (hm.size() > 0) {
                // The certificate path is required for verification. A missing dn key leaves dn as
                // null, which is passed through to verify.
                if (hm.containsKey("certificatePath")) {
                    this.certificatePath = (String) hm.get("certificatePath");
                } else {
                    errorMsg = "由中行提供的cer格式的信任公钥证书文件路径没有配置，请与管理联系";
                    return errorMsg;
                }
                if (hm.containsKey("dn")) {
                    this.dn = (String) hm.get("dn");
                } else {
                    this.dn = null;
                }
                //读取银行返回的参数
                String merchantNo = request.getParameter("merchantNo");
                // These locals, like merchantNo just above, shadow the same-named fields, so the
                // values stored by getPayHTML are left untouched.
                String orderNo = request.getParameter("orderNo");
                String orderSeq = request.getParameter("orderSeq");
                String bankTranSeq = request.getParameter("bankTranSeq");
                String cardTyp = request.getParameter("cardTyp");
                String payTime = request.getParameter("payTime");
                String orderStatus = request.getParameter("orderStatus"); //1是支付成功
                String payAmount = request.getParameter("payAmount");    //交易金额
                String signData = request.getParameter("signData");
                // The verified text joins merchantNo, orderNo, orderSeq, cardTyp, payTime,
                // orderStatus and payAmount with "|". bankTranSeq is not part of it. A missing
                // request parameter is concatenated as the text "null".
                String data = merchantNo + "|" + orderNo + "|" + orderSeq + "|" + cardTyp + "|" + payTime + "|" + orderStatus + "|" + payAmount;
                PKCS7Tool tool = PKCS7Tool.getVerifier(this.certificatePath);
                // Any exception raised by loading the certificate or verifying falls to the catch
                // below.
                tool.verify(signData, data.getBytes("utf-8"), this.dn);
                //接口返回成功时
                if (orderStatus.equals("1")) {
                    // A missing orderStatus makes the equals call above throw, which also ends in
                    // the catch.
                    boolean isAmountEqual = checkAmountEqual(payRec, payAmount);
                    if (isAmountEqual) {
                        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                        String userId = jBuyInfo.optString("userId");
                        String tranSerialNo = bankTranSeq;
                        long payMoneyAmount = PriceUtil.multiply100(payAmount);
                        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);

                        // The updates below are made on objects obtained from order, and the whole
                        // order is then saved by updateOrder.
                        JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                        // The record is marked fully paid: its paid amount becomes the bank
                        // amount, its remaining amount becomes zero, and its state becomes "1".
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                        newPayRec.put("tranSerialNo", tranSerialNo);
                        newPayRec.put("state", "1");
                        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                        // createTime and payTime both get the same current millisecond value as a
                        // string.
                        JSONObject jPayDetails = new JSONObject();
                        String curTime = String.valueOf(System.currentTimeMillis());
                        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                        jPayDetails.put("tranSerialNo", tranSerialNo);
                        jPayDetails.put("state", "1");
                        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                        jPayDetails.put("createTime", curTime);
                        jPayDetails.put("payTime", curTime);

                        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                        // Order totals move by the paid amount, with the amount still owed floored
                        // at zero. For example, owing 5000 and paying 3000 gives 2000 still owed.
                        // Paying 6000 clamps the amount owed to 0, while 6000 is still added to
                        // the total paid.
                        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                        totalOrderNeedPayPrice -= payMoneyAmount;
                        if (totalOrderNeedPayPrice < 0) {
                            totalOrderNeedPayPrice = 0;
                        }
                        totalOrderPayPrice += payMoneyAmount;
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                        // The order is saved before the completion check, so a partial payment is
                        // stored even when paySuccess is not called.
                        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                        // While money is still owed and PaymentUtil.checkCancelPay is false, this
                        // returns success without completing the order. Otherwise paySuccess
                        // finalises it.
                        if (totalOrderNeedPayPrice != 0 && !PaymentUtil.checkCancelPay(orderId)) {
                            return errorMsg;
                        }
                        boolean isOk = paySuccess(request, orderId, userId);

                        // When paySuccess returns false, a status-update failure message is
                        // returned through the final return.
                        if (isOk) return errorMsg;
                        else errorMsg = "修改订单状态失败，请与管理员查正!";
                    } else {
                        errorMsg = "返回价格错误!";
                    }
                } else {
                    errorMsg = "交易失败，请与管理员查正!";
                }

            } else {
                errorMsg = "支付接口参数没有配置，请与管理员联系";
                return errorMsg;
            }

        } catch (Exception e) {
            // The exception text is appended so that the caller sees the cause.
            errorMsg = "签名验证失败或者返回支付结果错误，请与管理员联系!" + e.getMessage();
            e.printStackTrace();
            return errorMsg;
        }
        return errorMsg;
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
     * Compares the gateway's decimal amount with the pay record's needPayMoneyAmount after scaling
     * it by 100. A null record or blank amount is never equal.
     */
    public boolean checkAmountEqual(JSONObject payRec, String bankAmount) throws Exception {
        boolean isEqual = false;
        if (payRec == null || StringUtils.isBlank(bankAmount)) {
            return false;
        }
        // A bare fraction such as ".5" becomes "0.5" before BigDecimal parsing.
        if (bankAmount.startsWith(".")) {
            bankAmount = "0" + bankAmount;
        }
        long lBankAmount = 0;
        long amount = 0;
        try {
            BigDecimal bBankAmount = new BigDecimal(bankAmount);
            bBankAmount = bBankAmount.multiply(new BigDecimal("100.00"));
            // Rounding to zero decimals uses half-even. For example, "12.34" gives 1234.00, which
            // becomes 1234. "12.345" gives 1234.500, which also becomes 1234 because 4 is even.
            lBankAmount = bBankAmount.setScale(0, java.math.BigDecimal.ROUND_HALF_EVEN).longValue();

            // The expected amount comes from the record passed in, not from the order that
            // getFromBank reloads.
            amount = OrderPriceUtil.getPriceLongValue(payRec, OrderPayPriceKey.needPayMoneyAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (amount == lBankAmount) {
            isEqual = true;
        }
        return isEqual;
    }
}
