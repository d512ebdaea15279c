/*
 * Marks and checks the recordPaidInfo sign on a pack order through the order sign service. Each
 * call holds a lock from the order service's locker, keyed by the order id plus _recordPaidInfo. A
 * null order gives false without locking, and unlock failures are printed and swallowed in the
 * finally block.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderSignType;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.json.JSONObject;

public class PackOrderSignUtil {

    private static IResourceLock getResourceLock() {
        return IsoneOrderEngine.orderService.getLocker();
    }

    public static boolean recordPaidInfo2Order(JSONObject jPackOrder) throws Exception {
        if (jPackOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jPackOrder);
        orderId = orderId + "_" + OrderSignType.recordPaidInfo.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.doMarking(jPackOrder, OrderSignType.recordPaidInfo);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Checking under the same key as recordPaidInfo2Order means this read cannot run while a mark
     * for the same order is in progress.
     */
    public static boolean isRecordPaidInfo2Order(JSONObject jPackOrder) throws Exception {
        if (jPackOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jPackOrder);
        orderId = orderId + "_" + OrderSignType.recordPaidInfo.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.isMarking(jPackOrder, OrderSignType.recordPaidInfo);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
