/*
 * Job that gives an order an automatic positive appraisal. addTaskQueue checks the platform
 * setting, logs why the order was or was not queued, and submits the task to the slow runner
 * together with the configured auto comment time. exec locks the order and runs
 * AddAppraiseUtil.autoPositiveComment. When no errorMsg comes back, it sets the buyer review state
 * to br101, saves the order and writes a state-change log entry with the old and new states.
 */
package net.taltevan.isone.modules.order.task;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.CreditAppraiseArgumentsUtil;
import net.taltevan.isone.modules.credit.appraise.AddAppraiseUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单自动好评流程
 */
public class OrderAutoAppraiseTask implements ITask {

    private String orderId;

    @Override
    public void init(String params) throws Exception {
        orderId = params;
    }

    @Override
    public String getParams() throws Exception {
        return orderId;
    }

    /**
     * 放入任务队列
     * @param orderId
     * @throws Exception
     */
    public static void addTaskQueue(String orderId) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return;
        }
        // 判断平台是否开启自动好评
        boolean isEnableAutoPositiveComment = CreditAppraiseArgumentsUtil.isEnableAutoPositiveComment();
        // When the setting is off, the order is not queued, and only a log entry records the
        // reason.
        if (!isEnableAutoPositiveComment) {
            OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单未加入到自动好评任务，原因是平台未启用自动好评功能");
            return;
        }
        // 取得设置的自动好评时间
        long autoCommentTime = CreditAppraiseArgumentsUtil.getAutoPositiveCommentTime();
        OrderAutoAppraiseTask task = new OrderAutoAppraiseTask();
        task.init(orderId);
        // The configured auto comment time is handed to the slow runner together with the task,
        // instead of the appraisal running here.
        IsoneJobsEngine.slowTaskRunner.submit(task, autoCommentTime);
        // The success note is written only after submit returns. An exception from submit skips
        // the note and propagates to the caller.
        OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单加入到自动好评任务成功");
    }

    @Override
    public void exec() throws Exception {
        // The order lock is held across both the appraisal and the state update. It is released in
        // finally even if either one throws, so other code that takes the same lock cannot
        // interleave with the read, change and save in updateOrderReviewState.
        IsoneOrderEngine.orderService.getLocker().Lock(orderId);
        try {
            // 执行自动好评
            JSONObject jResult = AddAppraiseUtil.autoPositiveComment(orderId);
            String msg;
            // A non-empty errorMsg leaves the review state unchanged and logs that message.
            // Otherwise the state is updated first and the success msg is logged afterwards.
            if (jResult.optString("errorMsg").length() > 0) {
                msg = jResult.optString("errorMsg");
            } else {
                msg = jResult.optString("msg");
                // 修改订单状态为:已评价
                updateOrderReviewState(orderId);
            }
            OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", msg);
        } finally {
            IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
        }
    }

    /**
     * 修改订单状态为:已评价状态
     * br101 已评价
     * @param orderId
     */
    private void updateOrderReviewState(String orderId) throws Exception {
        try {
            String userId = "u_sys";
            // 保存订单修改记录信息
            JSONObject jUpdateStateLog = new JSONObject();
            jUpdateStateLog.put("ip", "127.0.0.1");
            jUpdateStateLog.put("userId", userId);
            jUpdateStateLog.put("realName", "平台");
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateStateLog.put("description", "系统自动好评修改订单状态为已评价");

            OrderStateType toOrderStateType = OrderStateType.buyerReviewState;
            OrderState toOrderState = OrderState.br101;
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            // The old state is read before updateStateValue changes the same jOrder object, so the
            // log records the value from before the change.
            OrderState oldOrderState = toOrderStateType.getState(jOrder);
            jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
            jUpdateStateLog.put("oldValueId", oldOrderState.name());

            OrderUtil.updateStateValue(jOrder, toOrderStateType, toOrderState, userId);

            // 更新订单状态
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

            // 更新日志记录
            JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            OrderState newOrderState = toOrderStateType.getState(jNewOrder);
            jUpdateStateLog.put("newValue", newOrderState.getDesc());
            jUpdateStateLog.put("newValueId", newOrderState.name());
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
