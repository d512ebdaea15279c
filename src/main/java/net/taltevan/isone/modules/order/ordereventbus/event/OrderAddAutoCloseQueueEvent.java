/*
 * Puts a newly matched order on two delayed task queues. One closes the order automatically when
 * it is still unpaid after its deadline. The other sends a payment reminder. onEvent runs the
 * close-queue step first and the reminder step second, passing on the operator details it read
 * from the context map. The close step always writes an order log, OLT123 on success or OLT120 on
 * failure. The reminder step applies only to pay type "300" orders not yet in pay state p201.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.order.task.OrderAutoCloseTask;
import net.taltevan.isone.modules.order.task.OrderNoPayMailTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 *
 * Description: 添加至自动关闭队列
 */
public class OrderAddAutoCloseQueueEvent implements EventHandler {

    private String eventName; //事件名称
    private String condition;//触发条件

    @Override
    public int onEvent(String aEventName, Map aCtx) throws Exception {

        //订单号
        String orderId = (String)aCtx.get("order_id");
        //订单修改的用户ID
        String userId = (String)aCtx.get("order_update_userId");
        //订单修改的用户名
        String realName = (String)aCtx.get("order_update_userName");
        //订单修改时间
        String time = (String)aCtx.get("order_update_time");
        //订单修改的IP
        String ip = (String)aCtx.get("order_update_ip");
        Object jObject = aCtx.get("order_object"); //订单对象
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject)jObject;
        // Unmatched orders get no queue entry and no log.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }
        //将订单加入自动关闭任务队列
        add2AutoCloseTask(orderId, jOrder, ip, userId, realName, time);

        //将订单加入支付提醒队列
        add2AutoMailTask(orderId, jOrder, ip, userId, realName, time);

        return 1;
    }

    /**
     * Failures inside the try are turned into a log entry rather than thrown. A failure of addLog
     * itself, however, leaves this method and onEvent, and then the reminder task is not queued.
     */
    private void add2AutoCloseTask(String orderId, JSONObject jOrder, String ip, String userId, String realName, String time) throws Exception{
        String errMsg = null;
        try {
            //计算自动关闭时间
            long endPayTime = OrderUtil.getNextAutoCloseTime(jOrder, OrderUtil.getOrderCreateTimeMilli(jOrder));

            //设置最晚支付时间
            JSONObject jOrderStates = OrderUtil.getStates(jOrder);
            // The deadline is written into the states object returned for this order, not
            // persisted here.
            OrderUtil.setEndPayTime(jOrderStates, endPayTime);

            // The task queue is keyed by the id read from the order object, while the log below
            // uses orderId from the context map.
            String orderIdKey = OrderUtil.getOrderId(jOrder);

            //加入任务队列
            OrderAutoCloseTask.addTaskQueue(orderIdKey);

        } catch (Exception exp) {
            exp.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(exp);
        } finally {
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");

            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "订单加入超期自动关闭队列。");

            // There is no prior value, because this records a new queue entry rather than a
            // change.
            jUpdateLog.put("oldValue", "");

            if (StringUtils.isNotBlank(errMsg)) {
                jUpdateLog.put("newValue", "订单加入超期自动关闭队列失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "订单加入超期自动关闭队列成功。");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT123, jUpdateLog);
            }
        }
    }

    private void add2AutoMailTask(String orderId,JSONObject jOrder, String ip, String userId, String realName, String time) throws Exception{
        try{
            String payType = OrderUtil.getOrderPayType(jOrder);
            // Orders whose pay type is anything but "300" get no reminder and no log.
            if(!payType.equals("300")){
                return;
            }
            JSONObject states = OrderUtil.getStates(jOrder);
            OrderState payState = OrderUtil.getPayStateValue(states);
            // An order already in pay state p201 needs no reminder.
            if(payState.equals(OrderState.p201)){
                return;
            }
            String errMsg = null;
            try{
                OrderNoPayMailTask.addTaskQueue(orderId);
                // Both success and failure are recorded through addErrorLog, and only the message
                // text tells them apart.
                OrderUpdateLogHelper.addErrorLog(orderId, userId, "添加支付提醒短信任务成功");
            }catch (Exception e){
                e.printStackTrace();
                errMsg = ExceptionUtil.getStackMsg(e);
                OrderUpdateLogHelper.addErrorLog(orderId, userId, "添加支付提醒短信任务失败，失败原因：" + errMsg);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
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
