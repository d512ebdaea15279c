/*
 * On an order-cancel event, removes the link from a barter record to the cancelled order that
 * replaced it. onEvent first tests the order against the configured condition through
 * OrderRuleHelper. If the order names a barterOrderId and that record's barter2NewOrderId equals
 * this order's id, it removes the field and writes the whole record back. Errors in this unlink
 * step are printed and swallowed so that cancelling the order goes on, and the handler returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UpdateBarterAfterOrderCancelEvent implements EventHandler {

    private String eventName;
    /**
     * Rule expression handed to OrderRuleHelper.isMatch; it is filled through setCondition.
     */
    private String condition;
    private String eventDesc;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        Object objPreOrder = ctx.get("order_object");

        if (null == objPreOrder) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) objPreOrder;

        // Orders that do not match the rule leave the barter record untouched.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        try {
            //移除原换货订单的关联ID
            String vOrderId = jOrder.optString("id");
            String sBarterOrderId = jOrder.optString("barterOrderId");
            if (StringUtils.isNotBlank(sBarterOrderId)) {
                JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(sBarterOrderId);
                String barter2NewOrderId = jBarterOrder.optString("barter2NewOrderId");
                // The ids must match, so a barter record already linked to a different new order
                // keeps that link. Example: order "o2" cancelled while the record points at "o3"
                // changes nothing.
                if (vOrderId.equals(barter2NewOrderId)) {
                    jBarterOrder.remove("barter2NewOrderId");
                    // The full modified JSON replaces the stored content under the barter record's
                    // own id.
                    IsoneOrderEngine.afterService.getPigeon().getFlexObjectFactory().saveContent(sBarterOrderId, jBarterOrder.toString());
                }
            }
        } catch (Exception e) {
            // 保证订单能继续
            e.printStackTrace();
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

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

}
