/*
 * Adds an order to the ERP record through OrderUtil.orderRecord when the configured condition
 * matches and the order's merchantId is non-blank with ERP exchange switched on. There is no try
 * block and no order log, so exceptions from the rule check or the lookups reach the caller;
 * otherwise the handler returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AddOrderToERPQueueEvent implements EventHandler {
    private String eventName;
    // 条件
    private String condition;

    // 从上下文中获得包含的内容
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        // 订单内容
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        // 条件匹配才执行事件,支持表达式
        if (!OrderRuleHelper.isMatch(jOrder,condition)) {
            return 1;
        }
        //是否开通ERP对接接口
        String merchantId = jOrder.optString("merchantId");

        // The blank check runs first, so getWorkWithERP is never called with an empty merchant id.
        if(StringUtils.isNotBlank(merchantId) && InteractionSysArgumentUtils.getWorkWithERP(merchantId))
        {
            OrderUtil.orderRecord(orderId);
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
