/*
 * Schedules and performs automatic receipt confirmation for one order. addTaskQueue loads the
 * order and works out a deadline: the stored end-sign time, or else the seller's auto-complete
 * delay added to the time the order entered p102. It then submits a task for that moment to the
 * slow runner. When exec runs, it locks the order, rechecks that it exists, the pickup rule and
 * the paid/p102 states, and recomputes the deadline. If the deadline is still ahead the task
 * queues itself again; otherwise doUpdate signs the order.
 */
package net.taltevan.isone.modules.order.task;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 
 * 订单定时任务，自动确认收货
 * */
public class OrderAutoCompletedTask implements ITask {

	/**
	 * The task's only state: the parameter string is the bare order id, so it round-trips
	 * unchanged through init and getParams.
	 */
	private String orderId;

	@Override
	public void init(String params) throws Exception {

		this.orderId = params;
	}

	@Override
	public String getParams() throws Exception {
		return this.orderId;
	}

	/**
	 * 向任务队列添加自动确认收货订单
	 * */
	public static void addTaskQueue(String orderId) throws Exception {

		if (StringUtils.isBlank(orderId)) {
			return;
		}

		// An unknown order queues nothing.
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		if (jOrder == null) {
			return;
		}

		String sellerId = OrderUtil.getSellerId(jOrder);
		JSONObject states = OrderUtil.getStates(jOrder);
		// A value of 0 means no end-sign time is set, which triggers the fallback below.
		long endSignedTime = OrderUtil.getEndSignTime(states);

		// 未设置自动完成时间时，按商家设置的自动确认收货时间，从发货时间起算
		if (endSignedTime == 0) {
			// The seller's value is scaled by 1000 to milliseconds, e.g. 604800 becomes
			// 604,800,000 and is then added to p102's lastModifyTime; with no p102 record the
			// deadline is the bare delay.
			endSignedTime = (OrderSystemArgusUtil
					.getOrderAutoCompletedTime(sellerId)) * 1000L;
			JSONObject jProcessState = OrderUtil.getProcessState(states);
			if (jProcessState != null) {
				JSONObject jP102 = jProcessState.optJSONObject(OrderState.p102.name());
				if (jP102 != null) {
					endSignedTime = endSignedTime
							+ jP102.optLong("lastModifyTime");
				}
			}
		}

		OrderAutoCompletedTask task = new OrderAutoCompletedTask();
		task.init(orderId);
		// The runner receives an absolute time in milliseconds.
		IsoneJobsEngine.slowTaskRunner.submit(task, endSignedTime);
		// Success is recorded through the same log helper used for errors.
		OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单加入到自动确认收货任务成功");
	}

	@Override
	public void exec() throws Exception {

		// The lock covers the reload, all checks and the signing; the finally block releases it on
		// every return path and on exceptions.
		IsoneOrderEngine.orderService.getLocker().Lock(orderId);
		try {
			String userId = "u_sys";
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			if (jOrder == null) {
				String logDesc = "执行自动确认收货失败，失败原因：orderId为【" + orderId + "】的订单不存在";
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
				return;
			}

			// Only the exact string "false" blocks pickup orders; a blank or any other value lets
			// them complete.
			String isPickuporderAutoCompleted = SysArgumentUtil
					.getSysArgumentStringValue(
							"head_merchant",
							"col_sysargument_order",
							"isPickuporderAutoCompleted");

			// 自提订单在不允许自动确认收货时，不自动确认收货
			if ("1".equals(jOrder.optString("isDeliveryPoint")) && ("false").equals(isPickuporderAutoCompleted)){
				
				String logDesc = "执行自动确认收货失败，失败原因：当前订单为自提订单，并且自提订单不允许自动确认收货";
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
				return;
			}			
			
			// 已支付、已出库订单自动确认收货
			JSONObject states = OrderUtil.getStates(jOrder);
			OrderState payState = OrderUtil.getPayStateValue(states);
			OrderState processState = OrderUtil.getProcessStateValue(states);
			// Both states must match; p102 alone with any pay state other than p201 is rejected
			// and logged.
			if (!OrderState.p102.equals(processState) || !OrderState.p201.equals(payState)) {
				String logDesc = "执行自动确认收货失败，失败原因：当前订单不是已支付、已出库状态";
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
				return;
			}

			String sellerId = OrderUtil.getSellerId(jOrder);
			long curTime = System.currentTimeMillis();
			long endSignedTime = OrderUtil.getEndSignTime(states);

			// This derives the deadline the same way as addTaskQueue, so a deadline that is still
			// in the future is recomputed identically when the task requeues.
			if (endSignedTime == 0) {
				long preCompletedTime = (OrderSystemArgusUtil
						.getOrderAutoCompletedTime(sellerId)) * 1000L;
				long shippedTime = 0;
				JSONObject jProcessState = OrderUtil.getProcessState(states);
				if (jProcessState != null) {
					JSONObject jP102 = jProcessState.optJSONObject(OrderState.p102.name());
					if (jP102 != null) {
						shippedTime = jP102.optLong("lastModifyTime");
					}
				}

				endSignedTime = preCompletedTime + shippedTime;
			}

			// A deadline equal to the current time still counts as not due, and the task is
			// resubmitted with the same deadline.
			if (endSignedTime >= curTime) {// 未到点
				OrderAutoCompletedTask task = new OrderAutoCompletedTask();
				task.init(orderId);
				IsoneJobsEngine.slowTaskRunner.submit(task, endSignedTime);

				String logDesc = "执行自动确认收货失败，失败原因：未到自动签收时间。已重复添加自动签收Task成功。";
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
				return;
			}

			// to签收
			doUpdate(jOrder);
		} finally {
			IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
		}
	}

	// 签收订单，失败或出现异常时记录错误到订单更新日志
	private static void doUpdate(JSONObject jOrder) throws Exception {

		String userId = "u_sys";
		// The id is read from the order JSON, not from the task field.
		String orderId = jOrder.optString("id");
		try {
			// Any result state other than "ok" logs the returned message code and description; the
			// order is left as it is.
			JSONObject jDoResult = OrderUtil.ordersSign(orderId, "", userId,
					"超出确认收货时间，系统自动确认收货", null, jOrder);
			if (!"ok".equals(jDoResult.optString("state"))) {
				String logDesc = "超出确认收货时间，系统自动确认收货失败，失败原因：错误码"
						+ jDoResult.optString("message") + "，错误描述："
						+ jDoResult.optString("description");
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
			}

		} catch (Exception e) {
			// Exceptions are printed and logged here rather than rethrown, so exec returns
			// normally after a failed signing.
			e.printStackTrace();
			String logDesc = "执行自动确认收货失败，失败原因：" + e.getMessage();
			OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
		}
	}

}
