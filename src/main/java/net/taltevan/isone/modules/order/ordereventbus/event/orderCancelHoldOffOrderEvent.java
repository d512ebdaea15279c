/*
 * When an order at process state p111 belongs to a merchant that works with ERP and is marked as
 * held, sends a hand-off request for it and records the outcome on the order. The order must first
 * pass the state check, the merchant's ERP setting and, for payment type "300", a paid payment
 * record. The request is a one-element array holding the alias code with rebuildType "0". On
 * success the order is marked held-off; otherwise it is flagged as still needing hand-off. Every
 * exception after the order-object check is printed and swallowed, so the handler returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class orderCancelHoldOffOrderEvent implements EventHandler {
    private String eventName;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String updateTime = (String) ctx.get("order_update_time");
        String updateIp = (String) ctx.get("order_update_ip");

        Object objPreOrder = ctx.get("order_object");
        // This check is outside the try block, so a missing order reaches the caller; failures
        // past this point are caught below.
        if (null == objPreOrder) {
            throw new Exception("订单对象为空。");
        }

        try {
            JSONObject jOrder = (JSONObject) objPreOrder;
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            // Only orders whose process state is p111 are handled.
            if (!processState.equals(OrderState.p111)) {
                return 1;
            }

            String merchantId = jOrder.optString("merchantId");

            //系统参数判断
            if (!InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
                return 1;
            }

            //支付方式 在线支付
            //在线支付状态 未支付
            //上述两个条件同时满足时，则返回不转挂
            String payWay = OrderUtil.getOrderPayType(jOrder);
            // Per the comment above, "300" is online payment: such an order is handed off only if
            // it has a paid record, while other payment types skip this check.
            if (payWay.equals("300")) {
                boolean isOnlinePaid = OrderHelper.hasPaidPayRecInfo(jOrder);
                if (!isOnlinePaid) {
                    return 1;
                }
            }

            if (OrderSignUtil.isOrderHoldOn(jOrder)) {
                //订单发送挂起动作
                JSONObject jAliasCodeInfo = new JSONObject();
                jAliasCodeInfo.put("aliasCode", OrderUtil.getOrderAliasCode(jOrder));
                // One entry per call; rebuildType "0" is sent as given.
                jAliasCodeInfo.put("rebuildType", "0");
                JSONArray aliasCodes = new JSONArray();
                aliasCodes.put(jAliasCodeInfo);
                JSONObject jHandOffResult = IsoneInteractionEngine.interactionService.handOffOrder(aliasCodes, merchantId);
                // optBoolean yields false when "success" is missing, so an incomplete reply counts
                // as a failed hand-off.
                boolean handOffOrder = jHandOffResult.optBoolean("success");
                // On failure the order is flagged with TRUE through doOrderNeedHoldOff, recording
                // that the hand-off is still pending.
                if (handOffOrder) {
                    //挂起成功
                    OrderSignUtil.holdOffOrder(jOrder);
                }else {
                    //挂起失败
                    OrderSignUtil.doOrderNeedHoldOff(jOrder, Boolean.TRUE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
}
