/*
 * Builds an auto-submittable GET form that sends an order's pay record to a configured payment
 * gateway, and processes the gateway's signed callback for that record. getPayHTML loads the
 * merchant parameters for the record's paymentId into instance fields, may re-key the pay record
 * through resetPayRecId, signs the concatenated fields with the key and writes them as hidden
 * inputs. getFromBank reloads the key, recomputes the signature over the callback fields and
 * checks the return code, record id and amount. It then marks the record paid, adds a pay detail,
 * updates the order totals, saves the order and calls paySuccess. Both methods report problems as
 * returned message strings; an empty string from getFromBank means success.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bestpayutil.CryptTool;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ChinaloyaltyPay extends AbstractPayInterface {

    /**
     * Static, so every instance shares it; it stays 0 until the first getPayHTML call gets past
     * the parameter checks, then becomes 1, after which each later form is built for a freshly
     * generated pay record id.
     */
    private static int isInitialize = 0;

    /**
     * Form action URL; required, and getPayHTML returns a message when it is absent.
     */
    private String gateWay = "";

    private String v = "0.5"; //版本号

    private String merId = ""; //商户号

    /**
     * Default kept when the parameter map has no timeout; it is part of the signature.
     */
    private String timeout = "3"; //过期时间

    private String returnUrl = ""; // 返回接口

    private String notifyUrl = ""; // 异步通知地址

    /**
     * Default kept when the parameter map has no pushTimes; it is part of the signature.
     */
    private String pushTimes = "5"; // 积分通知信息推送次数

    /**
     * Appended last to both signature strings and never sent as a form field.
     */
    private String key = ""; //商户秘钥

    /**
     * 获取支付表单
     *
     * @param payRec
     * @return 支付表单HTML或错误信息
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Each check that fails returns a readable message in place of HTML, so the caller
            // gets a string either way.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if (!hm.containsKey("gateWay")) {
                msg = "参数gateWay没有配置，请与管理员联系";
                return msg;
            }
            gateWay = (String) hm.get("gateWay");
            if (!hm.containsKey("merId")) {
                msg = "参数merId没有配置，请与管理员联系";
                return msg;
            }
            merId = (String) hm.get("merId");
            if (!hm.containsKey("key")) {
                msg = "参数key没有配置，请与管理员联系";
                return msg;
            }
            key = (String) hm.get("key");
            // Optional values; when absent the field keeps whatever it already holds on this
            // instance.
            if (hm.containsKey("timeout")) {
                timeout = (String) hm.get("timeout");
            }
            if (hm.containsKey("pushTimes")) {
                pushTimes = (String) hm.get("pushTimes");
            }
            if (!hm.containsKey("returnUrl")) {
                msg = "参数returnUrl没有配置，请与管理员联系";
                return msg;
            }
            returnUrl = (String) hm.get("returnUrl");
            // The configured value is passed through PaymentUtil.getHttpUrl with "/payment", and a
            // blank result is treated as not configured.
            returnUrl = PaymentUtil.getHttpUrl(returnUrl, "/payment");
            if (StringUtils.isBlank(returnUrl)) {
                msg = "参数returnUrl没有配置，请与管理员联系！";
                return msg;
            }
            if (!hm.containsKey("notifyUrl")) {
                msg = "参数notifyUrl没有配置，请与管理员联系";
                return msg;
            }
            notifyUrl = (String) hm.get("notifyUrl");
            notifyUrl = PaymentUtil.getHttpUrl(notifyUrl, "/payment");
            if (StringUtils.isBlank(notifyUrl)) {
                msg = "参数notifyUrl没有配置，请与管理员联系！";
                return msg;
            }
            // The whole order is loaded first because resetPayRecId needs it to generate, store
            // and register the new record id.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
            // On later calls the old record is archived and re-keyed, and payRec is replaced, so
            // the orderId sent to the gateway is the new id.
            if (isInitialize != 0) {
                String oldPayRecId = payRec.optString("payRecId");
                payRec = resetPayRecId(jOrder, oldPayRecId);
            }
            isInitialize = 1;
            String orderId = payRec.optString("payRecId");
            // Sent as the raw long, e.g. 1999 becomes "1999", with no decimal formatting.
            String amount = String.valueOf(payRec.optLong("needPayMoneyAmount"));
            String custom = "";
            // Plain concatenation with no separators, in a fixed order; e.g. v "0.5", merId "M1",
            // orderId "P9", amount "100", timeout "3" start the string as "0.5M1P91003", then the
            // two URLs, pushTimes, the empty custom value and the key.
            String signData = v + merId + orderId + amount + timeout + returnUrl + notifyUrl + pushTimes + custom + key;
            String sign = CryptTool.md5Digest(signData);
            // Field values are HTML-escaped, names are literal constants; the mac field carries
            // the signature computed above.
            html.append("<form name='payOrderForm' id=\"payOrderForm\" method='get' action='" + StringEscapeUtils.escapeHtml(gateWay) + "'>");
            appendHidden(html, "v", v);
            appendHidden(html, "merId", merId);
            appendHidden(html, "orderId", orderId);
            appendHidden(html, "amount", amount);
            appendHidden(html, "mac", sign);
            appendHidden(html, "timeout", timeout);
            appendHidden(html, "url", returnUrl);
            appendHidden(html, "notifyUrl", notifyUrl);
            appendHidden(html, "pushTimes", pushTimes);
            appendHidden(html, "custom", custom);
            html.append("<input type='submit' value='提交'>");
            html.append("</form>");
        } catch (Exception e) {
            // Any failure, including one from resetPayRecId, is turned into a message string
            // rather than thrown.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            return msg;
        }
        return html.toString();
    }

    /**
     * 获取银行返回参数
     *
     * @param request
     * @param payRec
     * @param strMs
     * @param signMs
     * @return 错误信息
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty parameter map skips this block and falls through to the message at the end.
            if (hm.size() > 0) {
                if (hm.containsKey("key")) {
                    key = (String) hm.get("key");
                    // Missing request parameters come back as null and concatenate as "null" in
                    // the signature string.
                    String type = request.getParameter("type");
                    String merId = request.getParameter("merId");
                    String oId = request.getParameter("orderId");
                    String amount = request.getParameter("amount");
                    String tranId = request.getParameter("tranId");
                    String tranDate = request.getParameter("tranDate");
                    String tranTime = request.getParameter("tranTime");
                    String mac = request.getParameter("mac");
                    String returnCode = request.getParameter("returnCode");

                    // Order here differs from the form signature: type, merId, orderId, amount,
                    // tranId, tranDate, tranTime, returnCode, then the key.
                    String signData = type + merId + oId + amount + tranId + tranDate + tranTime + returnCode + key;
                    String mySign = CryptTool.md5Digest(signData);
                    if (StringUtils.equals(mac, mySign)) {
                        // Checks run in this order: signature, return code "00", record id, repeat
                        // notification, amount.
                        if (!StringUtils.equals("00", returnCode)) {
                            errorMsg = "支付失败，返回状态为" + returnCode;
                            return errorMsg;
                        }
                        // The callback must name the same pay record id the caller passed in,
                        // which after a reset is the new id.
                        if (!StringUtils.equals(oId, payRec.optString("payRecId"))) {
                            errorMsg = "返回订单号与支付记录不符，请与管理员联系！";
                            return errorMsg;
                        }
                        String orderId = payRec.optString("orderId");
                        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                        String userId = jBuyInfo.optString("userId");
                        String tranSerialNo = tranId;
                        // Parsed through BigDecimal and truncated, so "100.50" becomes 100; a
                        // non-numeric value throws and is reported by the catch below.
                        long LAmount = (new BigDecimal(amount)).longValue();
                        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                        // Taken from the freshly loaded order, so the edits below land in the
                        // object saved by updateOrder; payRec itself is not modified.
                        JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                        // A repeated callback for a record already in state "1" with the same
                        // tranId returns success without touching totals again, so the amount is
                        // never added twice.
                        if (StringUtils.equals("1", newPayRec.optString("state")) && StringUtils.equals(tranSerialNo, newPayRec.optString("tranSerialNo"))) {
                            return errorMsg;
                        }
                        if (LAmount != payRec.optLong("needPayMoneyAmount")) {
                            errorMsg = "返回金额与应付金额不符，请与管理员联系！";
                            return errorMsg;
                        }

                        // Paid amount set to the returned amount and remaining amount to zero.
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                        newPayRec.put("tranSerialNo", tranSerialNo);
                        newPayRec.put("state", "1");
                        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                        // One detail entry per payment, with createTime and payTime sharing the
                        // same timestamp, attached under the buyer's user id.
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
                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                        // E.g. due 500, paid 0, amount 300 gives due 200, paid 300; an overpayment
                        // clamps due at 0 while paid still grows by the full amount.
                        totalOrderNeedPayPrice -= LAmount;
                        if (totalOrderNeedPayPrice < 0) {
                            totalOrderNeedPayPrice = 0;
                        }
                        totalOrderPayPrice += LAmount;
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                        // Saved before paySuccess, so the payment is kept even if the status
                        // change later fails.
                        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                        // With money still due, the order is left as a partial payment and success
                        // is returned, unless PaymentUtil.checkCancelPay reports true.
                        if (totalOrderNeedPayPrice != 0) {
                            boolean isCancel = PaymentUtil.checkCancelPay(orderId);
                            if (!isCancel) {
                                return errorMsg;
                            }
                        }
                        // When paySuccess returns false, the payment stays recorded and only the
                        // message reports the failure.
                        Boolean isOk = paySuccess(request, orderId, userId);
                        if (isOk) {
                            return errorMsg;
                        } else {
                            errorMsg = "修改订单状态失败，请与管理员联系！";
                            return errorMsg;
                        }
                    } else {
                        errorMsg = "返回参数验签不通过，请与管理员联系！";
                        return errorMsg;
                    }
                } else {
                    errorMsg = "参数key没有配置，请与管理员联系！";
                    return errorMsg;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
            return errorMsg;
        }

        // Reached only when the parameter map is empty.
        errorMsg = "支付接口参数没有配置，请与管理员联系";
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
     * Only the value is escaped; callers pass fixed literal names.
     */
    private void appendHidden(StringBuffer html, String name, String value) {
        html.append("<input type='hidden' name='" + name + "' value='" + StringEscapeUtils.escapeHtml(value) + "'>");
    }

    /**
     * Moves a pay record to a new id inside the order, saves the order and returns the moved
     * record.
     */
    private JSONObject resetPayRecId(JSONObject jOrder, String oldPayRecId) throws Exception {
        // Requests exactly one new key for this order.
        List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        // If the old id is absent, optString yields an empty string and the JSONObject constructor
        // throws.
        JSONObject jOnePayRec = new JSONObject(jPayRecs.optString(oldPayRecId));
        // A copy of the record is stored under the old id before it is removed from the order.
        IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().saveContent(oldPayRecId, jOnePayRec.toString());
        jPayRecs.remove(oldPayRecId);
        String userId = OrderUtil.getBuyerId(jOrder);
        String newPayRecId = newPayRecIdList.get(0);
        // The record gets the new id plus the buyer as last modifier and the current time.
        OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);
        jOnePayRec.put("lastModifyUserId", userId);
        jOnePayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jPayRecs.put(newPayRecId, jOnePayRec);
        OrderUtil.setPayRecsInfo(jOrder, jPayRecs);
        IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, userId);
        // The new pay record id is registered against the order id after the order is saved.
        OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));
        return jOnePayRec;
    }
}
