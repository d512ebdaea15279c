/*
 * Pays the wallet share of a matching order. It reads cardPayPrice from the order's price info,
 * deducts it from the user's prepaid wallet even if the balance would go negative, records on the
 * order whether the deduction was applied, and logs the result. A failure is logged and then
 * rethrown to the caller. A card price of zero or less skips both the deduction and the log entry.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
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
 * 积分兑换订单使用预存款支付.
 * 
 */
public class BarterOrderUseEWalletEvent implements EventHandler {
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
		if (!OrderRuleHelper.isMatch(jOrder, condition)) return 1;

		String errMsg = null;
		// Both start at zero so that, if reading the price info throws, the finally block sees 0
		// and writes no log, while the exception still propagates.
		String sCardPayPrice = "0";
		long cardPayPrice = 0;

		try {
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

			cardPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardPayPrice);
			sCardPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.cardPayPrice);

			if (cardPayPrice > 0) {  //& 实际支付的预存款大于0时，真正的支付预存款。
				boolean doneReduceEWallet = OrderAddHelper.reduceUserEWalletAllowNagative(jOrder, cardPayPrice,
						"会员下单使用预存款支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder));
				// The applied flag is stored before the failure check, so a refused deduction
				// leaves false on the order before the exception is thrown.
				OrderAddHelper.setApplyEWalletPay(jOrder, doneReduceEWallet);
				if (!doneReduceEWallet)
					throw new OrderAddFailureException("119");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// errMsg carries the stack message into the failure log OLT120; rethrowing the same
			// exception keeps its type for the caller.
			errMsg = ExceptionUtil.getStackMsg(ex);
			throw ex;
		} finally {
			if (cardPayPrice > 0) {
				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", realName);
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", time);
				jUpdateLog.put("description", "用户下单使用预存款支付。");
				jUpdateLog.put("oldValue", "");

				if (StringUtils.isNotBlank(errMsg)) {
					jUpdateLog.put("newValue", "用户下单使用预存款支付失败，原因：" + errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
				} else {
					// Reached only when cardPayPrice is above zero and no exception occurred, so
					// the amount shown is the one actually deducted.
					jUpdateLog.put("newValue", "用户下单使用预存款支付成功，金额为：" + sCardPayPrice);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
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
