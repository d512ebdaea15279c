/*
 * Marks every line of an order as fully signed for, with nothing pending shipment, then saves the
 * order and records the change. onEvent takes the order from the context map and skips it unless
 * the configured condition matches. It then snapshots the order, rewrites each item's shipping and
 * signed amounts, and calls updateOrder. A successful update logs an OLT103 entry built from the
 * old and new items. Any exception is logged as OLT120 and rethrown, wrapped with the event
 * description.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置订单所有商品行的已签收数量为与订购数量一致，发货数量为0
 *
 */
public class OrderSignedAmountSettingEvent implements EventHandler {

    private String eventName;
    private String condition;
    private String eventDesc;

    @Override
    @SuppressWarnings("rawtypes")
    public int onEvent(String eventName, Map ctx) throws Exception {

        //////////////////////////////////1、初始化设置,获得共用信息
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        //////////////////////////////////2、拿要进行变更操作的订单对象
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            // A missing order throws before the try block, so no OLT120 failure log is written.
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        //////////////////////////////////3、判断订单对象是否满足执行本函数的条件
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            //订单不满足执行本逻辑的条件时，直接跳过本行为，进行下一个行为
            return 1;
        }

        //////////////////////////////////4、处理：设置发货数量和签收数量，并更新订单
        String errMsg = null;//异常错误信息
        boolean hasErr = false;//是否有异常  true有，false没有；
        String msg = this.eventDesc
                + "设置订单所有商品行的已签收数量与订购数量一致。";//如果有异常时，给调用者抛出的异常信息
        try {
            // The toString round trip makes a separate copy before any item changes, which the
            // update log compares against; the items themselves are edited in place on jOrder.
            JSONObject jOldOrder=new JSONObject(jOrder.toString());
            //item循环
            JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);//获得订单中的商品条目的Map
            JSONArray jOrderItemIdArray = jOrderItems.names();
            JSONObject jOrderItem = null;//一个订单商品条目
            String itemId = null;
            int length = jOrderItemIdArray.length();
            for (int i = 0; i < length; i++) {// 循环
                itemId = jOrderItemIdArray.optString(i);
                jOrderItem = jOrderItems.optJSONObject(itemId);
                // Example: an item ordered 5, shipped 5 and signed 0 ends with shipped 0 and
                // signed 5.
                OrderItemUtil.setItemShippingAmount(jOrderItem, 0L);//设置发货数量
                OrderItemUtil.setItemSignedAmount(jOrderItem, OrderItemUtil.getItemAmount(jOrderItem));//设置签收数量为订购数量
            }

            //更新订单
            boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

            //业务日志记录
            if (isOk) {
                // The item ids are passed so the helper compares each changed item against its
                // pre-change copy.
                JSONObject jUpdateLog = OrderUpdateLogHelper.getUpdateItemInfo(jOrderItems, OrderUtil.getOrderItems(jOldOrder), Helper.changeJSONArray2List(jOrderItemIdArray));
                jUpdateLog.put("description", msg);
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("time", time);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT103, jUpdateLog);
            }

        } catch (Exception ex) {
            // The flag makes the finally block write an OLT120 log with the stack text before the
            // wrapped exception propagates.
            hasErr = true;
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw new Exception(msg, ex);
        } finally {
            ///////////////////////////////5、如果修改异常，统一记业务日志
            if (hasErr) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", this.eventDesc
                        + "设置订单所有商品行的已签收数量。");
                jUpdateLog.put("oldValue", "");
                jUpdateLog.put("newValue", this.eventDesc
                        + "设置订单所有商品行的已签收数量失败，原因：" + errMsg);

                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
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

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

}
