/*
 * Card-channel payment interface. getPayHTML checks the payment's configured parameters and
 * returns them, with order and amount data, as a JSON string behind a "bd_success_" marker.
 * getFromBank reads a card result the caller placed on the request as cardReturnInfo. It marks the
 * order's pay record paid, adds a pay detail, moves the amount from the order's outstanding total
 * to its paid total and saves the order. When nothing remains to pay, or
 * PaymentUtil.checkCancelPay returns true, it then calls paySuccess. Configuration is copied into
 * instance fields, so an instance keeps the values from its last getPayHTML call.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.json.JSONObject;

public class BDMultiCardPay extends AbstractPayInterface {
    /**
     * merId, privateKey and paygateway must come from configuration. issuerId, terminal, channel
     * and isPartConsume keep these defaults when their key is absent.
     */
    private String issuerId = "HFBD";//发卡渠道编码
    private String merId = "";//商家代码
    private String terminal ="87600001";//终端号
    private String channel ="VPY";//渠道
    private String isPartConsume="N";//是否可以部分支付
    private String privateKey = "";
    private String paygateway = "";
    private String type = "json";//返回报文格式
    /**
     * mobliePhone, cardNos and autoPayRule are not assigned in the shown methods, so they go out
     * as the empty string.
     */
    private String mobliePhone = "";//手机号码
    private String billNo = "";//订单号(支付记录ID)
    private String cardNos = "";//卡号
    private String totalAmount = "";//总金额
    private String txndate = "";//交易日期
    private String txntime = "";//交易时间
    private String autoPayRule = "";//自动支付规则<autoPayRule><onloadPoint>false</onloadPoint><onloadPwd>false</onloadPwd><autoBank>false</autoBank><byBank>false</byBank></autoPayRule>

    /**
     * Returns either a plain error message or "bd_success_" followed by the JSON parameters; the
     * prefix is what tells the two apart.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception{
        String msg = "";
        try {
            String orderId = payRec.optString("orderId"); //获取订单ID
            String paymentId = payRec.optString("paymentId");
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            ConcurrentHashMapExt hm =IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // The required keys are checked in the order paygateway, merId, privateKey, and each
            // missing one has its own message. Fields assigned before an early return keep their
            // new values.
            if(hm.size()>0){
                if(hm.containsKey("paygateway")){
                    paygateway = (String) hm.get("paygateway");
                }else{
                    msg = "参数paygateway没有配置，请与管理员联系！";
                    return msg;
                }
                if(hm.containsKey("merId")){
                    merId = (String) hm.get("merId");
                }else{
                    msg = "参数merId没有配置，请与管理员联系！";
                    return msg;
                }
                if(hm.containsKey("privateKey")){
                    privateKey = (String) hm.get("privateKey");
                }else{
                    msg = "参数privateKey没有配置，请与管理员联系！";
                    return msg;
                }
                if(hm.containsKey("issuerId")){
                    issuerId = (String) hm.get("issuerId");
                }
                if(hm.containsKey("terminal")){
                    terminal = (String) hm.get("terminal");
                }
                if(hm.containsKey("channel")){
                    channel = (String) hm.get("channel");
                }
                if(hm.containsKey("isPartConsume")){
                    isPartConsume = (String) hm.get("isPartConsume");
                }
            }else{
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            // billNo is the pay record id, while the order id travels separately as orderId.
            billNo = payRec.optString("payRecId");
            // The transaction date and time come from the order's creation time, not the current
            // time. If the order is missing, jOrder is null and the resulting exception returns
            // the generic error.
            long orderCreateTime = jOrder.optLong("createTime");
            txndate = DateUtil.getStringDate(orderCreateTime,"yyyyMMdd");
            txntime = DateUtil.getStringDate(orderCreateTime,"HHmmss");

            // Only the unpaid part of the pay record, needPayMoneyAmount, is sent as totalAmount,
            // converted to a money string by PriceUtil.getMoneyValue.
            totalAmount =  PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));;
            JSONObject jParam = new JSONObject();
            jParam.put("paygateway",paygateway);
            jParam.put("privateKey",privateKey);
            jParam.put("issuerId",issuerId);
            jParam.put("merId",merId);
            jParam.put("terminal",terminal);
            jParam.put("channel",channel);
            jParam.put("isPartConsume",isPartConsume);
            jParam.put("type",type);
            jParam.put("mobliePhone",mobliePhone);
            jParam.put("billNo",billNo);
            jParam.put("cardNos",cardNos);
            jParam.put("totalAmount",totalAmount);
            jParam.put("txndate",txndate);
            jParam.put("txntime",txntime);
            jParam.put("autoPayRule",autoPayRule);
            jParam.put("orderId",orderId);
            return "bd_success_" +jParam.toString();

        }catch (Exception e){
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Returns an empty string on success and an error message otherwise. strMs and signMs are not
     * read.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs,
            String signMs) throws Exception {
        String errorMsg = "";
        try {
            // The card result must be a JSONObject stored under the cardReturnInfo attribute.
            // Without it nothing is updated and an error is returned.
            JSONObject jCardReturnInfo = (JSONObject) request.getAttribute("cardReturnInfo");
            if(jCardReturnInfo!=null){
                String orderId ,userId;
                orderId = payRec.getString("orderId");
                JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                userId = jBuyInfo.optString("userId");
                String tranSerialNo = jCardReturnInfo.optString("txnid");
                String amt = jCardReturnInfo.optString("points");
                // points is truncated by longValue, so "150.7" becomes 150. A blank or non-numeric
                // value throws NumberFormatException, which returns the notification error.
                BigDecimal b = new BigDecimal(amt);
                long LAmount= b.longValue();
                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                // Edits go to the record found by payRecId in the loaded order's pay-record info,
                // not to the payRec argument. An unknown id leaves newPayRec null, and the
                // exception handler answers.
                JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0l);
                newPayRec.put("tranSerialNo", tranSerialNo);
                newPayRec.put("state", "1");
                newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                JSONObject jPayDetails = new JSONObject(); //得到支付明细
                jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount,LAmount);
                jPayDetails.put("tranSerialNo", tranSerialNo);
                jPayDetails.put("state", "1");
                jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                String curTime = String.valueOf(System.currentTimeMillis());
                jPayDetails.put("createTime", curTime);
                // A yyyyMMdd date and an HHmmss time join into the 14-digit string getTime parses.
                // An unparseable value falls back to the current time.
                String payTime =  jCardReturnInfo.optString("txndate")+jCardReturnInfo.optString("txntime");
                jPayDetails.put("payTime", getTime(payTime));
                OrderUtil.setPayDetails(newPayRec,jPayDetails,userId);

                JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                // For example, need 500, paid 0 and amount 300 give need 200 and paid 300. An
                // overpayment clamps need at 0 but still adds the full amount to paid.
                totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
                if(totalOrderNeedPayPrice<0) totalOrderNeedPayPrice=0;
                totalOrderPayPrice = totalOrderPayPrice + LAmount;
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                // The order is saved before paySuccess runs, so the recorded payment stays even if
                // the status change fails.
                IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                //判断这个订单的支付款还是否有为0，如果有为0，并看看这些记录的支付接口都取消没有，然后决定是否修改订单支付状态
                if(totalOrderNeedPayPrice==0 || PaymentUtil.checkCancelPay(orderId)){
                    //修改订单支付状态
                    Boolean isOk = paySuccess(request,orderId,userId);
                    if(!isOk){
                        errorMsg = "修改订单状态失败，请与管理员联系！";
                        return errorMsg;
                    }
                }
            }else{
                errorMsg = "获取参数错误（cardReturnInfo），请与管理员联系！";
                return errorMsg;
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
            return errorMsg;
        }
        return errorMsg;
    }

    /**
     * Both refund and query return null for this channel.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }
    /**
     * 将yyyyMMddHHmmss格式的时间解析为毫秒数，解析失败时返回当前时间
     */
    private long getTime(String transDateTime) {
        try{
            // A new SimpleDateFormat is built on each call and uses the default time zone. It is
            // lenient, so out-of-range fields roll over instead of failing.
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = sf.parse(transDateTime);
            return d.getTime();
        }catch (ParseException e){
            e.printStackTrace();
            return System.currentTimeMillis();
        }
    }
}
