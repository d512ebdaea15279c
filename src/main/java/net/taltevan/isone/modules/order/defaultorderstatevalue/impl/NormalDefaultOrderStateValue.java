/*
 * Picks default state values for an order. It looks up the order's type in a configured map from
 * condition strings to state JSON text, and returns the first entry whose condition
 * OrderRuleHelper.isMatch accepts. The map and the top state key are set through setters before
 * getDefaultOrderStateValue is called.
 */
package net.taltevan.isone.modules.order.defaultorderstatevalue.impl;

import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.defaultorderstatevalue.IOrderDefaultStateValue;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONObject;

public class NormalDefaultOrderStateValue implements IOrderDefaultStateValue {
    private String topStateKey;
    /**
     * Each instance holds its own map: order type name, then condition, then state JSON
     * text.
     */
    private Map<String, Map<String, String>> statesMap = new ConcurrentHashMapExt<String, Map<String, String>>();

    @Override
    public JSONObject getDefaultOrderStateValue(JSONObject jOrder) throws Exception {
        // A null order yields an empty JSON object rather than an error.
        if (jOrder == null)
            return new JSONObject();

        OrderType orderType = OrderUtil.getOrderType(jOrder);

        // The outer map is keyed by the enum constant's name(), so configured keys must spell
        // OrderType constant names exactly.
        Map<String, String> condition2states = statesMap.get(orderType.name());
        String sCondition = null;
        String sStates = null;

        Set<Map.Entry<String, String>> entrySet = condition2states.entrySet();
        // Scans in the map's iteration order and stops at the first matching condition, so when
        // several conditions match, only one of them decides the result.
        for (Map.Entry<String, String> entry : entrySet) {
            if (entry == null)
                continue;

            sCondition = entry.getKey();
            if (OrderRuleHelper.isMatch(jOrder, sCondition)) {
                sStates = entry.getValue();
                break;
            }
        }
        // With no matching condition the result is an empty JSON object; otherwise the stored text
        // is trimmed before parsing, so whitespace around configured JSON is tolerated.
        if (sStates == null) {
            return new JSONObject();
        } else
            return new JSONObject(sStates.trim());
    }

    @Override
    public String getStateKey() {
        return topStateKey;
    }

    public Map<String, Map<String, String>> getStatesMap() {
        return statesMap;
    }

    public void setStatesMap(Map<String, Map<String, String>> statesMap) {
        // Writes this instance's field only.
        this.statesMap = statesMap;
    }

    public String getTopStateKey() {
        return topStateKey;
    }

    public void setTopStateKey(String topStateKey) {
        this.topStateKey = topStateKey;
    }


}
