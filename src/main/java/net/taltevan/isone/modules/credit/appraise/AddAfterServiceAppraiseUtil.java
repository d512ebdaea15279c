/*
 * Gives each not-yet-appraised item of an order an automatic anonymous five-star after-service
 * appraisal. autoPositiveComment loads the order and returns early unless its process and pay
 * states match fixed values. For each item it then asks afterServiceAppraiseService whether an
 * appraisal exists for that order, product and sku. If none exists it adds one and, on success,
 * marks it certified at once. Errors are printed rather than thrown.
 */
package net.taltevan.isone.modules.credit.appraise;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAfterServiceAppraiseUtil {

    /**
     * 自动为真实用户进行售后好评。<br>
     * 只在订单已付款并且订单流转已完成的情况下执行。<br>
     * 此函数不抛出任何异常，方便在各种回调中使用。<br>
     * 调用一次此函数，将对订单内每一个尚未评价的商品进行自动好评。
     * 
     * @param orderId
     */
    public static void autoPositiveComment(final String orderId) {
        try {
            JSONObject o = IsoneOrderEngine.orderService.getOrder(orderId);
            if (o == null) {
                return;
            }
            JSONObject jStates = OrderUtil.getStates(o);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            OrderState payState = OrderUtil.getPayStateValue(jStates);
            // Both conditions must hold, process state OrderState.p112 and pay state
            // OrderState.p201; otherwise nothing is written.
            if (!processState.equals(OrderState.p112) || !payState.equals(OrderState.p201)) {
                return;
            }
            String autoStar = "5";
            JSONArray items = OrderUtil.getItems(o);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String productId = OrderItemUtil.getProductId(item);
                String skuId = OrderItemUtil.getSkuId(item);
                JSONObject jAppraise = IsoneCreditEngine.afterServiceAppraiseService.getAppraise(orderId, productId, skuId);
                // Items that already have an appraisal are skipped, so calling this again for the
                // same order adds nothing new.
                if (jAppraise == null) {
                    JSONObject newAppraise = new JSONObject();
                    newAppraise.put("productId", productId);
                    newAppraise.put("skuId", skuId);
                    newAppraise.put("star", autoStar);
                    newAppraise.put("isAnonymity", "true");
                    newAppraise.put("comment", "");
                    // userId is passed as null. A result state of "0" counts as success, and "id"
                    // is read as the new appraisal's id for the certify call.
                    JSONObject doResult = IsoneCreditEngine.afterServiceAppraiseService.addAppraise(orderId, null, productId, skuId,
                            newAppraise);
                    String state = doResult.optString("state");
                    if (state.equals("0")) {
                        String apprId = doResult.optString("id");
                        IsoneCreditEngine.afterServiceAppraiseService.updateAppraiseCertifyState(apprId, "u_sys", CreditConstants.CERTIFY_STATE_PASS, "自动好评");
                    } else {
                        // A failed add for one item is only printed and the loop goes on to the
                        // next item, whereas an exception skips all remaining items.
                        System.out.println("AddAppraiseUtil.autoPositiveComment() addProductAppraise error msg="
                                + doResult.optString("msg"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
