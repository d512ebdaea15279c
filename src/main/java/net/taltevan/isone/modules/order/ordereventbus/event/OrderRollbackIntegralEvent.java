package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONObject;

/**
 * 积分支付回退积分<br/>
 */
public class OrderRollbackIntegralEvent implements EventHandler {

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
        if (jObject==null){
            throw new Exception("订单对象为空。");
        }

        // order_object must be a JSONObject; any other type fails this cast with
        // ClassCastException.
        JSONObject jOrder = (JSONObject)jObject;
        if(!OrderRuleHelper.isMatch(jOrder, condition)){
            return 1;
        }

        //积分回退暂不做处理，直接继续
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
