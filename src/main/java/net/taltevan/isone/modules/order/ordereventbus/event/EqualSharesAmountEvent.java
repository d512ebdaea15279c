/*
 * Records, for each order item, how much its total price exceeds unit price times quantity, and
 * stores that surplus in the item's price info under unEqualPrice. onEvent checks the configured
 * condition, walks the item array and reads long price values through OrderItemUtil and
 * OrderPriceUtil. Exceptions inside the item loop are printed and swallowed, so the handler
 * returns 1 whether or not every item was processed.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 记录商品总价与单价乘数量之间差额的事件
 * 
 */
public class EqualSharesAmountEvent implements EventHandler {

    private String eventName;

    /**
     * Rule expression for OrderRuleHelper.isMatch; orders that do not match are left untouched.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get(EventConstants.ORDER_ID);
        String userId = (String) ctx.get(EventConstants.ORDER_UPDATE_USER_ID);
        String realName = (String) ctx.get(EventConstants.ORDER_UPDATE_USER_NAME);
        String time = (String) ctx.get(EventConstants.ORDER_UPDATE_TIME);
        Object jObject = ctx.get(EventConstants.ORDER_OBJECT);
        String ip = (String) ctx.get(EventConstants.ORDER_UPDATE_IP);

        if (jObject == null) {

            throw new Exception("订单对象为空。");

        }

        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {

            return 1;

        }

        String errMsg = null;
        try {

            JSONArray items = OrderUtil.getItems(jOrder);
            JSONObject item;
            JSONObject priceInfo;
            for (int i = 0; i < items.length(); i++) {

                item = items.optJSONObject(i);
                long amount = OrderItemUtil.getItemAmount(item);
                priceInfo = OrderItemUtil.getItemPriceInfo(item);
                long unitPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderItemPriceKey.unitPrice);
                long totalPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderItemPriceKey.totalPrice);
                // Example: unitPrice 333, amount 3 and totalPrice 1000 give 1000 - 999 = 1, which
                // is stored; a zero or negative difference writes nothing, so any existing
                // unEqualPrice keeps its value.
                if ((totalPrice - unitPrice * amount) > 0) {

                    OrderPriceUtil.setPriceLongValue(priceInfo, OrderItemPriceKey.unEqualPrice, totalPrice - unitPrice * amount);

                }

            }

        } catch (Exception ex) {

            // A failure on one item ends the loop, so the items after it are not processed and the
            // method still returns 1.
            ex.printStackTrace();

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
