/*
 * Turns a pay record into a bank payment request through the com.abc.pay.client library, and
 * records the payment on the order when the bank calls back. getPayHTML first loads the merchant's
 * settings into this object's fields through initPaymentParam. It may then swap the pay record for
 * a copy under a newly generated key (resetPayRecId). Next it fills the order, item and request
 * dictionaries, posts them, and wraps the returned payment URL in a form. getFromBank parses the
 * bank's MSG parameter and writes the paid amount into the pay record and the order totals. It
 * then saves the order and calls paySuccess once nothing remains due.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.abc.pay.client.JSON;
import com.abc.pay.client.ebus.PaymentRequest;
import com.abc.pay.client.ebus.PaymentResult;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/*农行付款接口实现*/
public class AbcPay extends AbstractPayInterface {

    private static int isInitialize = 0;
    /*支付方式*/
    private String payTypeID = "ImmediatePay";
    /*订单提交有效时长,单位小时*/
    private String orderTimeoutDate = "8";
    /*币种*/
    private String currencyCode = "156";
    /*商品种类*/
    private String commodityType = "0101";
    /*订单有效期*/
    private String expiredDate = "30";
    /*分期标志 0代表不进行分期 1代表分期 默认为0*/
    private String installmentMark = "0";
    /*分期付款的手续费代码*/
    private String installmentCode = "";
    /*分期的期限*/
    private String installmentNum = "";
    /*支付方式*/
    private String paymentType = "A";
    /*支付页面的展示模式*/
    private String paymentLinkType = "1";
    /*银联支付页面的展示模式,仅在支付方式为6且展示模式为2时提交*/
    private String unionPayLinkType = "0";
    /*通知方式*/
    private String notifyType = "1";
    /*支付结果通知url*/
    private String resultNotifyURL = "";
    /*分账信息指令*/
    private String isBreakAccount = "0";
    /*商户配置模式*/
    private int merchantConfigModel = 1;


    /*是否跨商城支付*/
    private  String isCrossPay = "false";


    /**
     * Returns either an error message or an HTML form; both are plain strings, so the return type
     * does not tell them apart. Every exit, including the early returns, goes through the finally
     * block that writes the collected log.
     */
    @Override
    public String getPayHTML(JSONObject jPayRec) throws Exception {
        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer("【^-^】农行支付提交表单开始:\n");
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(jPayRec.optString("orderId"));
            String paymentId = jPayRec.optString("paymentId");
            // Must run before any field below is read, because it overwrites the defaults with the
            // merchant's stored settings. A non-blank result is an error text and is returned as
            // is.
            msg = initPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                return msg;
            }

            // In cross-pay mode the record is replaced by a copy under a new key, so each
            // submission gives the bank a new OrderNo and a new order time.
            if(StringUtils.equals(isCrossPay,"true")){
                String oldPayRecId = jPayRec.optString("payRecId");
                jPayRec = resetPayRecId(jOrder,oldPayRecId);
                isInitialize = 1;
            }

            // The order time comes from the record's last modification, which resetPayRecId sets
            // to the current time in cross-pay mode.
            long orderDateTime = jPayRec.optLong("lastModifyTime");

            // The timeout is the order time plus the configured hours in milliseconds; with the
            // default "8" that adds 8 × 3600 × 1000 = 28,800,000 ms.
            long orderTimeout = Util.parseInt(orderTimeoutDate) * 3600 * 1000 + orderDateTime;

            PaymentRequest    tPaymentRequest = new PaymentRequest();

            /*设置订单信息*/
            tPaymentRequest.dicOrder.put("PayTypeID", payTypeID);
            tPaymentRequest.dicOrder.put("OrderDate", formatDateTime(orderDateTime, "yyyy/MM/dd"));
            tPaymentRequest.dicOrder.put("OrderTime", formatDateTime(orderDateTime, "HH:mm:ss"));
            // formatDateTime yields an empty string if formatting fails, so these date fields are
            // then sent blank instead of aborting the request.
            tPaymentRequest.dicOrder.put("orderTimeoutDate", formatDateTime(orderTimeout, "yyyyMMddHHmmss"));
            // The pay record ID serves as the bank order number; the callback later finds the same
            // record by its payRecId.
            tPaymentRequest.dicOrder.put("OrderNo", jPayRec.optString("payRecId"));
            tPaymentRequest.dicOrder.put("CurrencyCode", this.currencyCode);
            /*元为单位*/
            tPaymentRequest.dicOrder.put("OrderAmount", PriceUtil.getMoneyValue(jPayRec.optLong("needPayMoneyAmount")));
            tPaymentRequest.dicOrder.put("Fee", "");
            tPaymentRequest.dicOrder.put("AccountNo", "");
            /*订单说明*/
            tPaymentRequest.dicOrder.put("OrderDesc", jPayRec.optString("orderAlias"));
            tPaymentRequest.dicOrder.put("OrderURL", "");
            tPaymentRequest.dicOrder.put("ReceiverAddress", "");
            /*分期标志*/
            tPaymentRequest.dicOrder.put("InstallmentMark", installmentMark);
            // Instalment code and count are sent only when the flag is "1" and the pay type is
            // DividedPay; otherwise these keys are left out entirely.
            if (StringUtils.equals(installmentMark, "1") && StringUtils.equals(payTypeID,"DividedPay")) {
                tPaymentRequest.dicOrder.put("InstallmentCode", installmentCode);
                tPaymentRequest.dicOrder.put("InstallmentNum", installmentNum);
            }
            /*商品种类*/
            tPaymentRequest.dicOrder.put("CommodityType", commodityType);
            /*IP地址*/
            tPaymentRequest.dicOrder.put("BuyIP", jPayRec.optString("ip"));
            /*过期时间*/
            tPaymentRequest.dicOrder.put("ExpiredDate", expiredDate);

            // Item entries are keyed from 1, in the order the items appear on the order.
            int index = 1;
            JSONArray jItems = OrderUtil.getItems(jOrder);
            int length = jItems.length();
            for (int i = 0; i < length; i++) {
                JSONObject jItem = jItems.optJSONObject(i);
                String productId = jItem.optString("productId");
                String productName = OrderItemUtil.getItemName(jItem);
                // Names are trimmed and cut to at most 20 characters, so a 25-character name keeps
                // its first 20; blank names are passed on untrimmed.
                if (StringUtils.isNotBlank(productName)) {
                    int len = productName.trim().length();
                    len = len > 20 ? 20 : len;
                    productName = productName.trim().substring(0, len);
                }
                long itemAmount = OrderItemUtil.getItemAmount(jItem);
                // 用unitPrice
                JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                // The unit price is read as a long and converted by PriceUtil.getMoneyValue, the
                // same way as OrderAmount above.
                long unitPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.unitPrice);
                LinkedHashMap orderItem = new LinkedHashMap();
                orderItem.put("ProductID", productId);
                orderItem.put("ProductName", productName);
                orderItem.put("UnitPrice", PriceUtil.getMoneyValue(unitPrice));
                orderItem.put("Qty", String.valueOf(itemAmount));
                tPaymentRequest.orderitems.put(index, orderItem);
                index++;
            }


            /*支付方式*/
            tPaymentRequest.dicRequest.put("PaymentType", paymentType);
            /*支付页面的具体展示控制策略*/
            tPaymentRequest.dicRequest.put("PaymentLinkType", paymentLinkType);
            // UnionPayLinkType is added only when the payment type is "6" and the link type is
            // "2", as the field's note requires.
            if (StringUtils.equals("6",paymentType) && StringUtils.equals("2", paymentLinkType)) {
                tPaymentRequest.dicRequest.put("UnionPayLinkType", unionPayLinkType);
            }
            tPaymentRequest.dicRequest.put("ReceiveAccount", "");
            tPaymentRequest.dicRequest.put("ReceiveAccName", "");
            tPaymentRequest.dicRequest.put("NotifyType", notifyType);
            tPaymentRequest.dicRequest.put("ResultNotifyURL", resultNotifyURL);
            tPaymentRequest.dicRequest.put("MerchantRemarks", "");
            tPaymentRequest.dicRequest.put("IsBreakAccount", isBreakAccount);
            tPaymentRequest.dicRequest.put("SplitAccTemplate", "");

            bufferLogs.append("【^-^】请求的参数为:" + tPaymentRequest.getRequestMessage() + "\n");
            // Posts the request with the configured merchant config model. Any ReturnCode other
            // than "0000" counts as failure, and the bank's ErrorMessage is returned instead of a
            // form.
            JSON jPaymentReq = tPaymentRequest.extendPostRequest(this.merchantConfigModel);
            if (!StringUtils.equals("0000", jPaymentReq.GetKeyValue("ReturnCode"))) {
                msg = jPaymentReq.GetKeyValue("ErrorMessage");
                bufferLogs.append("【^-^】返回代码为:" + jPaymentReq.GetKeyValue("ReturnCode") + ",错误信息为:" + msg + "\n");
                return msg;
            }
            String paymentURL = jPaymentReq.GetKeyValue("PaymentURL");
            // The form carries only a submit button; the user posts it to reach the bank's payment
            // page at PaymentURL.
            html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\"" + paymentURL + "\">");
            html.append("<input type=\"submit\" value=\"提交付款\" style=\"cursor:hand;\">");
            html.append("</form>");
            bufferLogs.append("【^-^】提交的表单为:" + html.toString());
        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();

    }

    /**
     * Copies the merchant's settings for paymentId into this object's fields, overriding only the
     * keys that are present; absent keys keep their current values. Returns an empty string on
     * success, or an error text when there are no settings or the notify URL comes out blank.
     */
    private String initPaymentParam(String paymentId) throws Exception {
        //读取配置--
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("resultNotifyURL")) {
            resultNotifyURL = (String) hm.get("resultNotifyURL");
        }
        // The notify URL always goes through PaymentUtil.getHttpUrl with "/payment", whether or
        // not it was configured, and only the result is checked for blank.
        resultNotifyURL = PaymentUtil.getHttpUrl(resultNotifyURL, "/payment");
        if (StringUtils.isBlank(resultNotifyURL)) {
            return "参数resultNotifyURL没有配置，请与管理员联系";
        }

        if(hm.containsKey("isCrossPay")){
            isCrossPay = (String) hm.get("isCrossPay");
        }

        if (hm.containsKey("payTypeID")) {
            payTypeID = (String) hm.get("payTypeID");
        }
        if (hm.containsKey("orderTimeoutDate")) {
            orderTimeoutDate = (String) hm.get("orderTimeoutDate");
        }
        if (hm.containsKey("currencyCode")) {
            currencyCode = (String) hm.get("currencyCode");
        }
        if (hm.containsKey("installmentMark")) {
            installmentMark = (String) hm.get("installmentMark");
        }
        if (hm.containsKey("installmentCode")) {
            installmentCode = (String) hm.get("installmentCode");
        }
        if (hm.containsKey("installmentNum")) {
            installmentNum = (String) hm.get("installmentNum");
        }
        if (hm.containsKey("commodityType")) {
            commodityType = (String) hm.get("commodityType");
        }
        if (hm.containsKey("expiredDate")) {
            expiredDate = (String) hm.get("expiredDate");
        }

        if (hm.containsKey("paymentType")) {
            paymentType = (String) hm.get("paymentType");
        }



        if (hm.containsKey("unionPayLinkType")) {
            unionPayLinkType = (String) hm.get("unionPayLinkType");
        }

        if (hm.containsKey("notifyType")) {
            notifyType = (String) hm.get("notifyType");
        }
        if (hm.containsKey("isBreakAccount")) {
            isBreakAccount = (String) hm.get("isBreakAccount");
        }

        // Only a positive parsed value replaces merchantConfigModel, so a zero or negative setting
        // keeps the previous value (1 by default).
        if (hm.containsKey("merchantConfigModel")) {
            String configModel = (String)hm.get("merchantConfigModel");
            int m_configModel = Util.parseInt(configModel);
            if(m_configModel > 0){
                merchantConfigModel = m_configModel;
            }
        }

        return "";
    }



    /**
     * 处理银行返回的支付结果
     *
     * @param request
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        // An empty result means the payment was recorded. Every failure path, including caught
        // exceptions, returns a non-empty message instead of throwing.
        String errorMsg = "";
        try {
            String orderId = payRec.optString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if (order != null) {
                // The bank's result is parsed from the MSG request parameter; isSuccess decides
                // between recording the payment and returning a failure message.
                PaymentResult tResult = new PaymentResult(request.getParameter("MSG"));
                if (tResult.isSuccess()) { //为true时为交易成功

                    String userId = OrderUtil.getBuyerId(order);
                    String tranSerialNo = tResult.getValue("iRspRef");
                    /*元转分*/
                    BigDecimal amountBigDec = PriceUtil.multiply100(new BigDecimal(tResult.getValue("Amount")));
                    long payMoneyAmount = amountBigDec.setScale(0,BigDecimal.ROUND_HALF_UP).longValue();
                    JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                    // The callback's payRec supplies only the ID. The record actually updated is
                    // the one inside the freshly loaded order, so the changes land in the order
                    // saved below.
                    JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));

                    OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                    // Marks the record as fully paid: nothing is left to pay, and its state is set
                    // to "1".
                    OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);

                    newPayRec.put("tranSerialNo", tranSerialNo);
                    newPayRec.put("state", "1");
                    newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                    // A payment detail entry that mirrors the record, with the current time used
                    // for both creation and payment.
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
                    long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                    long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                    // The received amount is subtracted from what is due, floored at zero, and
                    // added to what is paid. For example, 5000 due and 6000 received gives 0 due
                    // and 6000 more paid.
                    totalOrderNeedPayPrice -= payMoneyAmount;
                    if (totalOrderNeedPayPrice < 0) {
                        totalOrderNeedPayPrice = 0;
                    }
                    totalOrderPayPrice += payMoneyAmount;
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                    // The order is saved before paySuccess runs, because paySuccess loads the
                    // order again by ID.
                    IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                    // The state change runs only when nothing remains due or
                    // PaymentUtil.checkCancelPay returns true. A partial payment is saved, but
                    // paySuccess is not called.
                    if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                        boolean isOk = this.paySuccess(request, orderId, userId);
                        if (!isOk) {
                            errorMsg = "修改订单状态失败，请与管理员查正!";
                            return errorMsg;
                        }
                    }
                } else {
                    errorMsg = "交易失败，请与管理员查证!";
                    return errorMsg;
                }
            } else {
                errorMsg = "订单不存在，请与管理员联系";
                return errorMsg;
            }

        } catch (Exception e) {
            errorMsg = "返回支付结果错误，请与管理员联系!" + e.getMessage();
            e.printStackTrace();
            return errorMsg;
        }
        return errorMsg;
    }

    /*返回时间格式*/
    private String formatDateTime(long date, String pattern) {
        // Formats a millisecond timestamp with the given pattern; any formatting exception is
        // swallowed and an empty string is returned.
        String s = "";
        try {
            s = FastDateFormat.getInstance(pattern).format(date);
        } catch (Exception e) {

        }

        return s;
    }


    /**
     * Moves the pay record under one newly generated key: it copies the record, deletes the old
     * key, stamps the buyer and the current time, saves the order and registers the new key
     * against the order ID. Returns the copy, which getPayHTML then uses in place of the original
     * record.
     */
    private JSONObject resetPayRecId(JSONObject jOrder, String oldPayRecId) throws Exception {

        List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);

        // The copy is parsed from the stored record's JSON text, so the edits below act on a new
        // object, which is then put back under the new key.
        JSONObject jOnePayRec = new JSONObject(jPayRecs.optString(oldPayRecId));

        //以新的支付记录ID替换原支付记录
        jPayRecs.remove(oldPayRecId);

        String userId = OrderUtil.getBuyerId(jOrder);
        String newPayRecId = newPayRecIdList.get(0);
        OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);
        jOnePayRec.put("lastModifyUserId", userId);
        // Stored as a string; getPayHTML reads it back with optLong as the order time.
        jOnePayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

        jPayRecs.put(newPayRecId, jOnePayRec);

        OrderUtil.setPayRecsInfo(jOrder, jPayRecs);

        IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, userId);
        // Registers the new pay record ID against the order's ID through OrderPayRecUtil.
        OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));

        return jOnePayRec;
    }

}
