/*
 * Builds the browser form that sends a pay record to a remote payment gateway, and settles the
 * order when the gateway's result comes back. getPayHTML reads the merchant parameters for the
 * record's paymentId and signs a query string with MD5 and the merchant key. It then
 * Base64-encodes and DES-encrypts that string into a single hidden field of a GET form. parseData
 * undoes that layering for an incoming strParm and produces a JSONObject keyed by the names
 * getFromBank reads. getFromBank takes such an object from the request attribute "jReturnData",
 * checks the status and signature, and updates the pay record, its payment detail and the order
 * totals. The fields gateWay, spId and key are overwritten from the parameters on each call, and
 * failures come back as message strings rather than exceptions.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Base64Coder;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bestpayutil.CryptTool;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserHelper;
import net.taltevan.thirdinterface.jfshare.service.MD5;
import net.taltevan.thirdinterface.taifu.utils.DESEncrypt;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 翼支付
 */
public class BestWebPay extends AbstractPayInterface {


    /**
     * Form action URL, loaded from the "gateWay" merchant parameter in getPayHTML.
     */
    private String gateWay = "";
    private String spId = "";
    /**
     * Secret appended to the text before MD5 hashing; getPayHTML and getFromBank both reload it
     * from the merchant parameters before use.
     */
    private String key = "";


    /**
     * 获取申请支付公司的html
     * @param payRec
     * @return
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {
            String paymentId = payRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
                    .getParameterByPaymentId(paymentId);
            // Both markup and error messages are returned through the same String, so the caller
            // cannot tell them apart by type.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }

            if (!hm.containsKey("gateWay")) {
                msg = "参数gateWay没有配置，请与管理员联系";
                return msg;
            }
            gateWay = (String) hm.get("gateWay");

            if (!hm.containsKey("spId")) {
                msg = "参数spId没有配置，请与管理员联系";
                return msg;
            }
            spId = (String) hm.get("spId");

            if (!hm.containsKey("key")) {
                msg = "参数key没有配置，请与管理员联系";
                return msg;
            }
            key = (String) hm.get("key");

            // The pay record id is sent as the gateway order number, and getFromBank later
            // requires InterntOrderID to equal it.
            String orderNo = payRec.optString("payRecId");
            String payMoney = payRec.optString("needPayMoneyAmount");
            String place_time = DateUtil.getLongDate(System.currentTimeMillis());
            String custID = "";
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            // When the buyer info is null, custID stays empty and the blank check below returns a
            // message instead of a form.
            if (jBuyerInfo != null) {
                String userId = jBuyerInfo.optString("userId");
                JSONObject jUser = MemberFunction.getUser(userId);
                custID = jUser.optString("custid");
            }
            if (StringUtils.isBlank(custID)) {
                msg = "参数custID异常，请与管理员联系";
                return msg;
            }
            JSONObject jPayInfo = OrderUtil.getPriceInfo(jOrder);
            // The order's integralBuyPrice is converted by PriceUtil.getMoneyValue and sent as
            // point, while price is always sent as 0.
            long integralPrice = OrderPriceUtil.getPriceLongValue(jPayInfo, OrderPriceKey.integralBuyPrice);
            String point = PriceUtil.getMoneyValue(integralPrice, false);
            String goodsName = OrderUtil.getOrderAliasCode(jOrder);

            // Values are concatenated as they are, so the signed text is exactly the text placed
            // in front of the sign field.
            String params = "spid=" + spId + "&orderNo=" + orderNo + "&point=" + point + "&place_time=" + place_time +
                    "&custID=" + custID + "&price=0" + "&goodsName=" + goodsName;
            //参数签名
            String signData = params + key;
            // The key is appended directly with no separator, e.g. params "spid=A&...&goodsName=G"
            // with key K hashes "spid=A&...&goodsName=GK".
            String sign = CryptTool.md5Digest(signData);
            //加解密密钥
            String desKey = UserHelper.getDESKey();
            //加密参数
            String encryptData = params + "&sign=" + sign + "&paymoneymoney=" + payMoney;
            System.out.println("=======================encryptData:" + encryptData);
            // Base64 is applied before DES; parseData reverses this by URL-decoding, then
            // DES-decrypting, then Base64-decoding.
            encryptData = Base64Coder.encode(encryptData, "utf-8");
            String strParm = DESEncrypt.encrypt(encryptData, desKey);
            System.out.println("+++++++++++++++++++++++strParm:" + strParm);
            // Submitting this GET form sends strParm as the only query parameter to gateWay.
            html.append("<form name='payOrderForm' id=\"payOrderForm\" method='get' action='" + gateWay + "'>");
            html.append("<input type = \"hidden\" name = \"strParm\" value = \"" + strParm + "\"/>");
            html.append("<input type='submit' value='提交'>");
            html.append("</form>");

        } catch (Exception e) {
            e.printStackTrace();

            // Any exception while building the form, including a failed cast or lookup, becomes a
            // message string.
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            return msg;
        }
        return html.toString();
    }

    /**
     * 接收返回数据处理业务
     * @param request
     * @param payRec
     * @param strMs
     * @param signMs
     * @return
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            // The caller must store the parsed return data under this attribute first; if it is
            // absent, control falls through to the message at the end.
            JSONObject jReturnData = (JSONObject) request.getAttribute("jReturnData");
            if (jReturnData != null) {
                String paymentId = payRec.optString("paymentId");
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
                        .getParameterByPaymentId(paymentId);
                if (hm.size() > 0) {

                    if (hm.containsKey("key")) {
                        key = (String) hm.get("key");


                        String strPayStatus = jReturnData.optString("strPayStatus");
                        // Only status "05" continues; any other value, including an empty one,
                        // returns a failure message that quotes the status.
                        if (!StringUtils.equals("05", strPayStatus)) {
                            errorMsg = "支付失败，状态为:" + strPayStatus;
                            return errorMsg;
                        }
                        String sign = jReturnData.optString("sign");
                        //参数签名
                        String param = jReturnData.optString("strParnter") + "&" + jReturnData.optString("InterntOrderID") + "&" + jReturnData.optString("strPayStatus")
                                + "&订单支付成功&" + jReturnData.optString("Result");
                        String signData = param + key;
                        System.out.println("signData=" + param);
                        MD5 md5 = new MD5();
                        // The hash is built with the MD5 helper here rather than CryptTool, and it
                        // must equal the received sign before the order is touched.
                        String mySign = md5.getMD5ofChsStr(signData, "utf-8");
                        if (StringUtils.equals(sign, mySign)
                                && StringUtils.equals(jReturnData.optString("InterntOrderID"), payRec.optString("payRecId"))) {
                            String orderId = payRec.optString("orderId");
                            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                            String userId = jBuyInfo.optString("userId");
                            String tranSerialNo = jReturnData.optString("Result");
                            // The amount credited is the pay record's own needPayMoneyAmount, not
                            // a value from the gateway data.
                            long LAmount = payRec.optLong("needPayMoneyAmount");
                            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                            JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                            // Marks the record fully paid: payMoneyAmount becomes the amount,
                            // needPayMoneyAmount becomes 0, and state becomes "1".
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                            newPayRec.put("tranSerialNo", tranSerialNo);
                            newPayRec.put("state", "1");
                            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                            //添加支付明细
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
                            // Clamped at zero, e.g. need 5000 and amount 8000 gives need 0, while
                            // the paid total still rises by 8000.
                            totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
                            if (totalOrderNeedPayPrice < 0) {
                                totalOrderNeedPayPrice = 0L;
                            }
                            totalOrderPayPrice = totalOrderPayPrice + LAmount;
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                            // The order is saved before paySuccess runs, so the totals persist
                            // even if the status change below fails.
                            IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                            // paySuccess runs when nothing remains to pay or
                            // PaymentUtil.checkCancelPay is true; a partial payment returns an
                            // empty string with the order still owing.
                            if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                                Boolean isOk = paySuccess(request, orderId, userId);
                                if (isOk) {
                                    return errorMsg;
                                } else {
                                    errorMsg = "修改订单状态失败，请与管理员联系！";
                                    return errorMsg;
                                }
                            } else {
                                return errorMsg;
                            }
                        } else {
                            errorMsg = "支付验证不通过，请重试";
                            return errorMsg;
                        }
                    } else {
                        errorMsg = "参数key没有配置，请与管理员联系！";
                        return errorMsg;
                    }
                } else {
                    errorMsg = "支付接口参数没有配置，请与管理员联系";
                    return errorMsg;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
            return errorMsg;
        }
         // Reached only when the jReturnData attribute is null.
         errorMsg = "获取返回参数失败，请与管理员联系";
        return errorMsg;
    }

    /**
     * 订单退款
     * @param jPayRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        // Returns null without contacting the gateway.
        return null;
    }

    /**
     * 查询订单信息
     * @param jPayRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Returns null without contacting the gateway.
        return null;
    }

    /**
     * 解密获取参数字符串
     * @param strParm
     * @return
     * @throws Exception
     */
    public static JSONObject parseData(String strParm) throws Exception {
        strParm = URLDecoder.decode(strParm, "utf-8");
        strParm = DESEncrypt.decrypt(strParm, UserHelper.getDESKey());
        strParm = Base64Coder.decode(strParm, "utf-8");
        // The text is split on '&', and each piece is split on '='.
        String[] strParams = strParm.split("\\&");
        JSONObject jRecord = new JSONObject();
        for (int i = 0, length = strParams.length; i < length; i++) {
            String params = strParams[i];
            String[] keyVal = params.split("\\=");
            // A piece with a value is stored under its own name; for "a=b=c" only b is kept, and
            // for "a=" split drops the empty value so the piece is treated positionally.
            if (keyVal.length > 1) {
                jRecord.put(keyVal[0], keyVal[1]);
            } else {
                // Pieces without '=' are named by position, e.g. "P&R1&05&OK&T9" gives strParnter
                // P, InterntOrderID R1, strPayStatus 05, StatusName OK and Result T9; positions
                // after 4 are dropped.
                if (i == 0) {
                    jRecord.put("strParnter", keyVal[0]);
                } else if (i == 1) {
                    jRecord.put("InterntOrderID", keyVal[0]);
                } else if (i == 2) {
                    jRecord.put("strPayStatus", keyVal[0]);
                } else if (i == 3) {
                    jRecord.put("StatusName", keyVal[0]);
                } else if (i == 4) {
                    jRecord.put("Result", keyVal[0]);
                }
            }
        }
        return jRecord;
    }
}
