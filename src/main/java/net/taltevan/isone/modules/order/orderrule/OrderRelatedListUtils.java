/*
 * Turns the order-related list configuration into a map from role value to order list for one
 * order. For a given column id, each entry's role and orderList are read first. Each role is then
 * resolved to a value, through the engine's getSpecialColumnRoleValue or else from the order's own
 * field.
 */
package net.taltevan.isone.modules.order.orderrule;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 与订单关联的列表操作
 */
public class OrderRelatedListUtils {

    public static final String ROLE_ORDER_LIST_ALL = "all";

    /**
     * Gives null both for a null configuration and when it has no columns array.
     */
    public static JSONArray getOrderColumns(JSONObject jOrderRelatedList) throws Exception {
        if (jOrderRelatedList == null) {
            return null;
        }
        return jOrderRelatedList.optJSONArray("columns");
    }


    /**
     * 返回一个 角色值 到 订单列表 的 Map。
     */
    public static Map<String, JSONArray> getRoleValue2OrderList(JSONObject jOrder, JSONObject jOrderRelatedList, String orderColumnId) throws Exception {
        // Entries that lacked a role or a non-empty orderList are already gone from this map.
        Map<String, JSONArray> role2OrderLists = getRole2OrderList(jOrderRelatedList, orderColumnId);

        Map<String, JSONArray> roleValue2OrderList = new ConcurrentHashMapExt<String, JSONArray>();

        String key = null;
        String roleValue = null;
        for (Map.Entry<String, JSONArray> entry : role2OrderLists.entrySet()) {
            key = entry.getKey();
            // A special role value takes priority, and the order's own field is read only when it
            // is blank.
            roleValue = IsoneOrderEngine.orderRule.getSpecialColumnRoleValue(key);
            if (StringUtils.isBlank(roleValue)) {
                roleValue = OrderRuleHelper.getValueFromJOrder(jOrder, key);
                if (StringUtils.isBlank(roleValue)) {
                    // Roles with no value from either source are dropped instead of being mapped
                    // under a blank key.
                    continue;
                }
            }
            // If two roles resolve to the same value, the one iterated later replaces the earlier
            // list.
            roleValue2OrderList.put(roleValue, entry.getValue());
        }
        return roleValue2OrderList;
    }

    /**
     * 返回一个 角色 到 订单列表 的 Map。
     */
    private static Map<String, JSONArray> getRole2OrderList(JSONObject jOrderRelatedList, String orderColumnId) throws Exception {
        Map<String, JSONArray> map = new ConcurrentHashMapExt<String, JSONArray>();
        // A null configuration or a blank column id yields an empty map, so the caller's loop does
        // nothing.
        if (jOrderRelatedList == null || StringUtils.isBlank(orderColumnId)) {
            return map;
        }
        JSONArray jRoleAndOrderLists = jOrderRelatedList.optJSONArray(orderColumnId);
        if (jRoleAndOrderLists == null) {
            return map;
        }
        String role = null;
        JSONArray jOrderList = null;
        JSONObject jObjectTemp = null;
        int iRoleAndOrderListLength = jRoleAndOrderLists.length();
        for (int i = 0; i < iRoleAndOrderListLength; i++) {
            jObjectTemp = jRoleAndOrderLists.optJSONObject(i);
            if (jObjectTemp == null) {
                continue;
            }
            role = jObjectTemp.optString("role");
            jOrderList = jObjectTemp.optJSONArray("orderList");
            // Entries that are not objects, have a blank role, or have a missing or empty
            // orderList are skipped; a repeated role keeps the last list.
            if (StringUtils.isBlank(role) || jOrderList == null || jOrderList.length() == 0) {
                continue;
            }
            map.put(role, jOrderList);
        }
        return map;
    }

}
