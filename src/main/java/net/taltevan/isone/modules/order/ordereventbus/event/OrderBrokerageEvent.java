/*
 * Copies brokerage settings from each item that OrderHelper.getItemsWithoutVirtual returns into
 * the order's brokerage object, keyed by product id. For a matching order it starts from the
 * existing brokerage object, or an empty one if there is none. It fills in only the products that
 * have no entry yet, then writes the object back onto the order. The order changes only in memory
 * here, since this handler makes no save call. Errors are printed and the handler still returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.brokerage.BrokerageUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderBrokerageEvent implements EventHandler {

    private String eventName;

    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        Object jObject = ctx.get("order_object");
        String ip = (String) ctx.get("order_update_ip");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        try {
            JSONObject jOrderBrokerage = OrderUtil.getOrderBrokerage(jOrder);
            if (jOrderBrokerage == null) {
                // With an empty object, every product on the first run gets an entry.
                jOrderBrokerage = new JSONObject();
            }
            JSONArray jProducts = OrderHelper.getItemsWithoutVirtual(jOrder);
            for (int i = 0; i < jProducts.length(); i++) {
                JSONObject jProductItem = jProducts.optJSONObject(i);
                // An existing entry keeps its values, so repeated events never overwrite them. For
                // example, two items with the same product id store only the first item's
                // brokerage.
                if (jOrderBrokerage.optJSONObject(OrderItemUtil.getProductId(jProductItem)) != null) {
                    //说明已经取过佣金了。
                    continue;
                }
                String productId = OrderItemUtil.getProductId(jProductItem);
                JSONObject jBrokerage = BrokerageUtil.getBrokerageInProduct(jProductItem);
                BrokerageUtil.setProductBrokerage(jOrderBrokerage, productId, jBrokerage);
            }
            // The write-back is needed because an object created above is not attached to the
            // order until this call.
            OrderUtil.setOrderBrokerage(jOrder, jOrderBrokerage);
        } catch (Exception e) {
            // An error stops the loop, and in that case the setOrderBrokerage call above is
            // skipped as well.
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

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
