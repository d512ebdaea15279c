/*
 * Closes an order once every refund document of the configured refund types on its sales order has
 * reached Refund_1. When the check passes, onEvent stamps close info from the operator context
 * onto the order, saves it, sends it to the ERP and then fires the "orderCloseAfter" events with a
 * fresh context map. When the check fails, or any step in the try throws, the order id goes to the
 * "OrderAddCloseInfo" date queue under today's date. The order can then be checked again from
 * there.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.sql.Timestamp;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderEventBusUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.SalesOrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.order.process.OrderAddCloseInfoProcess;

import org.json.JSONObject;

public class OrderAddCloseInfoEvent implements EventHandler {
    private String eventName; //事件名称
    private String condition;//触发条件

    /**
     * This is passed unchanged to the refund-state check to choose which refund documents count.
     */
    private String refundTypes;  //退款类型

    @Override
    public int onEvent(String aEventName, Map aCtx) throws Exception {

        //订单号
        String orderId = (String)aCtx.get("order_id");
        //订单修改的用户ID
        String userId = (String)aCtx.get("order_update_userId");
        //订单修改的用户名
        String realName = (String)aCtx.get("order_update_userName");
        //订单修改时间
        String time = (String)aCtx.get("order_update_time");
        //订单修改的IP
        String ip = (String)aCtx.get("order_update_ip");
        
        Object jObject = aCtx.get("order_object"); //订单对象
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject)jObject;
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        // The user lookup sits before the try, so an exception thrown here reaches the caller and
        // the order is not queued.
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
        String loginId = jUser.optString("loginId");
        try {

            //检测所有的退款信息是否都处于同一状态
            boolean checkAllRefInfoFinish = SalesOrderUtil.checkAllRefundDocSameStateForSalesOrder(OrderUtil.getOrderAliasCode(jOrder),
                    this.refundTypes, AfterSaleState.Refund_1);

            if (checkAllRefInfoFinish) {
                JSONObject jCloseInfo = new JSONObject();
                jCloseInfo.put("closeTime", time);
                jCloseInfo.put("closeUserId", userId);
                jCloseInfo.put("closeLoginId", loginId);
                jCloseInfo.put("closeRealName", realName);
                jCloseInfo.put("closeIP", ip);
                // closeState 1 marks the order as closed in the close info written below.
                jCloseInfo.put("closeState", 1);
                OrderUtil.setOrderCloseInfo(jOrder, jCloseInfo);

                //更新数据
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

                //发送消息至ERP
                OrderAddCloseInfoProcess.sendOrder2ERP(jOrder);

                //执行关闭的事件
                try{
                    // Each key mirrors the incoming context, so the close events receive the same
                    // order, operator, time and IP.
                    Map<String, Object> orderEventMaps = new ConcurrentHashMapExt<String, Object>();
                    orderEventMaps.put("order_id", orderId);
                    orderEventMaps.put("order_object", jOrder);
                    orderEventMaps.put("order_update_userId", userId);
                    orderEventMaps.put("order_update_userName", realName);
                    orderEventMaps.put("order_update_time", time);
                    orderEventMaps.put("order_update_ip", ip);
                    OrderEventBusUtils.doCloseOrderEvents("orderCloseAfter", orderEventMaps);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                //检测没有完成，按天加入队列
               add2CloseQue(orderId);
            }
        } catch (Exception exp) {
           exp.printStackTrace();
           // Any step that throws in the try re-queues the order. That includes sendOrder2ERP
           // after updateOrder has already saved the close info.
           add2CloseQue(orderId);
        }
        return 1;
    }


    private void add2CloseQue(String orderId) throws Exception {
        // The queue key is the current day as yyyyMMdd, so entries queued on the same day share
        // one key.
        String  ymd = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMdd");
        IsoneModulesEngine.dateQueueService.addQueue("OrderAddCloseInfo", ymd, orderId);
    }

    public String getRefundTypes() {
        return refundTypes;
    }

    public void setRefundTypes(String refundTypes) {
        this.refundTypes = refundTypes;
    }
 
    public String getEventName() {
        return eventName;
    }
 
    public void setEventName(String aEventName) {
        eventName = aEventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

}
