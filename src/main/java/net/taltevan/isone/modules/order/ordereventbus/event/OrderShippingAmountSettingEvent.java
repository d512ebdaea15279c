/*
 * Marks every line of an order as fully in delivery and then starts the follow-up work for a
 * shipped order, as one event-bus handler. onEvent copies the order, sets each item's shipping
 * amount to its ordered amount and saves it. After a successful save it writes a change log,
 * notifies the buyer through sendSMS, and enqueues the order for automatic receipt confirmation
 * and for the logistics queue. sendSMS uses isValidateCodeOrder and isValidateCodeItem to skip
 * orders whose goods are redeemed with a verification code. Save-path failures are logged and
 * rethrown, while notice and queue failures are logged without stopping the event.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.order.task.OrderAutoCompletedTask;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * eventName, condition and eventDesc are set through the setters; eventDesc prefixes the log
 * descriptions and the error message.
 */
public class OrderShippingAmountSettingEvent implements EventHandler {
    private String eventName;
    private String condition;
    private String eventDesc;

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
        // When the configured rule does not match, the handler does nothing and reports 1, the
        // same as a completed run.
        if (!OrderRuleHelper.isMatch(jOrder, condition)) return 1;

        String errMsg = null;
        boolean hasErr = Boolean.FALSE;
        // The same text serves as the success-log description and as the message of the exception
        // thrown on failure.
        String msg = eventDesc + "设置订单所有商品行的配送中数量与订购数量一致。";
        try {
            // This deep copy is made by a JSON round trip before the loop changes the items, so
            // the update log can compare old and new shipping amounts.
            JSONObject jOldOrder = new JSONObject(jOrder.toString());
            JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
            JSONArray jOrderItemIdArray = jOrderItems.names();
            JSONObject jOrderItem = null;
            String itemId = null;
            int length = jOrderItemIdArray.length();
            // Example: an item with ordered amount 3 and shipping amount 0 ends with shipping
            // amount 3; items that already match are rewritten with the same value.
            for (int i = 0; i < length; i++) {
                itemId = jOrderItemIdArray.optString(i);
                jOrderItem = jOrderItems.optJSONObject(itemId);
                OrderItemUtil.setItemShippingAmount(jOrderItem, OrderItemUtil.getItemAmount(jOrderItem));
            }
            // If the save reports false, no log, notice or queue entry is made, and the handler
            // still returns 1 without error.
            boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
            if (isOk) {
                JSONObject jUpdateLog = OrderUpdateLogHelper.getUpdateItemInfo(jOrderItems, OrderUtil.getOrderItems(jOldOrder), Helper.changeJSONArray2List(jOrderItemIdArray));
                jUpdateLog.put("description", msg);
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("time", time);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT103, jUpdateLog);

                // sendSMS catches its own exceptions, so a failed notice cannot fail the event
                // after the update is saved.
                sendSMS(jOrder);
                
                // 已出库的订单加入自动确认收货任务队列
                try {
                	// Each enqueue has its own try, so a failure here is only written to the
                	// order's error log and the logistics enqueue below still runs.
                	OrderAutoCompletedTask.addTaskQueue(orderId);
                } catch (Exception ee) {
                	ee.printStackTrace();
                	OrderUpdateLogHelper.addErrorLog(orderId, userId, "已出库的订单加入自动确认收货任务失败");
                }
                
                // 已出库的订单加入向物流系统对接队列
                try {
                	ISortList iSortList = IsoneModulesEngine.dateQueueService.getQueueRecordList("OrderSendToLogistics");
                	
    				// Looking up the order id before adding keeps the logistics queue free of
    				// duplicates when the event fires again for the same order.
    				SortListObject sObj = iSortList.getSortListObject(orderId);
    				if(sObj == null){
    					sObj =new SortListObject();
    					sObj.setObjid(orderId);
    					sObj.setKey(orderId);
    					iSortList.add(sObj);
    				}
                } catch (Exception ee) {
                	ee.printStackTrace();
                	OrderUpdateLogHelper.addErrorLog(orderId, userId, "已出库的订单加入物流系统对接队列失败");
                }
            }
        } catch (Exception ex) {
            hasErr = Boolean.TRUE;
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The new exception carries ex as its cause. The finally block still writes the
            // failure log before it propagates.
            throw new Exception(msg, ex);
        } finally {
            if (hasErr) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", eventDesc + "设置订单所有商品行的配送中数量。");
                jUpdateLog.put("oldValue", "");
                jUpdateLog.put("newValue", eventDesc + "设置订单所有商品行的配送中数量失败，原因：" + errMsg);

                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            }
        }
        return 1;
    }

    /**
     * Returns quietly on a verification-code order, an unknown buyer or any exception; the user
     * record is fetched only to confirm the buyer exists.
     */
    private void sendSMS(JSONObject jOrder) {
        try {
        	if(isValidateCodeOrder(jOrder)){  //使用验证码的订单不在此发送通知
        		return;
        	}
        	
            JSONObject buyerInfo = OrderUtil.getBuyerInfo(jOrder);
            String merchantId = OrderUtil.getSellerId(jOrder);

            JSONObject jUser = MemberFunction.getUser(buyerInfo.optString("userId"));
            if (jUser == null) return;
            
            String isDeliveryPoint = jOrder.optString("isDeliveryPoint");
            String noticeId = "notice_50600";
            // Orders whose isDeliveryPoint is "1" use a different notice template; any other
            // value, including an empty one, keeps the default.
            if (isDeliveryPoint.equals("1")) {
            	noticeId = "notice_50601";
            }

            JSONObject jLabel = NoticeTemplateUtil.getOrderLabel(jOrder);
            IsoneModulesEngine.noticeTrigger.sendNotice(buyerInfo.optString("userId"), noticeId, merchantId, jLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /*
     * 判断是否是使用验证码的订单
     */
    private boolean isValidateCodeOrder(JSONObject jOrder) throws Exception  {
    	// Reads "items" directly and returns true at the first non-virtual item that uses a
    	// verification code; it returns false when every item is virtual or none qualifies.
    	JSONObject jItems = jOrder.optJSONObject("items");
    	JSONArray jKeys = jItems.names();
    	for (int i=0; i<jKeys.length(); i++){
    		JSONObject jItem = jItems.optJSONObject(jKeys.optString(i));
    		if (!OrderItemUtil.checkItemIsVirtual(jItem)){ //虚拟商品则跳过
    			if (isValidateCodeItem(jItem)){ 
    				return true;
    	    	}
    		}
    	}
    	return false;
    }
    
    /*
     * 判断该商品是否是使用验证码的商品
     */
    private boolean isValidateCodeItem(JSONObject jItem) throws Exception {
    	// Group-buy and panic-buy items are decided by their own record's isVerificationCode being
    	// "1"; any other type falls back to the product record, and a record that is not found
    	// counts as no verification code.
    	String objType = jItem.optString("objType");
    	String objId = jItem.optString("objId");
    	if ("group".equals(objType)){ //团购类型
    		JSONObject jGroupOn = IsoneModulesEngine.groupOnService.getGroupOn(objId);
    		if (jGroupOn != null){
    			String isVerificationCode = jGroupOn.optString("isVerificationCode");
    			if ("1".equals(isVerificationCode))
    				return true;
    		}
    	} else if ("panic".equals(objType)) { //抢购类型
    		JSONObject jPanic = IsoneModulesEngine.panicBuyService.getPanicBuy(objId);
    		if (jPanic != null){
    			String isVerificationCode = jPanic.optString("isVerificationCode");
    			if ("1".equals(isVerificationCode))
    				return true;
    		}
    	} else {//普通商品
    		String productId = jItem.optString("productId");
    		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
    		if (jProduct != null){
    			return ProductValueUtil.isValidateCodeProduct(jProduct);
    		}
    	}
    		
    	return false;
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

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }
}
