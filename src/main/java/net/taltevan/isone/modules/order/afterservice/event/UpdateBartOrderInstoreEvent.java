/*
 * Marks the exchange order linked to a return order as in storage once the return order itself has
 * reached the in-storage state. onEvent checks the return order's warehousing state, the condition
 * flag and barterOrderId, then loads the exchange order. It updates that order only when it is not
 * already in storage, recording the return order's last modifying user and a note naming the
 * return order id.
 */
package net.taltevan.isone.modules.order.afterservice.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.BarterOrderUpdateStateUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 如果退货单已经入库，则换货单入库状态为已入库
 */
public class UpdateBartOrderInstoreEvent implements EventHandler {
    private String eventName;
    private String condition;

    /**
     * Always returns 1; each unmet check simply ends the handler without changes.
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        JSONObject jReturnOrder = (JSONObject) ctx.get("order_object");
        if (jReturnOrder == null) {
            return 1;
        }
        AfterSaleState warehouseState = ReturnOrderValueUtil.getWarehousingState(jReturnOrder);
        if (!AfterSaleState.Warehousing_Y.equals(warehouseState)) {
            return 1;
        }
        if (!"true".equals(condition)) {
            return 1;
        }
        String barterOrderId = jReturnOrder.optString("barterOrderId");
        if (StringUtils.isBlank(barterOrderId)) {
            return 1;
        }
        JSONObject barterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        warehouseState = ReturnOrderValueUtil.getWarehousingState(barterOrder);
        // Skipping an exchange order that is already in storage means a repeated event makes no
        // second update.
        if (AfterSaleState.Warehousing_Y.equals(warehouseState)) {
            return 1;
        }
        JSONObject user = IsoneModulesEngine.userService.getUser(jReturnOrder.optString("lastModifyUserId"));
        BarterOrderUpdateStateUtil.updateBarterOrderToInStorage(barterOrderId, jReturnOrder.optString("lastModifyUserId"), UserUtil.getRealName(user), "退货单号[" + jReturnOrder.optString("id") + "]入库同步");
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
