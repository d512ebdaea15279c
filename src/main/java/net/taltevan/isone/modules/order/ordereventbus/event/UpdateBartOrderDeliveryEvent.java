/*
 * Marks a barter after-sale order as delivered when the replacement order created for it reaches
 * process state p102. This step runs only when a flex-config switch is on, the order is of type
 * barter, and the barter order's barter2NewOrderId names this very order. A barter order already
 * in Delivery_Y is left alone. Otherwise BarterOrderUpdateStateUtil records the delivery under the
 * updating user's id and real name. There is no try block, so exceptions from the lookups reach
 * the caller, and every return gives 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.BarterOrderUpdateStateUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UpdateBartOrderDeliveryEvent implements EventHandler {

    private String eventName;
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        Object jObject = ctx.get("order_object");
        // The updating user's id is used both to look up the real name and as the actor of the
        // delivery update.
        String userId = (String) ctx.get("order_update_userId");

        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jObject;

        // The switch is checked before the order type, so with it off no order is inspected
        // further.
        if (!isNeedAutoUpdateBarterOrderDeliveryState()) {
            return 1;
        }


        OrderType orderType = OrderUtil.getOrderType(jOrder);
        if (orderType != OrderType.auction) {
        }
        if (orderType != OrderType.barter) {
            return 1;
        }
        JSONObject states = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(states);
        // Only orders whose process state is exactly p102 go on.
        if (!processState.equals(OrderState.p102)) {
            return 1;
        }
        // barterOrderId on this order points back to the after-sale barter order, which is loaded
        // from the after-sale service.
        String barterOrderId = jOrder.optString("barterOrderId");
        JSONObject barterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);

        String barter2NewOrderId = barterOrder.optString("barter2NewOrderId");
        if (StringUtils.isBlank(barter2NewOrderId)) {
            return 1;
        }

        // Only the replacement order recorded on the barter order can mark it delivered; if
        // barter2NewOrderId is "N2" and this order's id is "N1", nothing happens.
        if (!StringUtils.equals(barter2NewOrderId, jOrder.optString("id"))) {
            return 1;
        }
        states = ReturnOrderValueUtil.getStates(barterOrder);
        JSONObject deliveryState = states.optJSONObject("deliveryState");
        // A missing deliveryState counts as not yet delivered, so the update goes ahead.
        if (deliveryState != null) {
            if (deliveryState.optString("state").equals(AfterSaleState.Delivery_Y.name())) {
                return 1;
            }
        }

        JSONObject user = IsoneModulesEngine.userService.getUser(userId);
        BarterOrderUpdateStateUtil.updateToDelivered(barterOrderId, userId, UserUtil.getRealName(user));

        return 1;
    }


    /**
     * Reads the flex content stored under "_isNeedAutoUpdateBarterOrderDeliveryState" and returns
     * its "value" boolean, so content {"value":true} gives true. Blank content, content that fails
     * to parse and a missing key all give false, because errors are swallowed.
     */
    private static boolean isNeedAutoUpdateBarterOrderDeliveryState() {
        boolean result = Boolean.FALSE;
        try {
            String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("_isNeedAutoUpdateBarterOrderDeliveryState");
            if (StringUtils.isNotBlank(value)) {
                JSONObject argObj = new JSONObject(value);
                if (argObj != null) {
                    result = argObj.optBoolean("value");
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    /* (non-Javadoc)
     * @see net.taltevan.isone.modules.order.ordereventbus.EventHandler#getEventName()
     */
    @Override
    public String getEventName() {
        return eventName;
    }

    /** Setter for property name.
     * @param eventName New value of property name.
     *
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /** Getter for property condition.
     * @return Value of property condition.
     *
     */
    public String getCondition() {
        return condition;
    }

    /** Setter for property condition.
     * @param condition New value of property condition.
     *
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }
}
