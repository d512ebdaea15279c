/*
 * Event handler that, for an order matching its configured condition, adds the order id to the
 * queue of OrderAddAfterCalcPriceSalesAmountTask. Unlike the buyer-list handler, it writes an
 * order log entry only when queuing throws, and it returns EVENT_RETURN_CONTINUE on every path
 * that does not throw.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.order.task.OrderAddAfterCalcPriceSalesAmountTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AddOrderAfterCalcPriceSalesAmountEvent implements EventHandler {
    private String eventName;

    private String condition;

    @Override
    public int onEvent(String eventName, Map map) throws Exception {
        // Audit fields are used only for the failure log entry.
        String order_id = (String) map.get("order_id");
        String update_userId = (String) map.get("order_update_userId");
        String update_userName = (String) map.get("order_update_userName");
        String update_time = (String) map.get("order_update_time");
        String update_ip = (String) map.get("order_update_ip");

        Object order_object = map.get("order_object");
        // A missing order object throws to the caller rather than being logged as an OLT120 entry.
        if (order_object == null) {
            throw new Exception("订单对象为空。");
        }
        // 是否符合规则条件，不符合规则条件则不处理
        JSONObject jOrder = (JSONObject) order_object;
        // Orders not matching the condition are left unqueued and unlogged.
        boolean isMatch = OrderRuleHelper.isMatch(jOrder, condition);
        if (!isMatch) {
            return EventHandler.EVENT_RETURN_CONTINUE;
        }

        String errmsg = null;
        try {
            // 自动计算特价销量
            OrderAddAfterCalcPriceSalesAmountTask.addTaskQueue(order_id);
        } catch (Exception e) {
            e.printStackTrace();
            // errmsg is assigned before the return so that the finally block, which still runs,
            // sees it and writes the OLT120 entry.
            errmsg = ExceptionUtil.getStackMsg(e);
            return EventHandler.EVENT_RETURN_CONTINUE;
        } finally {
            // A successful enqueue leaves errmsg null, so nothing is logged; the failure entry
            // puts the reason in description and leaves oldValue and newValue empty.
            if (StringUtils.isNotBlank(errmsg)) {
                JSONObject update_log = new JSONObject();
                update_log.put("ip", update_ip);
                update_log.put("userId", update_userId);
                update_log.put("realName", update_userName);
                update_log.put("updateMid", "head_merchant");
                update_log.put("updateMerName", "系统平台");
                update_log.put("time", update_time);
                update_log.put("oldValue", "");
                update_log.put("newValue", "");
                update_log.put("description", "订单加入到自动计算特价销量任务失败，原因：" + errmsg);
                IsoneOrderEngine.orderLogService.addLog(order_id, OrderLogType.OLT120, update_log);
            }
        }
        return EventHandler.EVENT_RETURN_CONTINUE;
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
