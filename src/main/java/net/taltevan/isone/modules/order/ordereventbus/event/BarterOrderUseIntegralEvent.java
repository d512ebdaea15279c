/*
 * Pays the points share of a matching order. It reads integralPayPrice from the order's price
 * info, deducts it from the user's integral balance even if that would go negative, marks on the
 * order whether the deduction was applied, and logs the result. The account type's display name is
 * looked up once and used in the deduction note and in both log texts. Failures are logged and
 * rethrown; a price of zero or less skips both the deduction and the log.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAddFailureException;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 积分兑换订单使用积分支付.
 * 
 */
public class BarterOrderUseIntegralEvent implements EventHandler {

	private String eventName;
	private String condition;

	public int onEvent(String eventName, Map ctx) throws Exception {

		String orderId = (String) ctx.get("order_id");
		String userId = (String) ctx.get("order_update_userId");
		String realName = (String) ctx.get("order_update_userName");
		String time = (String) ctx.get("order_update_time");
		Object jObject = ctx.get("order_object");
		String ip = (String) ctx.get("order_update_ip");

		if (jObject == null)
			throw new Exception("订单对象为空。");
		JSONObject jOrder = (JSONObject) jObject;

		if (!OrderRuleHelper.isMatch(jOrder, condition))
			return 1;

		// Fetched before the try, so the finally block can use it in the log text whether the
		// payment succeeds or fails.
		String accountTypeName = AccountTypeUtil.getShoppingIntegralName();

		String errMsg = null;
		String sIntegralPayPrice = "0";
		// The zero defaults mean that an exception from getPriceInfo or the price readers leaves
		// integralPayPrice at 0, so no log is written, though the exception still propagates.
		long integralPayPrice = 0;
		try {
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

			integralPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralPayPrice);
			sIntegralPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.integralPayPrice);

			// 扣除用户积分
			if (integralPayPrice > 0) { // & 实际支付的积分大于0时，扣除用户积分。
				boolean doneReduceIntegral = OrderAddHelper.reduceUserIntegralAllowNagative(jOrder, integralPayPrice,
						"会员下单使用" + accountTypeName + "支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder));
				// Recording the flag before the check means a refused deduction still leaves false
				// on the order when OrderAddFailureException is thrown and then caught below.
				OrderAddHelper.setApplyIntegralPay(jOrder, doneReduceIntegral);
				if (!doneReduceIntegral)
					throw new OrderAddFailureException("166");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
			// Rethrows after capturing the stack message, so the caller sees the original failure
			// and the finally block logs it as OLT120.
			throw ex;
		} finally {
			if (integralPayPrice > 0) {
				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", realName);
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", time);
				jUpdateLog.put("description", "用户下单使用" + accountTypeName + "支付。");
				jUpdateLog.put("oldValue", "");

				if (StringUtils.isNotBlank(errMsg)) {
					jUpdateLog.put("newValue", "用户下单使用" + accountTypeName + "支付失败，原因：" + errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog); // 订单日志
				} else {
					// Reached only when the deduction ran without error, so the logged amount is
					// the formatted integralPayPrice that was deducted.
					jUpdateLog.put("newValue", "用户下单使用" + accountTypeName + "支付成功，" + accountTypeName + "额为：" + sIntegralPayPrice);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog); // 订单日志
				}
			}

		}
		return 1;

	}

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
