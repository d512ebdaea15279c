/*
 * Prices each order item at its supply (purchase) cost and totals the cost for the order. For each
 * item, ProductPriceUtil returns the supply price by buyer, seller, product and SKU. That price is
 * multiplied by the item amount, and both values are written into the item's price info. The
 * running sum goes into the order's price info as totalOrderSupplyPrice. The order JSON in the
 * context map is changed in place, and exceptions after the rule check are printed and swallowed.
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
import net.taltevan.isone.modules.price.ProductPriceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置采购价
 *
 */
public class SetOrderItemSupplyPriceEvent implements EventHandler {

    private String eventName;
    /**
     * Rule expression checked with OrderRuleHelper.isMatch; a non-matching order is left
     * unchanged.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }

        try {
            String merchantId = OrderUtil.getSellerId(jOrder);
            String buyerUserId = OrderUtil.getBuyerId(jOrder);

            JSONArray jItemArray = OrderUtil.getItems(jOrder);
            JSONObject jItem = null;
            JSONObject jItemPriceInfo = null;

            // All amounts are longs in whatever unit ProductPriceUtil returns; the per-item values
            // are overwritten on each pass, while totalOrderSupplyPrice accumulates.
            long supplyPrice = 0L;
            long totalSupplyPrice = 0L;
            long totalOrderSupplyPrice = 0L;

            long buyAmount = 0L;
            for (int i = 0, len = jItemArray.length(); i < len; i++) {
                jItem = jItemArray.optJSONObject(i);
                if (jItem == null) {
                    continue;
                }
                totalSupplyPrice = 0L;
                jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                buyAmount = OrderItemUtil.getItemAmount(jItem);
                String productId = OrderItemUtil.getProductId(jItem);
                String skuId = OrderItemUtil.getSkuId(jItem);

                supplyPrice = ProductPriceUtil.getSupplyPrice(buyerUserId, merchantId, productId, skuId);
                // Example: a supply price of 1500 for 3 units gives totalSupplyPrice 4500, and two
                // such items make totalOrderSupplyPrice 9000.
                totalSupplyPrice = supplyPrice * buyAmount;
                totalOrderSupplyPrice += totalSupplyPrice;
                //设置采购价和采购总金额（采购价*数量）
                OrderPriceUtil.setPriceLongValue(jItemPriceInfo, OrderItemPriceKey.supplyPrice, supplyPrice);
                OrderPriceUtil.setPriceLongValue(jItemPriceInfo, OrderItemPriceKey.totalSupplyPrice, totalSupplyPrice);

            }
            // Written only after the loop finishes; if an exception stops the loop, earlier items
            // keep their new prices but the order total is not set.
            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
            //设置订单采购总价
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSupplyPrice, totalOrderSupplyPrice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 1;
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
