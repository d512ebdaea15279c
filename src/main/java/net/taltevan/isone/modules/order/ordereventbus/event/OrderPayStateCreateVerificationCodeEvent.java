/*
 * Queues a paid order for sending verification codes. onEvent reads the order from the context and
 * checks it against the configured condition, the pay state and the items. It returns 1 on every
 * path except a missing order object, which throws.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.order.task.OrderPaidAfterSendValidateCodeTask;

import org.json.JSONObject;

/**
 *
 * 订单支付状态事件处理类(订单支付成功后将订单加入发送验证码的任务队列)
 * */
public class OrderPayStateCreateVerificationCodeEvent implements EventHandler {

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

		if (!OrderRuleHelper.isMatch(jOrder, condition)) {
			return 1;
		}
		// The task is queued only when the pay state is p201, not merely when any pay-state event
		// fires.
		JSONObject states = OrderUtil.getStates(jOrder);
		OrderState payState = OrderUtil.getPayStateValue(states);
		if (!OrderState.p201.equals(payState)) { // 只有支付状态为已支付时才加入任务队列
			return 1;
		}
		// An order with no "items" object, or an empty one, is not queued.
		JSONObject jItems = jOrder.optJSONObject("items");
		if (null == jItems || jItems.length() < 1) {
			return 1;
		}
		try {
			// A failure to queue is printed and written to the order log. The event still returns
			// 1, so the payment that fired it stands.
			OrderPaidAfterSendValidateCodeTask.addTaskQueue(orderId);
		} catch (Exception e) {
			e.printStackTrace();
			OrderUpdateLogHelper.addErrorLog(orderId, userId, ip, "已支付的订单加入发送验证码任务失败：" + e.getMessage());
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
