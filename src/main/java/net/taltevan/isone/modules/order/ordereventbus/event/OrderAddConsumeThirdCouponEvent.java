/*
 * Consumes third-party coupons applied to an order once the order matches the configured rule
 * condition. It resolves the order's applied ticket ids to card records in one batch and passes
 * each card flagged as third-party to CRVCouponHelper.consumeCouponCard together with the order.
 * Any failure during lookup or consumption is printed and swallowed, so the handler returns 1
 * whenever the order object is present.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.thirdinterface.crv.card.CRVCouponHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderAddConsumeThirdCouponEvent implements EventHandler {

    /**
     * Both eventName and condition are filled only through the setters; condition is evaluated by
     * OrderRuleHelper.isMatch on each event.
     */
    private String eventName;

    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        // A non-matching order returns the same 1 as a processed one, so the result does not show
        // whether coupons were consumed.
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        try {
            List<String> applyTicketIdList = OrderAddHelper.useApplyTicketIdList(jOrder);
            if (applyTicketIdList != null && applyTicketIdList.size() > 0) {
                List<JSONObject> cardObjList = IsoneModulesEngine.cardService.getListDataByIds(applyTicketIdList,
                        Boolean.FALSE);
                for (JSONObject jCard :cardObjList) {
                    String isThirdCard = jCard.optString("isThirdCard");
                    // Only an isThirdCard value of exactly "1" is consumed; optString yields an
                    // empty string for a missing key, so such cards are skipped.
                    if (!StringUtils.equals("1", isThirdCard)) {
                        continue;
                    }
                    CRVCouponHelper.consumeCouponCard(jOrder, jCard);
                }
            }
        } catch (Exception ex) {
            // The loop sits inside the try, so an exception from one card also stops consumption
            // of the cards after it.
            ex.printStackTrace();
        }
        return 1;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
