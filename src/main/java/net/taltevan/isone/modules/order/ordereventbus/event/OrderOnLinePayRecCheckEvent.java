package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderOnLinePayRecCheckEvent implements EventHandler {
    private String eventName;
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
        // Unpaid IDs only gate the check; the scan below covers every payment record, paid or not.
        List<String> payRecIds = OrderHelper.getUnPayPayIdsInfo(jOrder);
        if (payRecIds == null || payRecIds.size() == 0) {
            return 1;
        }
        if (checkOrderHasOnlinePayRec(jOrder)) {
            throw new Exception("订单存在未明确的在线支付方式，请调整为正确的支付方式。");
        }
        return 1;
    }

    //    检查是否存在在线支付的付款记录
    private boolean checkOrderHasOnlinePayRec(JSONObject jOrder) throws Exception {
        // A null order or a missing payment array counts as no match.
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        JSONArray payRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        if (payRecArray == null) {
            return Boolean.FALSE;
        }
        int length = payRecArray.length();
        String payInterfaceId = null;
        JSONObject jPayRec = null;
        for (int i = 0; i < length; i++) {
            jPayRec = payRecArray.optJSONObject(i);
            if (jPayRec != null) {
                // optString gives a non-null string for a missing key, so equals cannot hit a
                // null; null entries are skipped and the first match returns true.
                payInterfaceId = jPayRec.optString("payInterfaceId");
                if (payInterfaceId.equals("payi_1")) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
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
