/*
 * Records and queries per-order flags (hold-on, hold-off-needed, integral given, ticket given, CPS
 * commission rate given) through the order sign service, wrapping each call in a named lock from
 * the order service's locker. Every method builds a lock key from the order id, an underscore and
 * a sign type name. It then locks that key, performs one mark, unmark or check, and unlocks in a
 * finally block. The hold-related methods all lock on the holdOn key even when they touch
 * holdOffNeed, so hold-on and hold-off-needed changes for one order are serialized against each
 * other. The integral, ticket and commission flags each have their own key.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderSignType;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.json.JSONObject;

public class OrderSignUtil {

    /**
     * Looked up on every call rather than cached, so it follows whatever locker the order service
     * holds at that moment.
     */
    private static IResourceLock getResourceLock() {
        return IsoneOrderEngine.orderService.getLocker();
    }

    public static boolean holdOnOrder(JSONObject jOrder) throws Exception {
        // A null order returns false without locking or touching the sign service.
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        // Example: order id 1001 gives the key 1001_holdOn, and every hold-related method below
        // uses that same key.
        orderId = orderId + "_" + OrderSignType.holdOn.name();
        try {
            getResourceLock().Lock(orderId);
            // Returns whatever the sign service reports for marking; the lock covers only this
            // single service call.
            return IsoneOrderEngine.orderSignService.doMarking(jOrder, OrderSignType.holdOn);
        } finally {
            // Unlock failures are printed and swallowed, so they never replace the returned value
            // or an exception thrown by the marking call.
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean holdOffOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        // Uses the holdOn key, not one built from holdOffNeed, so this clearing cannot interleave
        // with holdOnOrder or doOrderNeedHoldOff on the same order.
        orderId = orderId + "_" + OrderSignType.holdOn.name();
        try {
            getResourceLock().Lock(orderId);
            //将带来的信息都删除了
            IsoneOrderEngine.orderSignService.doUnMarking(jOrder, OrderSignType.holdOffNeed);
            return IsoneOrderEngine.orderSignService.doUnMarking(jOrder, OrderSignType.holdOn);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isOrderHoldOn(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.holdOn.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.isMarking(jOrder, OrderSignType.holdOn);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean doOrderNeedHoldOff(JSONObject jOrder, boolean needHoldOff) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.holdOn.name();
        try {
            getResourceLock().Lock(orderId);
            // true sets the hold-off-needed mark and false clears it; both branches run under the
            // shared holdOn key.
            if (needHoldOff) {
                return IsoneOrderEngine.orderSignService.doMarking(jOrder, OrderSignType.holdOffNeed);
            } else {
                return IsoneOrderEngine.orderSignService.doUnMarking(jOrder, OrderSignType.holdOffNeed);
            }
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isOrderNeedHoldOff(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.holdOn.name();
        try {
            getResourceLock().Lock(orderId);
            // Reads holdOffNeed, not holdOn, although the lock key is the holdOn one.
            return IsoneOrderEngine.orderSignService.isMarking(jOrder, OrderSignType.holdOffNeed);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean doGiveUserIntegralOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        // Integral, ticket and commission flags each lock on their own type name. For example,
        // marking integral for order 1001 uses key 1001_giveIntegral and never waits on a hold
        // operation for the same order.
        orderId = orderId + "_" + OrderSignType.giveIntegral.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.doMarking(jOrder, OrderSignType.giveIntegral);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks under the same key as doGiveUserIntegralOfOrder, so a read cannot overlap a
     * concurrent mark of the same flag on the same order.
     */
    public static boolean isGiveUserIntegralOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.giveIntegral.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.isMarking(jOrder, OrderSignType.giveIntegral);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean doGiveUserTicketOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.giveTicket.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.doMarking(jOrder, OrderSignType.giveTicket);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shares the giveTicket key with doGiveUserTicketOfOrder, so this check waits for any mark in
     * progress on that order.
     */
    public static boolean isGiveUserTicketOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.giveTicket.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.isMarking(jOrder, OrderSignType.giveTicket);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Locks on the giveCpsCommissionRate key, which isGiveUserCpsCommissionRateOfOrder also uses,
     * keeping mark and check of this flag mutually exclusive per order.
     */
    public static boolean doGiveUserCpsCommissionRateOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.giveCpsCommissionRate.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.doMarking(jOrder, OrderSignType.giveCpsCommissionRate);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isGiveUserCpsCommissionRateOfOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String orderId = OrderUtil.getOrderId(jOrder);
        orderId = orderId + "_" + OrderSignType.giveCpsCommissionRate.name();
        try {
            getResourceLock().Lock(orderId);
            return IsoneOrderEngine.orderSignService.isMarking(jOrder, OrderSignType.giveCpsCommissionRate);
        } finally {
            try {
                getResourceLock().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
