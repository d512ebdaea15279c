/*
 * Event handler that locks stock for an order's item lines once the order is in a qualifying
 * state, and records the outcome in the order log. The suning_common, ccbshanrong_common and
 * icbc_common order types qualify at process state p100 with pay state p200. Every other type
 * qualifies at p101 with p201. It builds the item lines, asks the interaction service to lock the
 * ledger, and on success sets reduceSkuInvWithERP and reduceSkuInventory on the ctx order.
 * Shortages and other errors are rethrown to the caller after the log entry is written.
 */
package net.taltevan.isone.modules.openapi.order.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: TaobaoOrderReduceSkuInventoryEvent
 * @Description: 第三方平台订单下单扣减商品库存事件处理器
 */
public class TaobaoOrderReduceSkuInventoryEvent implements EventHandler {

    private String eventName;

    /**
     * Rule expression tested by OrderRuleHelper.isMatch before any stock work.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String)ctx.get("order_id");

        String userId = (String)ctx.get("order_update_userId");
        String realName = (String)ctx.get("order_update_userName");
        String time = (String)ctx.get("order_update_time");
        String ip = (String)ctx.get("order_update_ip");

        Object jObject = ctx.get("order_object");
        if (jObject==null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        // A non-matching condition returns before the try block, so no log entry is written.
        if (!OrderRuleHelper.isMatch(jOrder,condition)) {
            return 1; // 如果条件不匹配，不执行这个事件处理器。
        }

        String errMsg = null;
        boolean lockSkuInv = Boolean.FALSE;
        try {
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            OrderState payState = OrderUtil.getPayStateValue(jStates);
            boolean isExecDo=false;

            // Chooses which pair of process and pay states allows the stock lock, based on the
            // order type.
            if (orderType.equals(OrderType.suning_common) || orderType.equals(OrderType.ccbshanrong_common) || orderType.equals(OrderType.icbc_common))
            {
                if (processState.equals(OrderState.p100) && payState.equals(OrderState.p200))
                {
                    isExecDo = true;
                }
            }
            else {
                if (processState.equals(OrderState.p101) && payState.equals(OrderState.p201))
                {
                    isExecDo = true;
                }
            }
            if(isExecDo) {
                // 库存扣减逻辑
                String merId =OrderUtil.getSellerId(jOrder);
                boolean workWithERP = OrderHelper.checkWorkWithERP(merId);
                // An order that yields no item lines is refused before any stock is touched.
                JSONArray jBuySkuInfoArray = OrderAddHelper.buildOrderReduceInventoryInfo(jOrder);
                if (jBuySkuInfoArray.length()==0)
                {
                    throw new Exception("订单商品行信息出现空信息。");
                }

                List<LockLedgerResult> results = null;
                try {
                    results = IsoneInteractionEngine.interactionService.lockLedger(jBuySkuInfoArray, OrderUtil.getBuyerId(jOrder), time, merId,OrderUtil.getOrderAliasCode(jOrder),jOrder);
                    // A non-empty result is treated as a list of lines that could not be locked.
                    // Each one is listed as productId(编码：realSkuId); for two lines, A and B, the
                    // message reads "以下商品缺货：A(编码：a),B(编码：b)".
                    if (results.size() > 0) {
                        ArrayList<String> products = new ArrayList<String>();
                        for (LockLedgerResult ledger : results) {
                            products.add(ledger.getProductId() + "(编码：" + ledger.getRealSkuId() + ")");
                        }
                        // The shortage text is also left in ctx under lock_ledger_result, in
                        // addition to being thrown.
                        ctx.put("lock_ledger_result", "以下商品缺货：" + StringUtils.join(products, ','));
                        throw new Exception("以下商品缺货：" + StringUtils.join(products, ','));
                    }
                    lockSkuInv =Boolean.TRUE;
                } catch (Exception e) {
                    // Every failure in the lock step, including the shortage thrown just above, is
                    // rewrapped with a "300 " prefix. lockSkuInv stays false in that case.
                    throw new Exception("300 " + e.getMessage());
                }
                // The flags are set on the ctx order object only after a successful lock. This
                // handler does not save the order itself.
                jOrder.put("reduceSkuInvWithERP", workWithERP);
                jOrder.put("reduceSkuInventory",true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The exception is rethrown after its stack text is stored. The finally block writes
            // the failure log while the exception propagates.
            throw ex;
        } finally {
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "下单扣减商品库存。");
            jUpdateLog.put("oldValue", "");
            // lockSkuInv is true only after lockLedger reports no shortage, and it selects OLT119
            // for success or OLT120 for failure.
            if (!lockSkuInv) {
                jUpdateLog.put("newValue", "下单扣减商品库存失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "下单扣减商品库存成功。");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT119, jUpdateLog);
            }
        }

        return 1;
    }

    /**
     * Returns the current merchant id only when the storage engine is a SaasPigeonEngine, and null
     * otherwise.
     */
    private static String getMerId() {
        if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
            return ((SaasPigeonEngine) StaticPigeonEngine.pigeon).getCurrentMerchantId();
        }
        return null;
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
