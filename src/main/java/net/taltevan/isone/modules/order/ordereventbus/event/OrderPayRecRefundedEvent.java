/*
 * Marks each paid payment record of an order as refunded and adds the refunded amounts to the
 * order totals when the order's overall refund state changes. onEvent checks the order against the
 * configured condition, then asks getOrderHasPaidPayRecIds for the ids of records in state "1"
 * with a non-zero paid amount. Each of those records is switched to state "3", logged, and given a
 * negative pay detail, and then the order is saved. The finally block writes a summary log whether
 * or not the update succeeded, and the handler returns 1 unless an exception escapes before the
 * try.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单：当订单的总退款状态更改后，这里将自动更改所有支付方式的状态为已退款
 */
public class OrderPayRecRefundedEvent implements EventHandler {

	/**
	 * Name this handler reports through getEventName; it is set from outside, and onEvent never
	 * compares its own eventName argument with it.
	 */
	private String eventName;

	/**
	 * Rule string evaluated by OrderRuleHelper.isMatch; when the order does not match, onEvent
	 * changes nothing and returns 1.
	 */
	private String condition;


	@Override
	public int onEvent(String eventName, Map ctx) throws Exception {
		String orderId = (String)ctx.get("order_id");
		String userId = (String)ctx.get("order_update_userId");
		String realName = (String)ctx.get("order_update_userName");
		String time = (String)ctx.get("order_update_time");
		String ip = (String)ctx.get("order_update_ip");

		// A missing order object is thrown to the caller; failures inside the try below are caught
		// and only logged.
		Object jObject =  ctx.get("order_object");
		if (jObject == null) {
			throw new Exception("订单对象为空。");
		}
		JSONObject jOrder = (JSONObject)jObject;

		if (!OrderRuleHelper.isMatch(jOrder ,condition)) {
			return 1;
		}

		List<String> paidPayRecIdList = getOrderHasPaidPayRecIds(jOrder);		//订单已经支付的支付方式ID列表

		// When no record qualifies, the handler returns before the try, so no summary log is
		// written.
		if (paidPayRecIdList == null || paidPayRecIdList.size() == 0) {
			return 1;
		}

		String errMsg = null;
		boolean success = Boolean.FALSE;
		try {
			// Records are looked up in this map by payRecId, using the ids collected by
			// getOrderHasPaidPayRecIds as keys.
			JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jOrder);		//Map<payRecId, payRecInfo>		//某个订单的所有支付列表

			JSONObject jPayRec = null;
			JSONObject jUpdateLog = null;
			String needPayAmount = null;
			String payAmount = null;
			String moneyAmount = null;

			long lPayAmount = 0;							//单个支付方式已经支付的金额				
			long lMoneyAmount = 0;							//单个支付方式需支付的金额
			long lCurRefundTotalPrice = 0;					//此次支付退款总金额

			String paymentName = null;
			String payState = null;
			StringBuffer oldInfo = null;
			StringBuffer newInfo = null;
			String oldPayRecInfo = null;
			JSONObject jPayDetail = null;

			// One timestamp is shared as createTime and payTime by every pay detail added in this
			// run.
			String curTime = String.valueOf(System.currentTimeMillis());

			for (String payRecId : paidPayRecIdList) {
				jPayRec = jPayRecsInfo.optJSONObject(payRecId);
				oldPayRecInfo = jPayRec.toString();

				lPayAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);		//支付方式已经支付的金额
				lMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);		//支付方式需支付的金额

				needPayAmount = OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount);
				payAmount = OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
				moneyAmount = OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.moneyAmount);

				paymentName = jPayRec.optString("paymentName");
				payState = jPayRec.optString("state");

				// The state is checked again on the record taken from the map, and only records
				// still in state "1" add to the refund total.
				if (!payState.equals("1")) {					//只判断支付状态为已支付的付款方式
					continue;
				}

				// Example: two paid records of 500 and 300 give lCurRefundTotalPrice = 800.
				lCurRefundTotalPrice += lPayAmount;

				// The before-snapshot for the log uses the formatted amounts read before any field
				// of the record is changed.
				oldInfo = new StringBuffer();
				oldInfo.append("支付方式：").append(paymentName).append("<BR/>");
				oldInfo.append("支付状态：").append(payState).append("<BR/>");
				oldInfo.append("需付金额：").append(moneyAmount).append("<BR/>");
				oldInfo.append("已付金额：").append(payAmount).append("<BR/>");
				oldInfo.append("待付金额：").append(needPayAmount).append("<BR/>");

				//退款成功则设置支付方式状态为：已退款
				jPayRec.put("tranSerialNo", "商家" + realName +"已确认退款");
				jPayRec.put("state", "3");
				jPayRec.put("stateName", OrderHelper.getPayRecStateName("3"));

				//重置需付金额
				OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, lMoneyAmount);
				OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.refundMoneyAmount, lPayAmount);			//退款金额

				newInfo = new StringBuffer();
				paymentName = jPayRec.optString("paymentName");
				payState = jPayRec.optString("state");

				// The amounts were read before the change, so "待付金额" shows moneyAmount, matching
				// the reset above.
				newInfo.append("支付方式：").append(paymentName).append("<BR/>");
				newInfo.append("支付状态：").append(payState).append("<BR/>");
				newInfo.append("需付金额：").append(moneyAmount).append("<BR/>");
				newInfo.append("已付金额：").append(payAmount).append("<BR/>");
				newInfo.append("已退金额：").append(payAmount).append("<BR/>");
				newInfo.append("待付金额：").append(moneyAmount).append("<BR/>");

				jUpdateLog = new JSONObject();
				jUpdateLog.put("oldValue", oldInfo.toString());
				jUpdateLog.put("newValue", newInfo.toString());
				jUpdateLog.put("description", "由订单总退款状态自动变更支付记录为已退款。");
				jUpdateLog.put("payRecInfo_old", oldPayRecInfo);
				jUpdateLog.put("payRecInfo_new", jPayRec.toString());
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", realName);
				jUpdateLog.put("time", time);

				// This per-record log is added inside the loop, before the order is saved, so it
				// stays in place even if a later step fails.
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);		//添加订单更改日志

				// The refund is written as a pay detail with a negative paid amount (-lPayAmount)
				// and attached to the record by OrderUtil.setPayDetails.
				jPayDetail = new JSONObject();
				jPayDetail.put("payRecId", jPayRec.optString("payRecId"));
				jPayDetail.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
				jPayDetail.put("paymentId", jPayRec.optString("paymentId"));
				jPayDetail.put("paymentName", paymentName);

				jPayDetail.put("tranSerialNo", "商家" + realName +"已确认退款");
				jPayDetail.put("state", "3");
				jPayDetail.put("stateName", OrderHelper.getPayRecStateName("3"));
				jPayDetail.put("createTime", curTime);
				jPayDetail.put("payTime", curTime);

				OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, -lPayAmount);
				OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.needPayMoneyAmount, lMoneyAmount);
				OrderUtil.setPayDetails(jPayRec, jPayDetail, userId);
			}

			JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
			long totalOrderRefundPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRefundPrice);			//订单总退款金额
			long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);			//订单总需付金额

			// Both totals rise by the refund sum. For example, refund 0 and need-pay 0 with an 800
			// refund become 800 and 800.
			totalOrderRefundPrice += lCurRefundTotalPrice;
			totalOrderNeedPayPrice += lCurRefundTotalPrice;

			OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
			OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRefundPrice, totalOrderRefundPrice);

			// success becomes true only after this save returns, so a failed save takes the
			// failure branch in finally.
			IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

			success = Boolean.TRUE;

		} catch(Exception ex) {
			// The stack text is kept for the failure log, and the exception is not rethrown.
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
		}  finally {
			// Summary log: type OLT120 with the error text on failure, and OLT105 on success.
			JSONObject jUpdateLog = new JSONObject();
			jUpdateLog.put("ip", ip);
			jUpdateLog.put("userId", userId);
			jUpdateLog.put("realName", realName);
			jUpdateLog.put("updateMid", "head_merchant");
			jUpdateLog.put("updateMerName", "系统平台");
			jUpdateLog.put("time", time);
			jUpdateLog.put("description", "当订单的总退款状态变更后，将自动变更所有支付记录为已退款。");
			jUpdateLog.put("oldValue", "");

			if (!success) {
				jUpdateLog.put("newValue", "自动变更支付记录为已退款失败：<BR/>" + errMsg);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
			} else {
				jUpdateLog.put("newValue", "自动变更支付记录为已退款成功");
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
			}
		}

		return 1;
	}

	/**
	 * 取得订单已付款的支付方式ID列表。
	 */
	private List<String> getOrderHasPaidPayRecIds(JSONObject jOrder) throws Exception {
		// Returns an empty list, never null, when the order or its pay-record array is missing.
		List<String> paidPayRecList = new Vector<String>();

		if (jOrder == null) {
			return paidPayRecList;
		}

		JSONArray payRecArray = OrderUtil.getPayRecArrayInfo(jOrder);

		if (payRecArray == null) {
			return paidPayRecList;
		}

		long allPayRecMoneyAmount = 0;

		int length = payRecArray.length();

		JSONObject jPayRec = null;
		String payState = null;
		String payRecId = null;

		for (int i = 0; i < length; i++) {
			jPayRec = payRecArray.optJSONObject(i);

			payState = jPayRec.optString("state");

			// A record is skipped if its state is blank or not "1", if its paid amount is zero, or
			// if its payRecId is blank.
			if(StringUtils.isBlank(payState) || !payState.equals("1")) {
				continue ;
			}

			if (OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount) == 0) {		//已支付金额为0的暂时不用处理
				continue;
			}

			payRecId = jPayRec.optString("payRecId");
			if (!StringUtils.isBlank(payRecId)) {
				paidPayRecList.add(payRecId);
			}
		}

		return paidPayRecList;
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

	public void setCondition(String condition) {
		this.condition = condition;
	}

}
