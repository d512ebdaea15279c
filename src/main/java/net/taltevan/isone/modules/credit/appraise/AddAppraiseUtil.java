/*
 * Automatically appraises a finished order with five stars: first each unappraised item through
 * productAppraiseService, then the seller through merchantAppraiseService. Unlike the
 * after-service variant, it reports its outcome as a message object. Code 101 means the order is
 * missing, 102 the wrong state, 104 an existing merchant appraisal and 100 an exception; otherwise
 * the code is 0. Add failures for items or the merchant do not stop the run; their messages are
 * collected into errorMsg and returned alongside code 0.
 */
package net.taltevan.isone.modules.credit.appraise;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAppraiseUtil {

    /**
     * 自动为真实用户好评。<br>
     * 只在订单已付款并且订单流转已完成的情况下执行。<br>
     * 异常被捕获并以结果消息返回。<br>
     * 调用一次此函数，将对订单内每一个尚未评价的商品以及商家进行自动好评。
     *
     * @param orderId
     * @return 结果消息
     */
    public static JSONObject autoPositiveComment(final String orderId) throws Exception {
        try {
            JSONObject o = IsoneOrderEngine.orderService.getOrder(orderId);
            if (o == null) {
                return MessageHelper.getMessage("101", "订单自动评价失败，失败原因为：订单订单不存在");
            }
            JSONObject jStates = OrderUtil.getStates(o);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            OrderState payState = OrderUtil.getPayStateValue(jStates);
            // Same gate as the after-service variant: process state OrderState.p112 and pay state
            // OrderState.p201 are both required.
            if (!processState.equals(OrderState.p112) || !payState.equals(OrderState.p201)) {
                return MessageHelper.getMessage("102", "订单自动评价失败，失败原因为：只有已完成的订单才能自动好评");
            }
            // Collects the messages of failed adds joined by ";", so failures "a" then "b" give
            // "a;b"; it stays empty when every add succeeds.
            String errorMsg = "";
            String autoStar = "5";
            JSONArray items = OrderUtil.getItems(o);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String productId = OrderItemUtil.getProductId(item);
                String skuId = OrderItemUtil.getSkuId(item);
                JSONObject jAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(orderId, productId, skuId);
                if (jAppraise == null) {
                    JSONObject newAppraise = new JSONObject();
                    newAppraise.put("productId", productId);
                    newAppraise.put("skuId", skuId);
                    newAppraise.put("star", autoStar);
                    newAppraise.put("isAnonymity", "true");
                    newAppraise.put("comment", "");
                    JSONObject doResult = IsoneCreditEngine.productAppraiseService.addAppraise(orderId, null, productId, skuId,
                            newAppraise);
                    String state = doResult.optString("state");
                    // A successful product appraisal is certified immediately as user u_sys with
                    // reason 自动好评.
                    if (state.equals("0")) {
                        String apprId = doResult.optString("id");
                        IsoneCreditEngine.productAppraiseService.updateAppraiseCertifyState(apprId, "u_sys", CreditConstants.CERTIFY_STATE_PASS,
                                "自动好评");
                    } else {
                        if (errorMsg.length() > 0) {
                            errorMsg = errorMsg + ";" + doResult.optString("msg");
                        } else {
                            errorMsg = errorMsg + doResult.optString("msg");
                        }
                    }
                }
            }
            //
            // merchant appraise
            //
            String sellerId = OrderUtil.getSellerId(o);
            JSONObject jMerchantAppraise = IsoneCreditEngine.merchantAppraiseService.getAppraise(orderId, sellerId);
            // This check runs after the item loop, so a 104 return leaves any product appraisals
            // added above in place.
            if (jMerchantAppraise != null) {
                return MessageHelper.getMessage("104", "订单自动评价失败，失败原因为：当前订单已经评价过");
            }
            JSONObject jAppraise = new JSONObject();
            jAppraise.put("descStar", autoStar);
            jAppraise.put("servStar", autoStar);
            jAppraise.put("rateStar", autoStar);
            jAppraise.put("qualityStar", autoStar);
            jAppraise.put("afterServiceStar", autoStar);
            // All five star fields get the same value. sellerId and productId are passed as null
            // here; sellerId served only the existence check above.
            JSONObject doResult = IsoneCreditEngine.merchantAppraiseService.addAppraise(orderId, null, null, jAppraise);
            String state = doResult.optString("state");
            if (!state.equals("0")) {
                if (errorMsg.length() > 0) {
                    errorMsg = errorMsg + ";" + doResult.optString("msg");
                } else {
                    errorMsg = errorMsg + doResult.optString("msg");
                }
            }
            // With no collected failures the standard success message is returned. Otherwise a
            // hand-built object carries code "0" with the joined failures in both msg and
            // errorMsg, so a caller must read errorMsg to detect partial failure.
            if (errorMsg.length() == 0) {
                return MessageHelper.getMessage("0", "订单自动评价成功");
            }
            JSONObject jResult = new JSONObject();
            jResult.put("code", "0");
            jResult.put("msg", errorMsg);
            jResult.put("errorMsg", errorMsg);
            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            return MessageHelper.getMessage("100", "订单自动评价出现异常，异常信息为：" + e.getMessage());
        }
    }
}
