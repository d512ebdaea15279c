/*
 * Records who finished an order and schedules the order's reindexing for when the seller's
 * after-sales window ends. After the condition matches, it looks up the acting user's login id and
 * builds a finish-info object from the context's user, name, time and IP. It stores that object on
 * the order and persists the order through the order service, and only then computes the delay and
 * submits an OrderIndexingTask. Errors in the user lookup or the save reach the caller, while
 * errors in scheduling are printed and ignored.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.lucene.task.OrderIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.AfterServiceSysArgumentUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONObject;

public class OrderAddFinishInfoEvent implements EventHandler {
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
        if (!OrderRuleHelper.isMatch(jOrder, condition)){
            return 1;
        }
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
        // optString gives an empty login id when the user record lacks loginId; a null user from
        // getUser would throw here, before anything is saved.
        String loginId = jUser.optString("loginId");
        JSONObject jFinishInfo = new JSONObject();
        jFinishInfo.put("finishTime", time);
        jFinishInfo.put("finishUserId", userId);
        jFinishInfo.put("finishLoginId", loginId);
        jFinishInfo.put("finishRealName", realName);
        jFinishInfo.put("finishIP", ip);
        OrderUtil.setOrderFinishInfo(jOrder, jFinishInfo);
        // The finish info is set on the order before this save, so the stored order carries it,
        // and a later scheduling failure cannot undo the save.
        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

        try {
            String sellerId = OrderUtil.getSellerId(jOrder);
            long returnTime = AfterServiceSysArgumentUtil.getApplyReturnTime(sellerId);
            long barterTime = AfterServiceSysArgumentUtil.getApplyBarterTime(sellerId);
            // The longer of the seller's return and exchange windows is kept, so indexing waits
            // until both windows have passed.
            if (barterTime > returnTime) returnTime = barterTime;
            // Treats the window as days, converts it to milliseconds and adds the finish time,
            // which must parse as a long millisecond value. For example, a 7-day window gives 7 *
            // 86400000 = 604800000 ms after the finish time. A non-numeric time makes Long.valueOf
            // throw, and the catch then leaves no task scheduled.
            returnTime = returnTime * 24 * 60 * 60 * 1000 + Long.valueOf(time);


            OrderIndexingTask orderIndexingTask = new OrderIndexingTask();
            orderIndexingTask.init(orderId);
            // The task is initialised with this order's id and submitted with the computed
            // timestamp.
            IsoneJobsEngine.orderTaskRunner.submit(orderIndexingTask, returnTime);
        } catch (Exception e) {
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
}
