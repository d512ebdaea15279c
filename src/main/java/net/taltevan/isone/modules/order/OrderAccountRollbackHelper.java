/*
 * Pairs each cancel-reason JSON record with the order it refers to. It first gathers the non-blank
 * "orderId" values and fetches all of those orders in a single batch through
 * IsoneOrderEngine.orderService. It then indexes the returned orders by their own id and, in a
 * second pass over the records, looks each record's order up in that index. Records that are null
 * or have a blank orderId are skipped in both passes, so they never appear in the result.
 */
package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class OrderAccountRollbackHelper {

    /**
     * Function: 根据订单"取消原因"List获取相对应的订单对象map;<br>
     * 获取的结果Map中，Key是"取消原因"对象，value是该"取消原因"对应的订单对象。<br>
     *
     * @param rollbackList "取消原因"List
     * @return Key is "cancel Reason", value is "order JSONObject"
     * @throws Exception
     */
    public static Map<JSONObject, JSONObject> getOrderId2OrderObjMapByRollbackList(List<JSONObject> rollbackList) throws Exception {

        Map<JSONObject, JSONObject> rollbackObj2OrderObjMap = new ConcurrentHashMapExt<JSONObject,JSONObject>();

        // A null or empty list returns an empty map without touching the order service.
        if (rollbackList == null || rollbackList.size() == 0)
            return rollbackObj2OrderObjMap;

        String orderId = null;
        List<String> orderIdList = new Vector<String>();

        for (JSONObject jRollback : rollbackList) {

            if (jRollback == null)
                continue;
            orderId = jRollback.optString("orderId");
            if (StringUtils.isBlank(orderId))
                continue;

            orderIdList.add(orderId);
        }

        Map<String, JSONObject> orderId2OrderObjMap = new ConcurrentHashMapExt<String, JSONObject>();
        // Fetching every order in one call replaces a lookup per record; the second argument is
        // passed as false.
        List<JSONObject> orderList = IsoneOrderEngine.orderService.getListDataByIds(orderIdList, false);

        // The index uses the id read from the returned order itself, not the requested id, which
        // makes the second pass independent of the order in which results come back.
        for (JSONObject jOrder : orderList) {
            orderId = OrderUtil.getOrderId(jOrder);
            orderId2OrderObjMap.put(orderId, jOrder);
        }

        for (JSONObject jRollback : rollbackList) {
            if (jRollback == null)
                continue;

            orderId = jRollback.optString("orderId");

            if (StringUtils.isBlank(orderId)) {
                continue;
            }

            // The map key is the cancel-reason object; records that share an orderId each get an
            // entry pointing to the same order object.
            rollbackObj2OrderObjMap.put(jRollback, orderId2OrderObjMap.get(orderId));
        }

        return rollbackObj2OrderObjMap;
    }
}
