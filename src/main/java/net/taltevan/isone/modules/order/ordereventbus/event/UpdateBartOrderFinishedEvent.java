/*
 * When an exchange (barter) order reaches process state p112 or p113, marks the barter record
 * linked to it as finished, but only if a stored switch turns this sync on. onEvent reads the
 * order JSON and the updating user's id from the context map. It then passes a chain of early
 * exits: the switch is off, the order is not of type barter, the state is neither p112 nor p113,
 * the barter record's barter2NewOrderId is blank or names another order, or the record already has
 * a finishState. Only when every check passes does it look up the user and call
 * BarterOrderUpdateStateUtil, and every path that completes returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.tools.BarterOrderUpdateStateUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UpdateBartOrderFinishedEvent implements EventHandler {

    private String eventName;

    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        Object objPreOrder = ctx.get("order_object");
        // Read without a null check and passed straight to getUser, whose result supplies the
        // operator's real name for the finish record.
        String orderChangeUserId = (String) ctx.get("order_update_userId");

        if (null == objPreOrder) {
            throw new Exception("订单对象为空。");
        }

        // The context must hold a JSONObject under "order_object"; any other type fails this cast
        // with ClassCastException.
        JSONObject jOrder = (JSONObject) objPreOrder;

        //如果是否自动同步订单状态到退单系统，判定不需要处理，则结束操作
        if (!isNeedAutoUpdateBarterOrderDeliveryState()) {
            // The switch is checked before the order is parsed, so when it is off no order or
            // barter lookups happen.
            return 1;
        }

        //判定是否换货订单
        OrderType orderType = OrderUtil.getOrderType(jOrder);

        if (orderType != OrderType.barter) {
            //非换货订单：直接结束
            return 1;
        }

        JSONObject jState = OrderUtil.getStates(jOrder);
        // This one state value decides both whether to act and which finish type is recorded
        // further down.
        OrderState tempState = OrderUtil.getProcessStateValue(jState);

        //不为签收或拒收 直接返回
        if (!tempState.equals(OrderState.p112)
                && !tempState.equals(OrderState.p113)) {
            return 1;
        }

        //判定换货单是否已关联新订单
        String barterOrderId = jOrder.optString("barterOrderId");
        // barterOrderId names the after-service barter record, which is fetched to check that its
        // link points back at this order.
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        String barter2NewOrderId = jBarterOrder.optString("barter2NewOrderId");
        if (StringUtils.isBlank(barter2NewOrderId)) {
            return 1;
        }

        //判定两者是否一样
        if (!StringUtils.equals(barter2NewOrderId, jOrder.optString("id"))) {
            //换货单ID不一样直接结束
            return 1;
        }

        //如果存在完结状态，则直接结束
        JSONObject jBarterStates = ReturnOrderValueUtil.getStates(jBarterOrder);
        // A present finishState means the record is already finished, so a later p112/p113 event
        // for the same order changes nothing.
        JSONObject finishState = jBarterStates.optJSONObject("finishState");
        if (finishState != null) {
            return 1;
        }

        JSONObject jUser = IsoneModulesEngine.userService.getUser(orderChangeUserId);

        // The empty defaults are never kept, because only p112 or p113 gets this far and each sets
        // both values.
        String finishType = "";
        String operatorText = "";
        if (tempState.equals(OrderState.p112)) {
            //签收
            finishType = "0";
            operatorText = "签收";
        } else if (tempState.equals(OrderState.p113)) {
            //拒收
            finishType = "1";
            operatorText = "拒收";
        }
        // Example: aliasCode "A100" with state p112 gives the title "订单号[A100]签收同步".
        String title = String.format("订单号[" + jBarterOrder.optString("aliasCode") + "]%s同步", operatorText);
        //保存为完结状态
        BarterOrderUpdateStateUtil.updateBarterOrderToFinished(barterOrderId,
                finishType, title, UserUtil.getRealName(jUser));

        return 1;
    }

    /**
     * 判断是否需要自动把订单的发货状态发送到退单系统
     *
     * @return true 需要
     */
    private static boolean isNeedAutoUpdateBarterOrderDeliveryState() {
        // Starts false, so a missing entry, blank content or any failure below leaves the sync
        // off.
        boolean result = Boolean.FALSE;
        try {
            // The switch is a JSON string stored in the pigeon flex object store under
            // "_isNeedAutoUpdateBarterOrderDeliveryState".
            String flexObjContent = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("_isNeedAutoUpdateBarterOrderDeliveryState");
            if(StringUtils.isNotBlank(flexObjContent)){
                JSONObject argumentObj = new JSONObject(flexObjContent);
                if (argumentObj != null ) {
                    // optBoolean gives false when "value" is absent or not boolean-like;
                    // {"value":true} turns the sync on.
                    result = argumentObj.optBoolean("value");
                }
            }
        } catch (Exception e) {
        }
        // Store or JSON parse errors are swallowed by the empty catch, so the result stays false.
        return result;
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
