/*
 * Recomputes an order's total discount by comparing item list prices with the discounted product
 * total. onEvent reads the order from the context under "order_object" and throws when it is
 * absent. If the handler's condition does not match, it stops. It then sums original unit price
 * times quantity and the integral price over the non-virtual items, and stores the result on the
 * order's price info under categorySufRebatePreferPrice.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResetOrderProductTotalPreferPriceEvent implements EventHandler {
    private String eventName;

    private String condition;

    //重新设置订单优惠价
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        Object jObject = ctx.get("order_object");
        if (jObject == null)
            throw new Exception("订单对象为空。");

        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, condition))
            return 1;

        try {
            JSONArray jItemArray = OrderUtil.getItems(jOrder);

            JSONObject jItem = null;
            JSONObject jItemPriceInfo = null;

            long originalPrice = 0;
            long originalTotalPrice = 0;   //优惠之前的总价格
            long totalPreferPrice = 0;        //优惠金额
            long integralPrice = 0;
            long totalIntegralPrice = 0;
            long buyAmount = 0;

            for (int i = 0, length = jItemArray.length(); i < length; i++) {
                jItem = jItemArray.optJSONObject(i);
                // Virtual and null items add nothing to either sum.
                if (jItem == null || OrderItemUtil.checkItemIsVirtual(jItem)) {
                    continue;
                }

                buyAmount = OrderItemUtil.getItemAmount(jItem);
                jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);

                originalPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.originalUnitPrice);
                originalTotalPrice = originalTotalPrice + originalPrice * buyAmount;

                integralPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.totalIntegralRMBPrice);
                totalIntegralPrice = totalIntegralPrice + integralPrice;

            }
            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long totalProductPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice);                     //优惠后的总价
            // Integral value counts as discount too. Three units at original 1000 make 3000; with
            // product total 2500 and integral 200 the result is 3000 - 2500 + 200 = 700.
            totalPreferPrice = originalTotalPrice - totalProductPrice + totalIntegralPrice;
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categorySufRebatePreferPrice, totalPreferPrice);
        } catch (Exception ex) {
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
