/*
 * Releases the hold on an order that is currently held, when the configured rule condition
 * matches. If the order is held, its alias code and the rebuildPackOrder setting are sent with the
 * seller id to the interaction service. On a successful reply the order's hold sign is cleared.
 * Otherwise the order is flagged as needing release and its id is recorded with that service.
 * Exceptions are rethrown wrapped with eventDesc. The finally block logs OLT120 only for a held
 * order whose release did not succeed; orders that are not held cause no call and no log.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对已挂起的订单进行解挂操作，失败时记录订单日志。
 */
@SuppressWarnings({ "rawtypes" })
public class OrderHandleOffEvent implements EventHandler {
	private String eventName;
	private String condition;
	// eventDesc prefixes both the wrapped exception message and the log text.
	private String eventDesc;
	// The value is passed unchanged as the rebuildType of the request entry.
	private String rebuildPackOrder;
	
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
		// 判断订单是否满足事件条件
		if (!OrderRuleHelper.isMatch(jOrder, condition)) {
			return 1;
		}

		String errMsg = null;

		// needReturn marks that the order was held, so a log decision is due; isOrderHandOff holds
		// the service's success flag.
		boolean needReturn = Boolean.FALSE;
		boolean isOrderHandOff = Boolean.FALSE;
		try {
			if (OrderSignUtil.isOrderHoldOn(jOrder)) {
				needReturn = Boolean.TRUE;
				// The service takes an array; here it always holds one entry, for this order.
				JSONArray jOrderAliasCodes = new JSONArray();
				String sellerId = OrderUtil.getSellerId(jOrder);
				JSONObject jAliasCodeInfo = new JSONObject();
				
				jAliasCodeInfo.put("aliasCode", OrderUtil.getOrderAliasCode(jOrder));
				jAliasCodeInfo.put("rebuildType", rebuildPackOrder);
				jOrderAliasCodes.put(jAliasCodeInfo);
				JSONObject jHandOnResult = IsoneInteractionEngine.interactionService.handOffOrder(jOrderAliasCodes,
						sellerId);
				// optBoolean yields false when "success" is absent, so such a reply counts as a
				// failure.
				isOrderHandOff = jHandOnResult.optBoolean("success");
				if(isOrderHandOff){
					OrderSignUtil.holdOffOrder(jOrder);
				} else {
					// A refused release does not throw; the order is marked for a later release
					// and recorded with the interaction service instead.
					OrderSignUtil.doOrderNeedHoldOff(jOrder, Boolean.TRUE);
					IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
			// The finally block runs before this rethrow, so a failure raised before a successful
			// reply is logged with errMsg as the reason.
			throw new Exception(eventDesc + "解挂订单。", ex);
		} finally {
			if (needReturn) {
				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", realName);
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", time);
				jUpdateLog.put("description", eventDesc + "解挂订单。");
				jUpdateLog.put("oldValue", "");
				// A successful release writes no log entry; only failures are recorded.
				if (!isOrderHandOff) {
					jUpdateLog.put("newValue", eventDesc + "解挂订单失败，原因：" + errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
				}

			}
		}
		// Matched, skipped and not-held orders all return 1.
		return 1;
	}

	public String getRebuildPackOrder() {
		return rebuildPackOrder;
	}

	public void setRebuildPackOrder(String rebuildPackOrder) {
		this.rebuildPackOrder = rebuildPackOrder;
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

	public String getEventDesc() {
		return eventDesc;
	}

	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}

}
