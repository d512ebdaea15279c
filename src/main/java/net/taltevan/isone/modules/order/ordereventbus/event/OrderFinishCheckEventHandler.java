/*
 * Forwards an order event to a second configured event when the order matches a rule. onEvent
 * checks the order object against condition and, on a match, calls OrderEventBusUtils.doEvents
 * with triggerEventName and the same context map, so the triggered handlers see the same order and
 * operator data. A missing order object throws; a non-matching order returns 1 with nothing
 * triggered.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.order.OrderEventBusUtils;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONObject;

/*
订单满足条件时，触发指定的事件处理
 */
public class OrderFinishCheckEventHandler implements EventHandler {

    private String eventName;
    private String condition;

    private String triggerEventName;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        // Exceptions from the triggered handlers are not caught here and propagate to this
        // handler's caller.
        OrderEventBusUtils.doEvents(this.triggerEventName, ctx);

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

    public String getTriggerEventName() {
        return triggerEventName;
    }

    public void setTriggerEventName(String triggerEventName) {
        this.triggerEventName = triggerEventName;
    }
}
