/*
 * Event handler that, for an order matching its configured condition, records the buyer against
 * every product in the order and queues those products and the buyer for indexing. It reads the
 * order JSON and audit fields from the context map and does the work inside one try block. In the
 * finally block it writes one order log entry, whose type and text depend on whether an error
 * message was captured. When the order object is present, it returns EVENT_RETURN_CONTINUE
 * whatever happens inside the try, so later handlers still run.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Add2ProductBuyerListEvent implements EventHandler {
    private String eventName;
    private String condition;

    @Override
    public int onEvent(String eventName, Map map) throws Exception {
        // The audit fields are only copied into the log entry, so a missing key gives null here
        // rather than an error.
        String order_id = (String) map.get("order_id");
        String update_userId = (String) map.get("order_update_userId");
        String update_userName = (String) map.get("order_update_userName");
        String update_time = (String) map.get("order_update_time");
        String update_ip = (String) map.get("order_update_ip");

        Object order_object = map.get("order_object");
        if (order_object == null) {
            throw new Exception("订单对象为空。");
        }
        // 是否符合规则条件，不符合规则条件则不处理
        JSONObject jOrder = (JSONObject) order_object;
        // An order failing the condition returns before the try block, so no log entry is written
        // for it.
        boolean isMatch = OrderRuleHelper.isMatch(jOrder, condition);
        if (!isMatch) {
            return EventHandler.EVENT_RETURN_CONTINUE;
        }
        // 开始加入购买者队列处理
        String errmsg = null;
        try {
            String memberId = OrderUtil.getBuyerId(jOrder);
            JSONArray jItems = OrderUtil.getItems(jOrder);
            JSONObject jItem = null;
            // An order with no items skips the loop and is still logged as a success.
            int len = jItems.length();
            for (int i = 0; i < len; i++) {
                jItem = jItems.optJSONObject(i);
                String productId = OrderItemUtil.getProductId(jItem);
                IsoneModulesEngine.productService.addAlreadyBuyUsers(productId, memberId);
                // 加入商品索引队列
                IsoneModulesEngine.productService.addIndexingQue(productId);
            }
            // 加入会员索引队列，失败时忽略
            try {
                // Member indexing failures are swallowed here, so they neither stop the handler
                // nor change the log outcome.
                IsoneModulesEngine.memberService.addIndexingQue(memberId);
            } catch (Exception et) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning from the catch still runs the finally block; errmsg must be set first so
            // that the failure entry (OLT120) is logged instead of the success entry (OLT123).
            errmsg = ExceptionUtil.getStackMsg(e);
            return EventHandler.EVENT_RETURN_CONTINUE;
        } finally {
            // 写log信息
            JSONObject update_log = new JSONObject();
            update_log.put("ip", update_ip);
            update_log.put("userId", update_userId);
            update_log.put("realName", update_userName);
            update_log.put("updateMid", "head_merchant");
            update_log.put("updateMerName", "系统平台");
            update_log.put("time", update_time);
            update_log.put("description", "会员加入商品购买者队列。");
            update_log.put("oldValue", "");
            if (StringUtils.isNotBlank(errmsg)) {
                update_log.put("newValue", "会员加入商品购买者队列失败，原因：" + errmsg);
                IsoneOrderEngine.orderLogService.addLog(order_id, OrderLogType.OLT120, update_log);
            } else {
                update_log.put("newValue", "会员加入商品购买者队列成功。");
                IsoneOrderEngine.orderLogService.addLog(order_id, OrderLogType.OLT123, update_log);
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
