/*
 * Schedules a delayed task that gives the buyer an order's integral amount, then writes an order
 * log entry. onEvent reads the order JSON and operator fields from the context map. It stops
 * early, returning 1, when any of these hold: the rule condition fails, the after-service check
 * returns true, the give amount is zero, integral was already given, or the merchant's can-give
 * state is "0". Otherwise it submits a GiveIntegralTask to run at now plus the configured delay. A
 * finally block then logs success as OLT118 or failure as OLT120.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.tasks.order.GiveIntegralTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 将订单赠送会员积分的任务加入延迟队列，并记录订单日志。
 */
@SuppressWarnings({ "rawtypes" })
public class OrderGiveIntegralToUserEvent implements EventHandler {
	private String eventName;
	private String condition;

	@Override
	public int onEvent(String eventName, Map ctx) throws Exception {

		// Only order_object is required; the id and operator fields may be null and are copied
		// into the log as they are.
		String orderId = (String) ctx.get("order_id");

		String userId = (String) ctx.get("order_update_userId");
		String realName = (String) ctx.get("order_update_userName");
		String time = (String) ctx.get("order_update_time");
		String ip = (String) ctx.get("order_update_ip");

		Object jObject = ctx.get("order_object");
		// A missing order object is the only case that throws; every other path returns 1.
		if (jObject == null) {
			throw new Exception("订单对象为空。");
		}
		JSONObject jOrder = (JSONObject) jObject;
		// 判断订单是否满足事件条件
		if (!OrderRuleHelper.isMatch(jOrder, condition)) {
			return 1;
		}
		
		// Orders for which the after-service check returns true are skipped without writing a log
		// entry.
		if (IsoneOrderEngine.afterService.checkBarter2NewOrderNotGiveIntegral(jOrder)) {
			return 1;
		}
		String errMsg = null;
		
		// The formatted amount is kept for the success log text, while the long value decides
		// whether anything is given.
		String integralGivePrice = "0";
		JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
		/* 获取订单下发给会员的积分金额 */
		long lIntegralGivePrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
		integralGivePrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
		// A zero amount ends the event with no task and no log entry.
		if (lIntegralGivePrice == 0l) {
			// 如果为0,不做任何操作.
			return 1;
		}
		

		// 判断是否已经下发积分
		if (OrderUtil.hasGiveUserIntegralOfOrder(jOrder)) {
			return 1;
		}
		// 获取商家信息.判断商家是否允许赠送积分.
		String merchantId = jOrder.optString("merchantId");
		// Merchant lookup errors are only printed, so the give goes ahead when the merchant cannot
		// be read.
		try {
			if (StringUtils.isNotBlank(merchantId)) {
				JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
				if (jMerchant != null) {
					String state = MerchantValueUtil.getCanGiveIntegralState(jMerchant);
					//判断商家是否允许赠送积分
					if(state == "0" || "0".equals(state)){
						return 1;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String accountTypeName = AccountTypeUtil.getShoppingIntegralName();// 获取积分名称
		try {
			GiveIntegralTask task = new GiveIntegralTask();
			task.setOrderId(orderId);
			// 下发时间
			Map<String, Long> orderType_merId2leftTime = new HashMap<String, Long>();
			long leftTime = getLeftTime(jOrder, orderType_merId2leftTime);
			// The task runs at an absolute time. For example, a configured delay of 86400 seconds
			// gives a leftTime of 86,400,000 ms, so the task runs one day from now.
			IsoneJobsEngine.taskRunner.submit(task, System.currentTimeMillis() + leftTime);

		} catch (Exception ex) {
			ex.printStackTrace();
			// An exception here is not rethrown; it only sets errMsg, which selects the failure
			// log entry.
			errMsg = ExceptionUtil.getStackMsg(ex);
		} finally {

			JSONObject jUpdateLog = new JSONObject();
			jUpdateLog.put("ip", ip);
			jUpdateLog.put("userId", userId);
			jUpdateLog.put("realName", realName);
			jUpdateLog.put("updateMid", "head_merchant");
			jUpdateLog.put("updateMerName", "系统平台");
			jUpdateLog.put("time", time);
			jUpdateLog.put("description", "完成订单赠送" + accountTypeName + "给会员（加入赠送队列）。");
			jUpdateLog.put("oldValue", "");
			// The finally block always writes exactly one entry for orders that reach the task
			// step: OLT120 with the stack text, or OLT118 with the amount to give.
			if (StringUtils.isNotBlank(errMsg)) {
				jUpdateLog.put("newValue", "完成订单赠送" + accountTypeName + "给会员（加入赠送队列）失败，原因：" + errMsg);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
			} else {
				jUpdateLog.put("newValue", "完成订单赠送" + accountTypeName + "给会员（加入赠送队列）成功，待赠送" + accountTypeName + "额为："
						+ integralGivePrice);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
			}
		}
		return 1;
	}

	/**
	 * 获取赠送积分的延迟时间（毫秒）
	 * 
	 * @param jOrder
	 * @param orderType_merId2leftTime
	 * @return
	 * @throws Exception
	 */
	private static long getLeftTime(JSONObject jOrder, Map<String, Long> orderType_merId2leftTime) throws Exception {
		// The key joins the order type name and the seller id with an underscore; an entry already
		// in the map is reused.
		String key = OrderUtil.getOrderType(jOrder).name() + "_" + OrderUtil.getSellerId(jOrder);
		if (!orderType_merId2leftTime.containsKey(key)) {
			long orderTypeLeftTime = OrderSystemArgusUtil.getOrderGiveIntegralTime(jOrder);
			// The configured value is in seconds and is converted to milliseconds in long
			// arithmetic.
			orderTypeLeftTime = orderTypeLeftTime * 1000;
			orderType_merId2leftTime.put(key, orderTypeLeftTime);
		}
		return orderType_merId2leftTime.get(key);
	}

	@Override
	public String getEventName() {
		return this.eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getCondition() {
		return condition;
	}

	// onEvent evaluates this condition against every order before anything else is done.
	public void setCondition(String condition) {
		this.condition = condition;
	}

}
