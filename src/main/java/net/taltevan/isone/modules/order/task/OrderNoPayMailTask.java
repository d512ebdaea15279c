/*
 * Sends payment-reminder notices for unpaid orders whose pay type is "300". addTaskQueue checks
 * the pay type and process state, then takes the reminder time from the order's creation time plus
 * the head_merchant orderAutoWarnTime_all value and schedules a task. exec reloads the order and
 * rechecks it with isNeedSendPayEmail (process p100 and pay p200). It then builds the order label
 * and sends notice_50700 to the buyer with the seller id, logging the outcome.
 */
package net.taltevan.isone.modules.order.task;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 发支付提示短信。
 * */

public class OrderNoPayMailTask implements ITask {

	/**
	 * addTaskQueue stores just the order id here; exec uses only the text before the first comma.
	 */
	private String params;

	@Override
	public void init(String params) throws Exception {
		this.params = params;
	}

	@Override
	public String getParams() throws Exception {
		return params;
	}

	/**
	 * 
	 * 向任务队列添加支付提示短信信息。
	 * */
	public static void addTaskQueue(String orderId) throws Exception {

		if (StringUtils.isBlank(orderId)) {
			return;
		}
		
		JSONObject jOrder=IsoneOrderEngine.orderService.getOrder(orderId);

		String payType=OrderUtil.getOrderPayType(jOrder);
		if(!payType.equals("300")){
			return;
		}

		JSONObject states = OrderUtil.getStates(jOrder);
		OrderState processState = OrderUtil.getProcessStateValue(states);

		// Orders whose process state is p201 are not scheduled.
		if (processState.equals(OrderState.p201)) {
			return;
		}

		// -1 means no order type, a blank setting, or a failure while computing the time.
		long autoMailTime = getOrderAutoMailTime(jOrder);
		if (autoMailTime == -1)
			return;

		OrderNoPayMailTask task = new OrderNoPayMailTask();
		task.init(orderId);
		IsoneJobsEngine.slowTaskRunner.submit(task, autoMailTime);
	}

	@Override
	public void exec() throws Exception {

		// For example "o1 ,x" yields "o1 "; it is checked for blankness, then trimmed before the
		// lookup.
		String[] args = params.split(",");
		String orderId = args[0];
		if (StringUtils.isBlank(orderId)) {
			return;
		}

		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId.trim());
		// The order is rechecked because its state may have changed since scheduling.
		if (!isNeedSendPayEmail(jOrder)) {
			OrderUpdateLogHelper.addErrorLog(orderId, "u_sys",
					"执行发送支付提醒短信终止，原因是：订单为非【待审核、待支付】状态");
			return;
		}

		JSONObject jLabel = NoticeTemplateUtil.getOrderLabel(jOrder);
		// With no label, nothing is sent and nothing is logged.
		if (jLabel == null) {
			return;
		}

		IsoneModulesEngine.noticeTrigger.sendNotice(
				OrderUtil.getBuyerId(jOrder), "notice_50700",
				OrderUtil.getSellerId(jOrder), jLabel);
		OrderUpdateLogHelper.addErrorLog(orderId, "u_sys","发送支付提醒短信成功");
	}

	/**
	 * 获取订单自动发送短信提醒时间
	 * */
	public static long getOrderAutoMailTime(JSONObject jOrder) {
		// -1 is the "do not schedule" result returned on every early exit.
		long mailTime = -1;
		try {

			long createTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
			OrderType orderType = OrderUtil.getOrderType(jOrder);
			// The order type is only checked for presence; the delay setting is the same for all
			// types.
			if (orderType == null)
				return mailTime;
			String argValue;
	
			argValue = SysArgumentUtil
			.getSysArgumentStringValue(
			"head_merchant",
			"col_sysargument_order",
			"orderAutoWarnTime_all");
			
			if (!StringUtils.isBlank(argValue)) {
				// For example "1800" gives 1,800,000 ms after creation; a non-numeric value throws
				// NumberFormatException, which is caught, so -1 is returned.
				mailTime = Long.valueOf(argValue) * 1000 + createTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailTime;
	}

	/**
	 * 是否发送支付提醒短信
	 * */
	public static boolean isNeedSendPayEmail(JSONObject jOrder) throws Exception {
		
		
		String payType=OrderUtil.getOrderPayType(jOrder);
		if(!payType.equals("300")){
			return false;
		}
		
		JSONObject states = OrderUtil.getStates(jOrder);
		OrderState processState = OrderUtil.getProcessStateValue(states);
		OrderState payState = OrderUtil.getPayStateValue(states);

		// Both states must match; an order that is pending review but already paid gets no
		// reminder.
		if (processState.equals(OrderState.p100)
				&& payState.equals(OrderState.p200)) {
			return true;
		}

		return false;
	}
}
