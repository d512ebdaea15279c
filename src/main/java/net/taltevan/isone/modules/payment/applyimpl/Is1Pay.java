/*
 * Starts a payment for an order through an external gateway and handles the gateway's encrypted
 * callback. getPayHTML reads the merchant's gateway Config and the return_url and notify_url
 * parameters of the payment method. It then Triple-DES-encrypts a JSON request packet under a
 * random IV and returns either a gateway URL (phone callers) or an HTML form rendered from a
 * Velocity template. getFromBank checks the callback's appId, decrypts the response packet and
 * maps the gateway order id back to the order. On success it records the paid amount on the pay
 * record and the order totals, saves the order, and may mark the order paid. Both methods share
 * only the order service, the config service and the merchant payment parameter map, both looked
 * up per call.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.is1pay.api.bean.PayItem;
import net.taltevan.is1pay.api.bean.PayRequestPacket;
import net.taltevan.is1pay.api.bean.PayResponsePacket;
import net.taltevan.is1pay.api.bean.ResultStatus;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.SecureRandomUtils;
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
import net.taltevan.isone.templates.TemplateEngine;
import net.taltevan.isonepayclient.bean.Config;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.json.JSONObject;

/**
 * 支付接口
 */
public class Is1Pay extends AbstractPayInterface {

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Used only when the pay record has an isPhone key: phone callers get JSON with state and
        // msg or url, while web callers get plain text or HTML.
        JSONObject msgObj = new JSONObject();
        JSONObject order = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
        String merchantId = order.optString("merchantId");
        Config config = IsoneModulesEngine.isonepayConfigService.getConfig(merchantId);
        // The pay record id, not the order id, is sent as the gateway order id; getFromBank maps
        // it back to the order through getOrderIdByOrderPayRecId.
        String  out_trade_no = payRec.optString("payRecId");
        StringBuffer subjectBuffer = new StringBuffer();
        subjectBuffer.append(order.optString("aliasCode"));
        String subject = subjectBuffer.toString();
        // needPayMoneyAmount is a long converted by PriceUtil into a decimal money string; the
        // same string becomes the BigDecimal total and unit price below.
        String total_fee = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));

        boolean isCallBackUrl = hm.containsKey("return_url");

        boolean isNotifyUrl = hm.containsKey("notify_url");
        // Both keys must exist in the payment parameters; if either is missing, the final else
        // returns plain text, even for phone callers.
        if (isCallBackUrl && isNotifyUrl) {
            String return_url = (String) hm.get("return_url");
            String notify_url = (String)hm.get("notify_url");
            // 获取完整的return_url
            return_url = PaymentUtil.getHttpUrl(return_url,"/payment");
            // getHttpUrl expands the configured value against "/payment"; a blank result is
            // treated as a configuration error before anything is encrypted.
            if(StringUtils.isBlank(return_url)){
                if(payRec.opt("isPhone") !=null){
                    msgObj.put("msg", "参数return_url配置不正确，请与管理员联系！");
                    msgObj.put("state", "error");
                    return msgObj.toString();
                }else{
                    return "参数return_url配置不正确，请与管理员联系！";
                }
            }
            // 获取完整的notify_url
            notify_url = PaymentUtil.getHttpUrl(notify_url,"/payment");
            if(StringUtils.isBlank(notify_url)){
                if(payRec.opt("isPhone") !=null) {
                    msgObj.put("msg", "参数notify_url配置不正确，请与管理员联系！");
                    msgObj.put("state", "error");
                    return msgObj.toString();
                }else{
                    return "参数notify_url配置不正确，请与管理员联系！";
                }
            }
            // 构造支付请求数据包
            PayRequestPacket payReq = new PayRequestPacket();
            payReq.setOrderId(out_trade_no); // 设置业务订单号
            payReq.setCtx(subject); // 设置支付内容详情
            payReq.setTotalPrice(new BigDecimal(total_fee)); // 设置订单总价格
            payReq.setTimeStamp(System.currentTimeMillis()); // 设置业务时间戳
            payReq.setMerchantAccountNo(config.getMerchantAccountNo()); // 设置商家账号
            payReq.setMerchantCode(config.getIs1MerchantId()); // 设置商家标识
            payReq.setCallBackUrl(return_url); // 设置返回地址
            payReq.setNotifyUrl(notify_url); // 设置通知地址
            // 设置购买项
            ArrayList<PayItem> items = new ArrayList<PayItem>();
            PayItem item = new PayItem();
            // The whole order is sent as one item with quantity 1, so unit price equals total
            // price, for example 1 × 25.00 = 25.00.
            item.setAmount(new BigDecimal(1));
            item.setTotalPrice(new BigDecimal(total_fee)); // 设置订单总价格
            item.setUnitPrice(new BigDecimal(total_fee)); // 设置单价
            item.setName("网上购物");
            items.add(item);
            payReq.setItems(items);
            // 加密数据
            byte[] iv = SecureRandomUtils.getRanBytes(8);
            // The app key is stored as hex and decoded into raw key bytes; the request bean is
            // serialized to JSON by CommonTools before encryption.
            byte cipher[] = EncryptUtils.encryptDes3(Hex.decodeHex(config
                            .getAppKey().toCharArray()), CommonTools
                            .beanToJson(payReq), iv);
            // 判断是否是APP手机支付，如果是直接返回url地址
            if (payRec.opt("isPhone") != null) {
                StringBuilder url = new StringBuilder();
                url.append(config.getPayUrl()); // 定义的支付接口地址
                url.append("?iv=" + Hex.encodeHexString(iv));
                url.append("&code=" + Hex.encodeHexString(cipher));
                url.append("&merchantId="+ config.getIs1MerchantId());
                url.append("&appId=" + config.getAppId());
                url.append("&isPhone=true");
                msgObj.put("url", url.toString());
                msgObj.put("state", "success");
                return msgObj.toString();
            } else {
                // 获取VelocityEngine引擎
                VelocityEngine engine = TemplateEngine.velocityEngine.getEngine();
                // 定义velocity需要的变量
                VelocityContext context = new VelocityContext();
                context.put("iv", Hex.encodeHexString(iv));
                context.put("cipher", Hex.encodeHexString(cipher));
                context.put("merchantId", config.getIs1MerchantId());
                context.put("appId", config.getAppId());
                context.put("payUrl", config.getPayUrl());
                Template template = engine.getTemplate("/is1PayForm.vm");
                StringWriter sw = new StringWriter();
                template.merge(context, sw);
                return sw.toString();
            }
        } else {
            return "支付完成返回URL参数return_url或者notify_url没有配置，请与管理员联系！";
        }
    }

    /**
     * Returns a serialized ResultStatus in every path; any exception thrown inside the try,
     * including one from a missing order or pay record, becomes error code 7.
     */
    @Override
    public String getFromBank(HttpServletRequest request,JSONObject payRec,
                            String strMs, String signMs) throws Exception {
        ResultStatus status = new ResultStatus();
        try {
            String code = request.getParameter("code");
            String appId  = request.getParameter("appId");
            String iv  = request.getParameter("iv");
            JSONObject payOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
            Config jOpenApp = IsoneModulesEngine.isonepayConfigService.getConfig(payOrder.optString("merchantId"));
            // The appId from the request must equal the merchant's configured appId before any
            // decryption is attempted; on a mismatch it returns code 7.
            if (!StringUtils.equals(appId, jOpenApp.getAppId())) {
                status.setSuccess(false);
                status.setErrorCode(7);
                status.setMsg("appId错误");
                return new String(CommonTools.beanToJson(status), "utf-8");
            }
            String appKey = jOpenApp.getAppKey();
            // The code parameter is hex-decoded, and the decrypted bytes are turned into a
            // PayResponsePacket by Util.bytesToBean.
            byte[] decodeBytes = EncryptUtils.decryptDes3(appKey.getBytes(),
                            Hex.decodeHex(code.toCharArray()), iv.getBytes());
            PayResponsePacket payResponse = (PayResponsePacket) Util.bytesToBean(decodeBytes,PayResponsePacket.class);
            String is1OrderId = payResponse.getOrderId();
            // The response's order id is the pay record id that getPayHTML sent; it is resolved to
            // the owning order id here.
            String orderId = IsoneOrderEngine.orderService
                    .getOrderIdByOrderPayRecId(is1OrderId);
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if(order ==null){
                status.setSuccess(false);
                status.setErrorCode(7);
                status.setMsg("订单不存在");
                return new String(CommonTools.beanToJson(status), "utf-8");
            }
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
            // An empty parameter map fails outright, while a non-empty map needs at least one of
            // notify_url or return_url to be non-blank.
            if(hm.size()>0){
                String notify_url = "";
                if(hm.containsKey("notify_url")){
                    notify_url = (String)hm.get("notify_url");
                }
                String return_url = "";
                if(hm.containsKey("return_url")){
                    return_url = (String)hm.get("return_url");
                }
                if(StringUtils.isBlank(notify_url) && StringUtils.isBlank(return_url)){
                    status.setSuccess(false);
                    status.setErrorCode(7);
                    status.setMsg("支付完成返回URL参数return_url或notify_url没有配置，请与管理员联系！");
                    return new String(CommonTools.beanToJson(status), "utf-8");
                }
            }else{
                status.setSuccess(false);
                status.setErrorCode(7);
                status.setMsg("支付接口参数没有配置，请与管理员联系");
                return new String(CommonTools.beanToJson(status), "utf-8");
            }
            // 支付状态：0支付成功;2订单已取消;3支付超时;4支付账号金额不足;5支付账号错误;6商家账号错误;7未知错误
            long state = Long.valueOf(payResponse.getState());
            if (state == 0) { // 支付成功回调
                BigDecimal expectedPrice = new BigDecimal(PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount")));
                // BigDecimal.compareTo ignores scale, so 12.3 and 12.30 match; a null or different
                // reported price rejects the callback without touching the order.
                if (payResponse.getOrderPrice() == null || payResponse.getOrderPrice().compareTo(expectedPrice) != 0) {
                    status.setSuccess(false);
                    status.setErrorCode(7);
                    status.setMsg("支付金额与订单不符，请与管理员联系");
                    return new String(CommonTools.beanToJson(status), "utf-8");
                }
                //获取买家信息
                JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                String userId = jBuyInfo.optString("userId");
                // Converts yuan to the long cent-style amounts used by the order; for example
                // 12.34 × 100 gives 1234, and any fraction below one cent is dropped by longValue.
                long payMoneyAmount = payResponse.getOrderPrice().multiply(new BigDecimal(100)).longValue();
                //更新支付详情
                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                // A pay record already in state 1 means this notification was already applied;
                // success is returned without adding the amount again, so repeated callbacks do
                // not double-count.
                if ("1".equals(newPayRec.optString("state"))) {
                    status.setSuccess(true);
                    status.setErrorCode(0);
                    status.setMsg("支付成功");
                    return new String(CommonTools.beanToJson(status), "utf-8");
                }
                // The pay record is marked fully paid: its payMoneyAmount becomes the reported
                // amount, needPayMoneyAmount becomes 0, and the gateway id is stored as the
                // transaction serial number.
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                newPayRec.put("tranSerialNo", is1OrderId);
                newPayRec.put("state", "1");
                newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                JSONObject jPayDetails = new JSONObject();
                String curTime = String.valueOf(System.currentTimeMillis());
                OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                jPayDetails.put("state", "1");
                jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                jPayDetails.put("createTime", curTime);
                jPayDetails.put("payTime", curTime);
                jPayDetails.put("tranSerialNo", is1OrderId);
                // Attaches a detail entry with the same amount, payment identifiers and timestamp
                // to the pay record for the buyer's userId.
                OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                //重新设置价格
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                // Order totals move by the paid amount, with the remainder floored at zero; for
                // example, needing 5000 and paying 3000 leaves 2000, while needing 3000 and paying
                // 5000 leaves 0.
                totalOrderNeedPayPrice -= payMoneyAmount;
                if(totalOrderNeedPayPrice<0){
                    totalOrderNeedPayPrice =0;
                }
                totalOrderPayPrice +=payMoneyAmount;
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                //更新订单
                IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                // The order status changes only when nothing remains to pay or checkCancelPay
                // holds; with 2000 still due and checkCancelPay false, the method falls through to
                // the final return.
                if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                    //修改订单状态
                    boolean isOk = paySuccess(request,orderId,userId);
                    if(!isOk){
                        status.setSuccess(false);
                        status.setErrorCode(7);
                        status.setMsg("修改订单状态失败，请与管理员查正!");
                        return new String(CommonTools.beanToJson(status), "utf-8");
                    }
                    status.setSuccess(true);
                    status.setErrorCode(0);
                    status.setMsg("支付成功");
                    return new String(CommonTools.beanToJson(status), "utf-8");
                }
            } else if (state == 2) {
                status.setSuccess(false);
                status.setErrorCode(2);
                status.setMsg("订单已取消!");
                return new String(CommonTools.beanToJson(status), "utf-8");
            } else if (state == 6) {
                status.setSuccess(false);
                status.setErrorCode(6);
                status.setMsg("商家账号错误!");
                return new String(CommonTools.beanToJson(status), "utf-8");
            } else if (state == 4) {
                status.setSuccess(false);
                status.setErrorCode(4);
                status.setMsg("支付账号金额不足!");
                return new String(CommonTools.beanToJson(status), "utf-8");
            } else if (state == 5) {
                status.setSuccess(false);
                status.setErrorCode(5);
                status.setMsg("支付账号错误!");
                return new String(CommonTools.beanToJson(status), "utf-8");
            } else if (state == 3) {
                status.setSuccess(false);
                status.setErrorCode(3);
                status.setMsg("支付超时!");
                return new String(CommonTools.beanToJson(status), "utf-8");
            } else if (state == 7) {
                status.setSuccess(false);
                status.setErrorCode(7);
                status.setMsg("未知错误!");
                return new String(CommonTools.beanToJson(status), "utf-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
            status.setSuccess(false);
            status.setErrorCode(7);
            status.setMsg("支付通知处理失败，请与管理员联系");
            return new String(CommonTools.beanToJson(status), "utf-8");
        }
        // Reached for a partial payment that leaves a balance, and for unlisted states; it
        // serializes the status without any field set by this method.
        return new String(CommonTools.beanToJson(status), "utf-8");
    }

    /**
     * Returns null without reading jPayRec or contacting the gateway.
     */
    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    /**
     * Returns null without reading jPayRec or contacting the gateway.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }
}
