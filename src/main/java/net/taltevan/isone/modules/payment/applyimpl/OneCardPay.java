/*
 * Implements a card payment channel. getPayHTML builds a self-posting HTML form whose fields are
 * signed with an MD5 over the sorted parameters plus the merchant key, then schedules a rollback
 * task. getFromBank checks the gateway callback with the same signing, sums the paid amounts from
 * the rsp detail string, and writes them into the order's pay record, pay details and price
 * totals. Both directions read the merchant parameters from merchantPaymentService by paymentId,
 * so the signing key must match on both sides. resetPayRecId moves a pay record to a freshly
 * generated id.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.process.OneCardPayRollbackTask;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Payment interface for the card gateway; real-pay records are handed to OneCardRealPay instead of
 * being handled here.
 */
public class OneCardPay extends AbstractPayInterface {
    /**
     * Per-call working values shared by getPayHTML and getFromBank; each call overwrites the ones
     * it uses, so they carry no meaning between calls.
     */
    String paygateway="";
    String return_url = "";
    String out_trade_no = "";
    /**
     * Default gateway timeout sent in the form and signed; it is only replaced when the merchant
     * configures a non-blank value, and getPayHTML does not reset it per call.
     */
    String timeout = "6";
    String total_fee = "";
    String key = "";

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Real pay records take a separate flow, and none of the parameter checks below run for
        // them.
        if (RealPayRecordUtil.isRealPayRec(payRec)){
            OneCardRealPay pay = new OneCardRealPay();
            return pay.getPayHTML(payRec);
        }
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty parameter map means the payment method was never configured, and the user
            // gets a message string instead of HTML.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if (!hm.containsKey("paygateway")) {
                msg = "一卡通支付网关paygateway没有配置，请与管理员联系！";
                return msg;
            }
            paygateway = (String) hm.get("paygateway");
            // Cleared before the check, so a missing key leaves it blank rather than holding a
            // value from an earlier call.
            key = "";
            if (!hm.containsKey("key")) {
                msg = "一卡通支付商户密匙参数key没有配置，请与管理员联系！";
                return msg;
            }
            key = (String) hm.get("key");
            return_url = "";
            if (hm.containsKey("return_url")) {
                return_url = (String) hm.get("return_url");
            }

            // The configured URL is passed through PaymentUtil.getHttpUrl with the "/payment"
            // path; a blank result is rejected because the gateway needs somewhere to post the
            // callback.
            return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
            if (StringUtils.isBlank(return_url)) {
                msg = "参数return_url配置不正确，请与管理员联系！";
                return msg;
            }
            //是否有 timeout设置
            if (hm.containsKey("timeout")) {
                // A blank configured timeout keeps the current value instead of sending an empty
                // field.
                String to = (String) hm.get("timeout");
                if (StringUtils.isNotBlank(to)) {
                    timeout = to;
                }
            }

            out_trade_no = payRec.optString("payRecId");
            // The amount is the pay record's outstanding long amount, formatted by
            // PriceUtil.getMoneyValue, and is both signed and posted.
            total_fee = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));//总金额

            Map params = new ConcurrentHashMapExt();
            params.put("billNo",out_trade_no);
            params.put("amount",total_fee);
            params.put("timeout", timeout);
            params.put("url", return_url);
            // For example, billNo=123, amount=10.00, timeout=6 and url=U sign as
            // md5Hex("amount=10.00billNo=123timeout=6url=U" + key).
            String mac = DigestUtils.md5Hex(getContent(params,key));
            // The hidden fields carry exactly the signed names plus mac, so the gateway can
            // rebuild the same string; target '_top' posts out of any frame.
            html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='"+paygateway+"'>");
            html.append("<input name='billNo' type='hidden' value='"+out_trade_no+"'>");
            html.append("<input name='amount' type='hidden' value='"+total_fee+"'>");
            html.append("<input name='mac' type='hidden' value='"+mac+"'>");
            html.append("<input name='timeout' type='hidden' value='"+timeout+"'>");
            html.append("<input name='url' type='hidden' value='"+return_url+"'>");
            html.append("<input type='submit' value='' style='cursor:pointer;'>");
            html.append("</form>");

            try {
                OneCardPayRollbackTask task = new OneCardPayRollbackTask();
                task.setOrderId(payRec.optString("orderId"));
                task.setPayRecId(payRec.optString("payRecId"));
                // The rollback task runs 1000 * 3600 ms, one hour, after the form is built; if
                // scheduling fails, the error is printed and the form is still returned.
                IsoneJobsEngine.taskRunner.submit(task, System.currentTimeMillis() + 1000 * 3600);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any failure while reading parameters or building the form turns into one generic
            // configuration message.
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }


    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            // getString throws if orderId is absent, which the outer catch turns into ERROR15.
            String orderId = jPayRec.getString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if (order != null) {
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jPayRec.getString("paymentId"));
                if (hm.size() > 0) {
                    key = "";
                    if (hm.containsKey("key")) {
                        key = (String) hm.get("key");

                        out_trade_no = request.getParameter("billNo");
                        total_fee = request.getParameter("amount");
                        String tranDate = request.getParameter("tranDate");
                        request.getParameter("num");
                        String returnCode = request.getParameter("returnCode");
                        String rsp = request.getParameter("rsp");

                        // A blank rsp means no payment detail came back, so nothing is verified or
                        // recorded (ERROR7).
                        if (!StringUtils.isBlank(rsp)) {
                            Map params = new ConcurrentHashMapExt();
                            Map requestParams = request.getParameterMap();
                            // Every request parameter, mac included, is copied in; a multi-valued
                            // parameter ["a","b"] becomes "a,b".
                            for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
                                String name = (String) iter.next();
                                String[] values = (String[]) requestParams.get(name);
                                String valueStr = "";
                                for (int i = 0; i < values.length; i++) {
                                    valueStr = (i == values.length - 1) ? valueStr + values[i]
                                            : valueStr + values[i] + ",";
                                }
                                params.put(name, valueStr);
                            }
                            // getContent skips mac, so the signature covers every other callback
                            // field in sorted order plus the merchant key.
                            String mySign = DigestUtils.md5Hex(getContent(params,key));
                            String mac = request.getParameter("mac");
                            // The signature is checked before returnCode is read, so an unsigned
                            // failure notice is reported as a signature error, not as a failed
                            // payment.
                            if (mac != null && MessageDigest.isEqual(mySign.getBytes("UTF-8"), mac.getBytes("UTF-8"))){
                                params = null;
                                // Only "00" counts as success; any other code returns ERROR14 with
                                // the code appended, and the order is left unchanged.
                                if (!"00".equals(returnCode)){  //支付失败
                                    errorMsg="ERROR14，订单支付失败失败状态是"+returnCode ;
                                    return errorMsg;
                                }
                                JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                                String userId=jBuyInfo.optString("userId");

                                // Readable label prepended to rsp only in the pay details'
                                // tranSerialNo; the pay record itself stores the raw rsp.
                                String tId = "行号|卡号,支付金额(元),交易流水号,支付时间｜ =";
                                String tranSerialNo = tId + rsp;
                                long payMoneyAmount = 0;
                                // rsp holds one "|"-separated segment per payment whose second
                                // comma field is the amount in yuan, e.g. "A,12.50,x|B,7.50,y"
                                // sums multiply100("12.50") and multiply100("7.50").
                                String[] rsps =  rsp.split("\\|");
                                for (int i=0;i<rsps.length;i++){
                                    if (rsps[i]!=null){
                                        String[] details =  rsps[i].split("\\,");
                                        // A segment with fewer than two comma fields throws here,
                                        // which ends in ERROR15 with nothing updated.
                                        String paidAmount = details[1];
                                        payMoneyAmount += PriceUtil.multiply100(paidAmount);
                                    }
                                }

                                System.out.println("***********************payMoneyAmount=" + payMoneyAmount);


                                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                                // The pay record is looked up by the stored payRecId, not by the
                                // billNo from the callback; a missing record yields null and fails
                                // into ERROR15.
                                JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));

                                // The record is marked fully paid, with its outstanding amount set
                                // to zero, whatever the sum turns out to be.
                                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                                newPayRec.put("tranSerialNo", rsp);
                                newPayRec.put("tranDate", tranDate);
                                newPayRec.put("state", "1");
                                newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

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

                                // The details entry is attached to the pay record under the
                                // buyer's user id, with creation and pay times set to the same
                                // moment.
                                OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                                JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                                long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                                // The outstanding total is clamped at zero while the paid total
                                // takes the full sum; e.g. 5000 due with 6000 paid gives 0 due and
                                // +6000 paid.
                                totalOrderNeedPayPrice -= payMoneyAmount;
                                if (totalOrderNeedPayPrice < 0) {
                                    totalOrderNeedPayPrice = 0;
                                }
                                totalOrderPayPrice += payMoneyAmount;
                                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);


                                // The order is saved with the new totals before paySuccess runs,
                                // so the stored order already reflects this payment.
                                IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                                // The order is finished when nothing remains due, or when
                                // PaymentUtil.checkCancelPay reports true for it; an empty
                                // errorMsg signals success.
                                if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                                    boolean isOk = paySuccess(request, orderId, userId);
                                    if (isOk){
                                        return errorMsg;
                                    } else {
                                        errorMsg = "修改订单状态失败，请与管理员查正!";
                                        return errorMsg;
                                    }
                                } else {
                                    // The "PAY_SOME_" prefix reports a partial payment; the order
                                    // has been updated but paySuccess is not called.
                                    errorMsg = "PAY_SOME_部分支付成功";
                                    return errorMsg;
                                }
                            } else {
                                errorMsg="ERROR11，一卡通签名验证失败，请与管理员联系！";
                                return errorMsg;
                            }
                        } else {
                            errorMsg="ERROR7，一卡通支付明细返回为空，请与管理员联系！";
                            return errorMsg;
                        }
                    } else {
                        errorMsg="ERROR5，一卡通支付商户密匙参数key没有配置，请与管理员联系！";
                        return errorMsg;
                    }
                } else {
                    errorMsg = "ERROR2，支付接口参数没有配置，请与管理员联系";
                    return errorMsg;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg="ERROR15，一卡通支付通知处理失败，请与管理员联系";
            return errorMsg;
        }
        // Reached only when getOrder returns null.
        errorMsg = "ERROR1，订单不存在，请与管理员联系";
        return errorMsg;
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        // Refunds are not supported through this channel; callers get null.
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Queries are likewise not supported and return null.
        return null;
    }

    /**
     * Hex-encodes the MD5 of text using the platform default charset: a signed byte -5 becomes
     * 251, giving "fb", and 10 is zero-padded to "0a"; the result is uppercased, unlike the
     * lowercase md5Hex used for signing.
     */
    public static String md5(String text) throws Exception {
        String re_md5 = new String();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes());
        byte b[] = md.digest();
        int i;
        StringBuffer buf = new StringBuffer("");
        for (int offset = 0; offset < b.length; offset++) {
            i = b[offset];
            if (i < 0) {
                i += 256;
            }
            if (i < 16) {
                buf.append("0");
            }
            buf.append(Integer.toHexString(i));
        }
        re_md5 = buf.toString();
        return re_md5.toUpperCase();
    }

    public static JSONObject resetPayRecId(JSONObject jOrder, String oldPayRecId) throws Exception {
        // Asks for a single new key generated against this order.
        List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        // Re-parsing the record's JSON text gives an independent copy; if oldPayRecId is absent,
        // optString returns "" and the JSONObject constructor throws.
        JSONObject jOnePayRec = new JSONObject(jPayRecs.optString(oldPayRecId));
        // The old entry is removed before the copy is stored under the new id, so the order keeps
        // exactly one entry for this record.
        jPayRecs.remove(oldPayRecId);
        String userId = OrderUtil.getBuyerId(jOrder);
        String newPayRecId = newPayRecIdList.get(0);

        OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);
        jOnePayRec.put("lastModifyUserId", userId);
        jOnePayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jPayRecs.put(newPayRecId, jOnePayRec);

        OrderUtil.setPayRecsInfo(jOrder, jPayRecs);

        // The order is persisted first, then the new pay record id is mapped to the order id so
        // later lookups by the new id resolve to this order.
        IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, userId);
        OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));

        return jOnePayRec;
    }

    /**
     * 把请求参数从MAP样式转化为默认签名样式
     * @param params  请求参数
     * @param privateKey  签名密钥
     */
    private static String getContent(Map params, String privateKey) {
        // Keys are sorted in natural String order, so the signature does not depend on the map's
        // iteration order.
        List keys = new ArrayList(params.keySet());
        Collections.sort(keys);
        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            if (StringUtils.equals("mac",key)) {continue;}
            String value = (String) params.get(key);
            // Pairs are joined with no separator between them, e.g. "amount=1.00billNo=7".
            prestr = prestr + key + "=" + value;
        }
        // The merchant key is appended last, directly after the final value.
        return prestr + privateKey;
    }

}
