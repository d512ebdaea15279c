/*
 * Applies rule-driven automatic state changes to an order and then does follow-up work on it.
 * doOrderStateAutoDeal runs each matching auto-deal rule through doOrderStateChange, which fires
 * the target state's before event, writes and persists the new state, logs it and fires the after
 * event. A rule flagged toAutoDealNext re-enters doOrderStateAutoDeal with the updated order, so
 * chained transitions run one after another. After the rules, even when they fail, the stored
 * order is checked for ERP interaction and its list columns are recomputed. A failing rule is
 * caught and recorded in the order log rather than thrown.
 */
package net.taltevan.isone.modules.order.orderrule;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.IOrderService;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderListDispatchUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单自动状态调整 工具类
 */
public class OrderStateAutoDealHelper {

	static Log log = LogFactory.getLog(OrderStateAutoDealHelper.class);

    /**
     * Wraps any exception from the rule run and rethrows it, but the finally block still runs the
     * ERP check and column dispatch, so those happen on failure too.
     */
    public static void doOrderStateAutoDeal(HttpServletRequest request,JSONObject jOrder, String userId, String desc) throws Exception{
    	
  	  try{
			doRealOrderStateAutoDeal(request,jOrder,userId,desc);
		}
		catch(Exception ex){
			log.info("自动调整订单状态失败。",ex);
			throw new Exception("自动调整订单状态失败。",ex);
		}
		finally{
			
			String orderId = jOrder.optString("id");
			// Re-reads the order from the service rather than using jOrder, so the check sees
			// whatever the rules just persisted.
			orderCancelPayRecPaid(IsoneOrderEngine.orderService.getOrder(orderId),orderId);
			
			// 根据 新的 jOrder 计算最新的订单字段列表
			try{
				// Dispatch errors are logged and swallowed so they never replace the outcome of
				// the rule run.
				OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder, userId);
			}
			catch(Exception ex){
				log.info("自动调整订单状态后分派订单栏目失败。",ex);
				ex.printStackTrace();
			}

		}
     
  }

  /**
   * Rules run in array order against the same jOrder, so each later rule sees the states written
   * by earlier ones; entries that are not JSON objects are skipped.
   */
  public static void doRealOrderStateAutoDeal(HttpServletRequest request,JSONObject jOrder, String userId, String desc) throws Exception{
	  
	  JSONArray jMatchStateAutoDealRule = OrderRuleUtils.getMatchStateAutoDealRuleArray(jOrder);
	  
	  if(jOrder == null || jMatchStateAutoDealRule == null ) {
		  return ;
	  }
	  
	  int length = jMatchStateAutoDealRule.length();
	  JSONObject jsonObject = null;
	  for(int i=0;i<length;i++){
				jsonObject = jMatchStateAutoDealRule.optJSONObject(i);
				if(jsonObject != null){
				 doOrderStateChange(request,jOrder, jsonObject, userId, desc);
		 }
		 }
  }
	  
	  
	  
  /**
   * isDoneOK is set true on every deliberate early exit, so the finally block writes a failure log
   * only when an exception interrupted the change.
   */
  private static void doOrderStateChange(HttpServletRequest request,JSONObject jOrder, JSONObject jAutoDealRule,String userId, String desc) {
		  
	 boolean isDoneOK = Boolean.FALSE;
	 String errMsgDetail = null;
	 String errMsg = "";
	 String ip = "";
	 
	 OrderStateType stateType = null;
	 OrderState toState = null;
	 OrderState fromState = null;
	 String orderId = null;
     // Captured once so the event map and any failure log carry the same timestamp.
     String updateTime = String.valueOf(System.currentTimeMillis());
   try{
	   
	   ip=getRequestIP(request);
	   
	   
	   String sToStateType = jAutoDealRule.optString("toStateType");
	   String sToState = jAutoDealRule.optString("toState");
	   
	   boolean bDoAutoDealNext = jAutoDealRule.optBoolean("toAutoDealNext",Boolean.FALSE.booleanValue());
	   
	   // A rule missing either target field is treated as a no-op, not a failure.
	   if(StringUtils.isBlank(sToStateType) || StringUtils.isBlank(sToState)){
		   isDoneOK = Boolean.TRUE;
		   return ;
	   }
	   
	   // An unknown name makes valueOf throw, which lands in the catch below and produces a
	   // failure log.
	   stateType = OrderStateType.valueOf(sToStateType);
	   toState = OrderState.valueOf(sToState);
	   
	   if(stateType == null || toState == null){
		   isDoneOK = Boolean.TRUE;
		   return ;
	   }
	   
	   orderId = OrderUtil.getOrderId(jOrder);
     IOrderService orderService = IsoneOrderEngine.orderService; 
     JSONObject jOldOrder = orderService.getOrder(orderId);
   
	   // The current state comes from the stored order; if it already equals the target nothing
	   // happens, which also ends a toAutoDealNext chain.
	   fromState = stateType.getState(jOldOrder);
	   if(fromState == toState){
		   isDoneOK = Boolean.TRUE;
		   return ;
	   }
	   
	   // The same map is passed to both the before and the after event of the target state.
	   Map orderEventMaps = new ConcurrentHashMapExt();
	   orderEventMaps.put("order_id", orderId);
	   orderEventMaps.put("order_object", jOrder);
	   orderEventMaps.put("order_update_userId", userId);
	   orderEventMaps.put("order_update_userName", getUserRealName(userId));
	   orderEventMaps.put("order_update_time", updateTime);
	   orderEventMaps.put("order_update_ip", ip);
	   
	   orderEventMaps.put("order_request", request);
	   
	   orderEventMaps.put("order_state_type",stateType);
	   orderEventMaps.put("order_from_state",fromState);
	   orderEventMaps.put("order_to_state",toState);
	   // Runs before the state is written, so an exception here aborts the change with nothing
	   // persisted.
	   toState.doAutoBeforeEvent(orderEventMaps);
	   
	   // The new state is set in memory first and then saved with the whole order object.
	   OrderUtil.updateStateValue(jOrder, stateType, toState, userId);
	   
       IsoneOrderEngine.orderService.updateOrder(orderId,jOrder,userId);
	   
	   // The success log is written before the after event, so if that event throws, the change
	   // stays saved and logged while a failure log is also added.
	   saveOrderStateAutoDealLog(request,orderId, stateType, fromState, toState, userId, desc);
	   
	   toState.doAutoAfterEvent(orderEventMaps);
	   
	   if(bDoAutoDealNext){
		   // The nested call looks up matching rules again for the updated order and runs its own
		   // ERP check and dispatch; its wrapped exception is caught here and logged as this
		   // rule's failure.
		   doOrderStateAutoDeal(request,jOrder,userId,desc);
	   }
	   
	   isDoneOK = Boolean.TRUE;
   }
   catch(Exception ex){
	   errMsg = ex.getMessage();
	   errMsgDetail =ExceptionUtil.getStackMsg(ex);
	   log.info("自动订单状态变更异常，状态自动转变规则为：" + jAutoDealRule);
	   ex.printStackTrace();
   }
   finally{
	   try{
		   if(!isDoneOK){
			   JSONObject jUpdateLog = new JSONObject();
	    	   jUpdateLog.put("ip", ip);
	    	   jUpdateLog.put("userId", userId);
	    	   jUpdateLog.put("realName", getUserRealName(userId));
	    	   jUpdateLog.put("updateMid", "head_merchant");
	    	   jUpdateLog.put("updateMerName", "系统平台");
	    	   jUpdateLog.put("time", updateTime);
	    	   jUpdateLog.put("description", "系统平台自动调整订单状态失败，失败信息为：" +  errMsg);
	    	   jUpdateLog.put("descriptionDetail", errMsgDetail);
	    	   // 状态可能在解析前就已失败，此时为 null
	    	   jUpdateLog.put("newValueId", toState == null ? null : toState.name());
	    	   jUpdateLog.put("oldValueId", fromState == null ? null : fromState.name());
	    	   jUpdateLog.put("newValue", toState == null ? null : toState.getDesc());
	    	   jUpdateLog.put("oldValue", fromState == null ? null : fromState.getDesc());
	           // orderId is still null when the failure happened before it was read.
	           IsoneOrderEngine.orderLogService.addLog(orderId,OrderLogType.OLT120, jUpdateLog);
		   }
   }catch(Exception ex){
	   ex.printStackTrace();
   }
	   
   }
	  
  }
  
  /**
   * Returns "" when there is no request or the lookup throws.
   */
  public static String getRequestIP(HttpServletRequest request){
	  try{
		  if(request == null){
			  return "";
		  }
		  return OrderAddHelper.getRequestIP(request);
	  }
	  catch(Exception ex){
		  ex.printStackTrace();
		  return "";
	  }
  }
  
  /**
   * Returns "" for a blank userId or an unknown user.
   */
  private static String getUserRealName(String userId) throws Exception{
	  String realName = "";
	  if(StringUtils.isNotBlank(userId)){
	      JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
          if(jUser != null){
        	  realName = UserUtil.getRealName(jUser);
          }
      }   
	  return realName;
  }
  
  /**
   * Joins frames with "<BR/>" and then deletes the last five characters, which is exactly the
   * trailing separator; frames "a" and "b" give "a<BR/>b".
   */
  private static String buildStackInfo2String(StackTraceElement[] stackTraceElements){
	  StringBuffer sb2 = new StringBuffer();
	  if(stackTraceElements != null){
		  for(StackTraceElement steTemp : stackTraceElements){
			  sb2.append(steTemp.toString());
			  sb2.append("<BR/>");
	      }
		  if(sb2.length() > 0){
			  int sb2Length = sb2.length();
			  sb2.delete(sb2Length -5,sb2Length);
		  }
	  }
	  return sb2.toString();
  }
  
  private static void saveOrderStateAutoDealLog(HttpServletRequest request,String orderId,OrderStateType orderStateType,OrderState oldState,OrderState newState,String userId,String desc) throws Exception{
	  JSONObject jUpdateStateLog = new JSONObject();
		String realName = "";
		// Falls back to the loopback address when no request is available, unlike the failure log,
		// which uses "".
		String ip = "127.0.0.1";
		if(StringUtils.isNotBlank(userId)){
		    JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
	        if(jUser != null){
	      	  realName = UserUtil.getRealName(jUser);
	        }
		}
		
		if(request != null){
			ip = OrderAddHelper.getRequestIP(request);
		}
		
 	    jUpdateStateLog.put("ip", ip);
 	    jUpdateStateLog.put("userId", userId);
 	    jUpdateStateLog.put("realName", realName);
 	    jUpdateStateLog.put("updateMid", "head_merchant");
 	    jUpdateStateLog.put("updateMerName", "平台系统");
 	    jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
 	    jUpdateStateLog.put("description", "系统自动调整订单状态<BR/>" + desc);
 	    jUpdateStateLog.put("oldValueId", oldState.name());
 	    jUpdateStateLog.put("oldValue", oldState.getDesc());
 	    jUpdateStateLog.put("newValueId", newState.name());
 	    jUpdateStateLog.put("newValue", newState.getDesc());
 	    jUpdateStateLog.put("orderStateType", orderStateType);
 	    IsoneOrderEngine.orderLogService.addLog(orderId,OrderLogType.OLT107, jUpdateStateLog);
  }
  
  
  /**
   * 已支付订单在处理状态为 p111 且与 ERP 对接时，加入 ERP 交互记录
   * @param orderId 
   */
  public static void orderCancelPayRecPaid(JSONObject jOrder, String orderId) {
	 // All four conditions must hold before the order is added: a pay record in state "1", both
	 // price totals positive, the merchant working with ERP, and process state p111.
	 try {
		if (null == jOrder) {
			return;
		}
		JSONObject payRecs = jOrder.optJSONObject("payRecs");
		JSONObject jPriceInfo = jOrder.optJSONObject("priceInfo");
		if (null != payRecs) {
			JSONArray payArray = payRecs.names();
			boolean isNeedDeal = false;
			boolean isNeedDeal2 = false;
			for (int i = 0; i < payArray.length(); i++) {
				String key = payArray.optString(i);
				JSONObject payJson = payRecs.optJSONObject(key);

				// 判断是否存在状态为 1 的支付记录
				if (null != payJson) {
					payJson.optString("payInterfaceId");
					String payState = payJson.optString("state");
					// The first pay record in state "1" is enough, so the loop stops there.
					if ("1".equals(payState)) {
						isNeedDeal = true;
						break;
					}
				}
			}
			
			long totalOrderNeedPayPrice = jPriceInfo.optLong("totalOrderNeedPayPrice");
			long totalOrderPayPrice = jPriceInfo.optLong("totalOrderPayPrice");
			// For example, need 5000 and paid 5000 sets the flag; a paid total of 0 leaves it
			// false.
			if(totalOrderNeedPayPrice>0 && totalOrderPayPrice>0){
				isNeedDeal2 = true;
			}
			if(isNeedDeal && isNeedDeal2){
				JSONObject states = jOrder.optJSONObject("states");
				if (null != states) {
					JSONObject jProcessState = OrderUtil.getProcessState(states);
					String processStateStr = jProcessState.optString("state");
					
					String merchantId = jOrder.optString("merchantId");
					if(InteractionSysArgumentUtils.getWorkWithERP(merchantId)&&"p111".equals(processStateStr)){
						// 将订单加入 ERP 交互记录
						IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
						System.out.println("------------------------------------------------添加数据过滤后的订单到erp成功");
					}
					
				}
			}
			
		}
	} catch (Exception e) {
		// Every error is swallowed here, so this check never breaks the caller's finally block.
		e.printStackTrace();
	}
	  
  }
}
