/*
 * Queues the buyer of a matching order for a rule-based member group or grade recalculation. The
 * buyer is found from the order and then loaded through the user service. The buyer is queued only
 * when the user record's card bind status is not "1". Only a missing order object is thrown to the
 * caller. Any other failure is printed and swallowed, and onEvent still returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.queue.IQueueService;

import org.json.JSONObject;

public class MemberGradeUpdateEvent implements EventHandler {

    private String eventName; //事件名称
    private String condition;//触发条件


    @Override
    public int onEvent(String aEventName, Map aCtx) throws Exception {
        Object jObject = aCtx.get("order_object"); //订单对象
        // This check sits outside the try, so a missing order is the one error the caller sees.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        try {
            JSONObject jOrder = (JSONObject)jObject;
            if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
                return 1;
            }

            //查找下单人的信息
            String userId = OrderUtil.getBuyerId(jOrder);
            JSONObject user = IsoneModulesEngine.userService.getUser(userId);
            // A buyer with no user record is skipped without any log.
            if (user == null) {
                return 1;
            }

            //查询下单人的卡号绑定信息
            String userCardBindStatus = user.optString("userCardBindStatus");

            // Any value other than "1", including an absent field, puts the buyer on the queue.
            // Only a bound status of "1" skips the recalculation.
            if (!"1".equals(userCardBindStatus)) {
                //加入队列计算用户等级
                IQueueService queueService = IsoneModulesEngine.memberGroupUpdateByRuleQueueService;
                // Only the user id is queued, so the recalculation itself runs later, in whatever
                // service consumes that queue.
                queueService.addQueue(userId);
            }

        } catch (Exception exp) {
           exp.printStackTrace();
        }
        return 1;
    }
 
    public String getEventName() {
        return eventName;
    }
 
    public void setEventName(String aEventName) {
        eventName = aEventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

}
