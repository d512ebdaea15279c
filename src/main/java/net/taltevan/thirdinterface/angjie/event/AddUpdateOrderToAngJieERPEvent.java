/*
 * Order event handler that, once an order matches the configured rule condition, decides whether
 * it counts as paid and, when the merchant's third-party ERP docking setting is "2", queues it for
 * an ERP update and writes an order log of the outcome. The paid check only tightens for pay type
 * "300", and virtual orders never count as paid. After the ERP step, every matched order is also
 * added to the third-party CRM queue, whose failures are only printed. The eventName and condition
 * fields are set through setters before onEvent runs.
 */
package net.taltevan.thirdinterface.angjie.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AddUpdateOrderToAngJieERPEvent implements EventHandler {

	private String eventName;
	/**
	 * Rule expression handed to OrderRuleHelper.isMatch; an order that does not match makes
	 * onEvent do nothing.
	 */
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
		if(!OrderRuleHelper.isMatch(jOrder, condition)) {
			// Returning 1 here skips both the ERP queue and the CRM queue for this order.
			return 1;
		}
		// only fully paid, non-virtual orders are pushed to the ERP queue
		boolean checkPaid = true;
		// Failures here are printed and mark the order as not paid, so it is not pushed to the
		// ERP queue.
		try{
			String payType = OrderUtil.getOrderPayType(jOrder);
			if(payType.equals("300")){
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
				long orderRealMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
				long totalNeedPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
				// Example: real price 10000 and need-pay 0 keeps the order paid; need-pay 500
				// means money is still owed, so it is not pushed.
				if(orderRealMoneyAmount<0 || totalNeedPayMoneyAmount>0){
					checkPaid = false;
				}
			}
			OrderType orderType = OrderUtil.getOrderType(jOrder);
			if("virtual".equals(orderType.name())){
				checkPaid = false;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			checkPaid = false;
		}
		// A null docking value makes third.equals throw inside the next try, so a paid order then
		// gets an OLT120 failure log instead of being queued.
		String third = MerchantSysArgumentUtil.getThirdERPDocking();
		String errMsg = null;
		try {
			// The ERP queue is used only when docking is "2".
			if(third.equals("2") && checkPaid){
				IsoneInteractionEngine.interactionService.addRecordOrder(orderId, "update");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
		} finally{
			// Logging in finally records both outcomes: a non-blank errMsg logs OLT120, otherwise
			// OLT123. Nothing is logged when the order was neither queued nor failed to queue.
			if(checkPaid && ("2".equals(third) || StringUtils.isNotBlank(errMsg))) {
				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", ip);
				jUpdateLog.put("userId", userId);
				jUpdateLog.put("realName", realName);
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", time);
				jUpdateLog.put("description", "订单加入对接到ERP系统队列。");
				jUpdateLog.put("oldValue", "");
				if(StringUtils.isNotBlank(errMsg)){
					jUpdateLog.put("newValue", "订单加入对接到ERP队列失败，原因："+errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);					
				}else{
					jUpdateLog.put("newValue", "订单加入对接到ERP队列成功。");
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT123, jUpdateLog);
				}
			}
		}
		try {
			// Runs for every matched order, whatever the paid check or docking setting; the order
			// id is passed as both arguments.
			IsoneModulesEngine.addOrderToThirdCRMService.addQueue(orderId,orderId);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached whenever no exception escaped; a missing order object or a failing log write
		// still propagates to the caller.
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
