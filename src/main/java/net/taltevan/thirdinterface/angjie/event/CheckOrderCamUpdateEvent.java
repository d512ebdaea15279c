/*
 * Guards order modifications: for an order matching the rule condition with ERP docking set to
 * "2", it asks the ERP for the order's status by its aliasCode. It aborts the change by rethrowing
 * when the query reports failure or the order is already past a modifiable state. Each call that
 * passes the rule check writes an order log in finally, OLT119 with the stack message on failure
 * and OLT123 otherwise. OLT123 is written even when docking is not "2" and no query ran.
 */
package net.taltevan.thirdinterface.angjie.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CheckOrderCamUpdateEvent implements EventHandler{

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
		if(!OrderRuleHelper.isMatch(jOrder, condition)) {
			return 1;
		}
		// A null docking value throws at third.equals, which is logged as OLT119 and rethrown.
		String third = MerchantSysArgumentUtil.getThirdERPDocking();
		String errMsg = null;
		String success = "false";
		String result = "";
		try {
			if(third.equals("2")){
				JSONObject queryBill = new JSONObject();
				queryBill.put("billType", "订单");
				queryBill.put("id", jOrder.optString("aliasCode"));
				result = IsoneModulesEngine.angJieOrderInfoService.getOrderStatusWithAngjieERP(queryBill.toString());
				// A reply that is not valid JSON throws here and is treated as a failed
				// modification.
				JSONObject jResult = new JSONObject(result);
				// optString yields an empty string when strRet is absent, so a missing flag fails
				// the check below and the raw reply becomes the error message.
				success = jResult.optString("strRet");
				if(!success.equals("true")){
					throw new Exception(result);
				}else{
					// reject the update once the ERP has shipped or the order is signed for
					JSONObject billStatus = jResult.optJSONObject("billStatus");
					// Without a billStatus object the status check is skipped and the update is
					// allowed.
					if(billStatus != null){
						String cStatus = billStatus.optString("cStatus");
						if(cStatus.equals("2")||cStatus.equals("3")){
							throw new Exception("订单已出库或已签收，不允许修改");
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
			// Rethrowing after capturing the message lets the caller stop the modification, while
			// finally still records the failure log.
			throw ex;
		} finally{
			JSONObject jUpdateLog = new JSONObject();
			jUpdateLog.put("ip", ip);
			jUpdateLog.put("userId", userId);
			jUpdateLog.put("realName", realName);
			jUpdateLog.put("updateMid", "head_merchant");
			jUpdateLog.put("updateMerName", "系统平台");
			jUpdateLog.put("time", time);
			jUpdateLog.put("description", "订单修改。");
			jUpdateLog.put("oldValue", "");
			if(StringUtils.isNotBlank(errMsg)){
				jUpdateLog.put("newValue", "订单修改失败，原因："+errMsg);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT119, jUpdateLog);					
			}else{
				jUpdateLog.put("newValue", "订单修改成功。");
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT123, jUpdateLog);
			}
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
