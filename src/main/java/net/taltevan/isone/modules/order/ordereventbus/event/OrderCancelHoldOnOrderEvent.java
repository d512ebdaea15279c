/*
 * Calls the interaction service's handOnOrder with type cancel for an order, then flags the order
 * as held on if the call succeeds. The call is made only when every one of these holds: the
 * process state is p101, the merchant works with an ERP, an order with pay type "300" has a paid
 * payment record, the order has at least one pack reference whose id loads, and the order is not
 * already flagged. The class has no rule condition. Every error is printed and swallowed, so the
 * method returns 1 for any non-null order object.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCancelHoldOnOrderEvent implements EventHandler {
    /**
     * Only the event name is configurable, so every event reaching this handler goes through the
     * checks below.
     */
    private String eventName;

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

        try {
            JSONObject jOrder = (JSONObject) jObject;
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            // processState is used directly, so a null state throws inside the try and ends the
            // handler without any change.
            if (!processState.equals(OrderState.p101)){
                return 1;
            }
            String merchantId = jOrder.optString("merchantId");
            // The merchant id comes from the order's merchantId key; optString gives an empty
            // string when the key is missing.
            if (!InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
                return 1;
            }

            String payType = OrderUtil.getOrderPayType(jOrder);
            // Only pay type "300" needs a paid payment record; other pay types go straight to the
            // pack reference check.
            if (payType.equals("300")) {
                boolean hasPaid = OrderHelper.hasPaidPayRecInfo(jOrder);
                if (!hasPaid) {
                    return 1;
                }
            }
            JSONArray jOrderRefArrays = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
            int orderRefArrayLength = jOrderRefArrays.length();
            if (0 == orderRefArrayLength) {
                return 1;
            }

            // Null reference entries and blank ids are skipped, so ids may end up shorter than the
            // reference array, or even empty.
            List<String> ids = new Vector<String>(orderRefArrayLength);
            for (int i = 0; i < orderRefArrayLength; i++) {
                JSONObject jId2aliasCode = jOrderRefArrays.optJSONObject(i);
                if (jId2aliasCode != null) {
                    String id = jId2aliasCode.optString("id");
                    if (!StringUtils.isBlank(id)) ids.add(id);
                }
            }
            List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
            // A null or empty result ends the handler without contacting the interaction service.
            if (null == listData || listData.size() == 0) {
                return 1;
            }
            JSONArray aliasCodes = new JSONArray();
            // The hold-on flag keeps repeated events from sending the same order again.
            boolean isHoldOn = OrderSignUtil.isOrderHoldOn(jOrder);
            if (!isHoldOn){
                // The request array holds a single entry with the order's alias code and
                // handOnType cancel.
                aliasCodes.put(new JSONObject().put("aliasCode", OrderUtil.getOrderAliasCode(jOrder)).put("handOnType", "cancel"));
                JSONObject jHandOnResult = IsoneInteractionEngine.interactionService.handOnOrder(aliasCodes,merchantId);
                boolean handOnOrder = jHandOnResult.optBoolean("success");
                // optBoolean gives false when success is missing. In that case the flag stays
                // unset, so a later event retries. The flag is set on the in-memory order only,
                // because this handler makes no save call.
                if (handOnOrder){//挂单成功的则打标识
                    OrderSignUtil.holdOnOrder(jOrder);
                }
            }
         }catch (Exception e){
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
