/*
 * Queues a return of the points an order spent, when a matching order event fires. The handler
 * reads the order from the event context map and checks the configured condition. It computes the
 * points amount not yet refunded and passes a rollback record to the shared rollbackMoneyService.
 * The eventName and condition fields are set through setters before onEvent is called.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONObject;

/**
 * 积分支付回退积分：取消订单时把下单扣减的积分加入异步回退队列<br/>
 */
public class OrderRollbackIntegralEvent implements EventHandler {

    private String eventName;

    /**
     * Rule expression checked by OrderRuleHelper.isMatch; a non-matching order leaves this handler
     * without effect.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        // A missing order object throws, unlike a non-matching rule, which simply returns.
        if (jObject==null){
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject)jObject;
        if(!OrderRuleHelper.isMatch(jOrder, condition)){
            return 1;
        }

        //下单时已扣减的积分加入异步回退队列，由 OrderRollbackIntegralProcess 回退给用户
        if (OrderAddHelper.useApplyIntegralPay(jOrder)) {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // Net points still held, e.g. 800 paid and 300 refunded gives 500; zero or negative
            // results queue nothing.
            long integralPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralPayPrice)
                    - OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralRefundPrice);
            if (integralPayPrice > 0) {
                String rollbackReason = "取消订单回退用户已使用的积分，订单号为：" + OrderUtil.getOrderAliasCode(jOrder) + "。";
                // No discount rate is passed for points, unlike the e-wallet handler, which passes
                // one.
                JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder, rollbackReason, time, integralPayPrice, null);
                // Queued under the order id with the integral rollback type.
                IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.integral);
            }
        }
        // Returns 1 on every non-throwing path.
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
