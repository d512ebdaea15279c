/*
 * When an order matches the configured rule condition, this event hands the order id to
 * OrderGiveCardToUserTask's queue and returns, with no log entry of its own.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.tasks.order.OrderGiveCardToUserTask;

import org.json.JSONObject;

public class OrderGiveCardToUserEvent implements EventHandler {
    /**
     * Rule condition compared with the order JSON in onEvent; setCondition fills it.
     */
    String condition; // 匹配条件:规则的Conditions部分
    String eventName;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName"); // add for log
        String time = (String) ctx.get("order_update_time"); // add for log
        String ip = (String) ctx.get("order_update_ip"); // add for log
        Object jObject = ctx.get("order_object");
        // A missing order object aborts with an exception; a non-matching order simply returns 1.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        // Only the order id is passed on; whatever the task does with it happens outside this
        // event.
        OrderGiveCardToUserTask.addTaskQueue(orderId);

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
