/*
 * Queues the order id of a matching order on OrderAutoAppraiseTask. Only a missing "order_object"
 * throws. Any exception inside the try, such as a failed cast, rule check or queueing, is printed
 * and swallowed, so the handler returns 1 either way and never writes a log.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.order.task.OrderAutoAppraiseTask;

import org.json.JSONObject;

public class AutoPositiveCommentEvent implements EventHandler {

    private String eventName;

    private String condition;

    public int onEvent(String eventName, Map ctx) throws Exception {

        Object jObject = ctx.get("order_object");
        if (jObject == null)
            throw new Exception("订单对象为空。");
        try {
            JSONObject jOrder = (JSONObject) jObject;

            // A non-matching order returns early and is never queued.
            if (!OrderRuleHelper.isMatch(jOrder, condition))
                return 1;

            String orderId = OrderUtil.getOrderId(jOrder);
            OrderAutoAppraiseTask.addTaskQueue(orderId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 1;
    }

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
