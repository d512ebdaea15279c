/*
 * Works through a queue of orders that still need a payment notice sent to Gewara. For each queued
 * order in pay state p201, run sends the sum from getTotalOriginalPrice through
 * gewaraService.getPayNotify. Once Gewara answers code "0" with payNotify.result "success", run
 * removes the entry from thirdOrderToGewaraQueueService. It then moves the order's process state
 * from p101 to p102 when checkOrderApprovalInfo returns 1, and writes an OLT107 log holding the
 * old and new state. A static isRunning flag guarded by LOCK_KEY keeps overlapping calls of run
 * from working the queue at the same time.
 */
package net.taltevan.thirdinterface.gewara.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPayStaeToGewaraProcess {


    /**
     * Read and written only inside synchronized (LOCK_KEY). A call that finds it true returns at
     * once instead of waiting, so that call does nothing.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "OrderPayStaeToGewaraProcess";
    private static Log log = LogFactory.getLog(OrderPayStaeToGewaraProcess.class);
    
    
    public static void run(String[] args) throws Exception {
        // The check and the set happen in one locked block, so two threads cannot both see false.
        // The reset sits in finally, so the early returns and exceptions below still clear the
        // flag.
        synchronized (LOCK_KEY) {
        if (OrderPayStaeToGewaraProcess.isRunning) {
            return;
        } else
            OrderPayStaeToGewaraProcess.isRunning = true;
        }
        try {
            ISortList list = null;
            list = IsoneThirdInterfacesEngine.thirdOrderToGewaraQueueService.getList();
            if (list == null)return;
            if (list.getSize() <= 0) return;
            // Reads the whole queue in one range call, with the long size cast to int for
            // getRange.
            List<SortListObject> sortList = list.getRange(0, (int) list.getSize());

            for(SortListObject obj : sortList) {
                if (obj == null) continue;
            	JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(obj.getObjid());
            	if (jOrder == null) continue;
                
                JSONObject states = OrderUtil.getStates(jOrder);
                OrderState payState = OrderUtil.getPayStateValue(states);
                // Orders not in pay state p201 stay in the queue untouched and are checked again
                // on the next run.
                if (!OrderState.p201.equals(payState)) continue;
                
                //参数2：订单总金额
                String paidAmount = getTotalOriginalPrice(jOrder);
                JSONObject jResult = IsoneThirdInterfacesEngine.gewaraService.getPayNotify(jOrder.optString("thirdOrderCode"), paidAmount, jOrder.optString("aliasCode"));
                // A code other than "0", or a missing or non-"success" payNotify result, also
                // leaves the entry queued, so the notice is sent again on a later run.
                if (!"0".equals(jResult.optString("code"))) continue;
                JSONObject jpayNotify = jResult.optJSONObject("payNotify");
                if (!(jpayNotify != null && "success".equals(jpayNotify.optString("result")))) continue;

            	// The entry is removed as soon as Gewara confirms, before the state checks below.
            	// An order skipped by those checks is therefore not notified again.
            	IsoneThirdInterfacesEngine.thirdOrderToGewaraQueueService.deleteQueue(obj);
            	
            	JSONObject jStates = OrderUtil.getStates(jOrder);
	            JSONObject jProcessState = OrderUtil.getProcessState(jStates);
	            if (jProcessState == null || jProcessState.length() <= 0) continue;
	            String processStatus = jProcessState.optString("state");
	            OrderStateType toOrderStateType= OrderStateType.valueOf("processState");
                OrderState toOrderState= OrderState.valueOf("p102");
                
				JSONObject jCheckResult= OrderCancelHelper.checkOrderApprovalInfo(jOrder);
				int resultState = jCheckResult.optInt("result");//1表示符合条件
	
				// Only an order still in process state p101 whose approval check returned 1 goes
				// on to the update; any other order keeps its state.
				if(!(processStatus.equals(OrderState.p101.name())
				&&toOrderStateType!=OrderStateType.approvalState&&resultState==1)){
					continue;	
				}//非可修改类型
                JSONObject jUpdateStateLog = new JSONObject();
                // The state change is logged as made by user u_0 from the local address, with that
                // user's real name looked up for the log.
                String ip = "127.0.0.1";
                jUpdateStateLog.put("ip", ip);
                String userId = "u_0";
            	JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
                String realName = UserUtil.getRealName(jUser);
                
                jUpdateStateLog.put("userId", userId);
                jUpdateStateLog.put("realName", realName);
                jUpdateStateLog.put("time",String.valueOf(System.currentTimeMillis()));
                jUpdateStateLog.put("description", "格拉瓦选座锁定修改订单状态到已出库");//描述
	
		
		        // The old state comes from jOrder as read before the update. The new state comes
		        // from a fresh getOrder after it, so the log holds both sides of the change.
		        OrderState oldOrderState=toOrderStateType.getState(jOrder);

                jUpdateStateLog.put("oldValue", oldOrderState.getDesc());//更新前状态中文名称
                jUpdateStateLog.put("oldValueId", oldOrderState.name());//更新前状态code名字
            
                IsoneOrderEngine.orderService.updateOrderState(jOrder, toOrderStateType, toOrderState, userId, MerchantType.common, null);
            
                
   			 	JSONObject jnewOrder  = IsoneOrderEngine.orderService.getOrder(jOrder.optString("id"));
                OrderState newOrderState=toOrderStateType.getState(jnewOrder);
                jUpdateStateLog.put("newValue", newOrderState.getDesc()); //更新后状态中文名称
                jUpdateStateLog.put("newValueId", newOrderState.name()); //更新后状态的code名字
                IsoneOrderEngine.orderLogService.addLog(jOrder.optString("id"), OrderLogType.OLT107, jUpdateStateLog);
            }
            
        } catch (Exception e) {
        	// Any exception ends the whole pass, and the remaining queue entries wait for the next
        	// run.
        	e.printStackTrace();
            log.error(e);
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    OrderPayStaeToGewaraProcess.isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 获取商品的总的原始价格
     */
    public static String getTotalOriginalPrice(JSONObject jOrder) throws Exception {
        // Adds up originalUnitPrice of every item as a long and passes the total through
        // PriceUtil.divide100. For example, items with 3500 and 4200 give 7700 before divide100.
        // Quantity is not applied, so each item entry counts once.
        JSONArray items = OrderUtil.getItems(jOrder);
        long allPrice = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
            allPrice = allPrice + OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.originalUnitPrice);
        }
        return PriceUtil.divide100(allPrice);
    }
}
