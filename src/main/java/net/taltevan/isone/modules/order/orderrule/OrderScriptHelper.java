/*
 * Holds one order as a JSONObject and answers yes/no questions about it for rule evaluation. Each
 * predicate hands the stored order, or its id or seller id, to an order, item, price, pack-order,
 * refund-record or system-argument utility and reduces the answer to a boolean. setOrder must run
 * before any predicate, since every method reads the shared order field. All but the last method
 * catch every exception, print its stack trace and return a default: false, except
 * isOrderCancelRefundMode, which defaults to true. isPickingHang has no catch and lets failures
 * reach the caller.
 */
package net.taltevan.isone.modules.order.orderrule;

import net.taltevan.isone.modules.order.EKDOrderHangUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderInteractHelper;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderRefundRecUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.json.JSONObject;

public class OrderScriptHelper {

    /**
     * The order is read fresh on every call, so replacing it with setOrder changes all later
     * answers. Nothing here checks it for null, and isPickingHang calls it directly.
     */
    private JSONObject order;

    public JSONObject getOrder() {
        return order;
    }

    public void setOrder(JSONObject order) {
        this.order = order;
    }

    /**
     * Reads two long price values from the order's price info. The order counts as paid when the
     * real price is non-negative and nothing remains to pay. For example, real 5000 with need-pay
     * 0 gives true, and real 5000 with need-pay 1200 gives false. A negative need-pay also counts
     * as paid, and so does an order with real 0 and need-pay 0.
     */
    public boolean allPaid() {
        boolean isAllPaid = Boolean.FALSE;
        try {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(this.order);
            long orderRealMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
            long totalNeedPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);

            if(orderRealMoneyAmount >= 0 && totalNeedPayMoneyAmount <= 0){
                isAllPaid = Boolean.TRUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllPaid;
    }

    /**
     * True only when the paid and refunded totals match exactly and the paid total is positive.
     * For example, paid 3000 and refunded 3000 gives true. Paid 0 and refunded 0 gives false, so
     * an order that was never paid never counts as refunded. Paid 3000 and refunded 3500 also
     * gives false.
     */
    public boolean allRefunded(){
        boolean isAllRefunded = Boolean.FALSE;
        try {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(this.order);
            long totalPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
            long totalRefundMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRefundPrice);
            if(totalPayMoneyAmount == totalRefundMoneyAmount && totalPayMoneyAmount > 0){
                isAllRefunded = Boolean.TRUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllRefunded;
    }

    /**
     * This method and the next four pass the whole order to an item-level or pay-record check and
     * return its answer unchanged. A thrown exception becomes false.
     */
    public boolean allSigned() {
        boolean isAllSigned = Boolean.FALSE;
        try {
            isAllSigned = OrderItemHelper.checkOrderItemAllSigned(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllSigned;
    }

    public boolean hasShipping() {
        boolean hasShipping = Boolean.FALSE;
        try {
            hasShipping = OrderItemHelper.hasOrderItemShipping(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasShipping;
    }

    public boolean hasRejectedAmount() {
        boolean hasRejectedAmount = Boolean.FALSE;
        try {
            hasRejectedAmount = OrderItemHelper.hasOrderItemRejected(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasRejectedAmount;
    }

    public boolean hasSigned() {
        boolean hasSigned = Boolean.FALSE;
        try {
            hasSigned = OrderItemHelper.hasOrderItemSigned(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasSigned;
    }

    public boolean orderHasUnpPaidPayRec() {
        boolean has = Boolean.FALSE;
        try {
            has = OrderHelper.hasUnPayPayRecInfo(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return has;
    }

    public boolean orderHasPaidPayRec() {
        boolean has = Boolean.FALSE;
        try {
            has = OrderHelper.hasPaidPayRecInfo(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return has;
    }

    public boolean isOrderSendOrderToERP() {
        boolean has = Boolean.FALSE;
        try {
            // The send-to-ERP flag is looked up by order id alone, so it depends on data keyed by
            // that id rather than on fields inside the order object.
            has = OrderInteractHelper.getOrderSendToERPFlag(OrderUtil.getOrderId(this.order));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return has;
    }

    public boolean isSinceMentionOrder() {
        boolean isSMO = Boolean.FALSE;
        try {
            isSMO = OrderUtil.isSinceMentionOrder(this.order);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSMO;
    }

    public boolean isOrderWorkWithERP() {
        boolean isOrderBuy = Boolean.FALSE;
        try {
            // The answer depends only on the order's seller id. Every order from the same seller
            // gets the same result.
            isOrderBuy = OrderHelper.checkWorkWithERP(OrderUtil.getSellerId(this.order));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isOrderBuy;
    }

    public boolean isZeroBuyAmount() {
        boolean isZeroBuyAmount = Boolean.FALSE;
        try {
            long totalBuyAmount = OrderHelper.getTotalItemAmount(this.order);
            // Only an exact total of zero counts. A negative total item amount returns false.
            if(totalBuyAmount == 0){
                isZeroBuyAmount = Boolean.TRUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isZeroBuyAmount;
    }

    public boolean hasRefundRec() {
        boolean hasRefundRec = Boolean.FALSE;
        try {
            JSONObject jRefundRecInfo = OrderRefundRecUtil.getOrderRefundRecs(this.order);
            // A null refund-record object and an empty one both give false. Any key present gives
            // true.
            if(jRefundRecInfo != null && jRefundRecInfo.length() > 0){
                hasRefundRec = Boolean.TRUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasRefundRec;
    }

    public boolean needApproval(){
        boolean needApproval = Boolean.FALSE;
        try {
            JSONObject jStates = OrderUtil.getStates(this.order);
            OrderState orderState = OrderUtil.getApprovalStateValue(jStates);
            // Only the approval state a101 requires approval. Any other state, or a null state,
            // gives false.
            if(orderState == OrderState.a101){
                needApproval = Boolean.TRUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return needApproval;
    }

    /**
     * This method and the following pack-order checks each delegate to one PackOrderUtil call with
     * the whole order. A thrown exception becomes false, which a rule cannot tell apart from a
     * real "no".
     */
    public boolean isAllPackOrderPaid(){
        boolean isAllPaid = Boolean.FALSE;
        try {
            isAllPaid = PackOrderUtil.checkLocalPackOrderIsAllPaid(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllPaid;
    }

    public boolean isPartPackOrderPaid(){
        boolean isPartPaid = Boolean.FALSE;
        try {
            isPartPaid = PackOrderUtil.checkLocalPackOrderIsPartPaid(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isPartPaid;
    }

    public boolean isAllPackOrderRefunded(){
        boolean isAllRefunded = Boolean.FALSE;
        try {
            isAllRefunded = PackOrderUtil.checkLocalPackOrderIsAllRefunded(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllRefunded;
    }

    public boolean isPartPackOrderRefunded(){
        boolean isPartRefunded = Boolean.FALSE;
        try {
            isPartRefunded = PackOrderUtil.checkLocalPackOrderIsPartRefunded(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isPartRefunded;
    }

    public boolean isWaitPackOrderRefunded(){
        boolean isWaitRefunded = Boolean.FALSE;
        try {
            isWaitRefunded = PackOrderUtil.checkLocalPackOrderIsWaitRefunded(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isWaitRefunded;
    }

    public boolean isAllPackOrderFinished(){
        boolean isAllFinished = Boolean.FALSE;
        try {
            isAllFinished = PackOrderUtil.checkLocalPackOrderIsAllFinished(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllFinished;
    }

    public boolean isAllPackOrderCanceled(){
        boolean isAllCanceled = Boolean.FALSE;
        try {
            isAllCanceled = PackOrderUtil.checkLocalPackOrderIsAllCancel(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllCanceled;
    }

    public boolean isPartPackOrderOutbound(){
        boolean isPartOutbound = Boolean.FALSE;
        try {
            isPartOutbound = PackOrderUtil.checkLocalPackOrderHasOutboundOfOrder(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isPartOutbound;
    }

    public boolean isAllPackOrderReleaseInv(){
        boolean isAllRelease = Boolean.FALSE;
        try {
            isAllRelease = PackOrderUtil.checkLocalPackOrderIsAllReleaseInv(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllRelease;
    }

    public boolean hasPackOrder() {
        boolean hasPackOrder = Boolean.FALSE;
        try {
            // Unlike the other pack-order checks, this one calls the utility's remote existence
            // check.
            hasPackOrder = PackOrderUtil.checkRemotePackOrderIsExist(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasPackOrder;
    }

    public boolean isOrderAmountEqualPackOrders() {
        boolean isOrderBuy = Boolean.FALSE;
        try {
            isOrderBuy = PackOrderUtil.checkLocalPackOrderItemAmountEqual(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isOrderBuy;
    }

    public boolean isOrderCancelRefundMode() {
        // Starts as true, so when the argument is missing or the lookup throws, cancel-refund mode
        // stays on.
        boolean isOrderBuy = Boolean.TRUE;
        try {
            // The merchant-wide argument is fetched on every call and is not cached in this class.
            // It does not depend on the order.
            JSONObject argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_order", "isOrderCancelRefundMode");
            if (argObj != null) {
                // optBoolean returns false when "value" is absent or cannot be read as a boolean.
                // So a stored argument without a usable value turns the mode off, even though a
                // missing argument leaves it on.
                isOrderBuy = argObj.optBoolean("value");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isOrderBuy;
    }

    public boolean isBeMerger() {
        boolean isBeMerger = Boolean.FALSE;
        try {
            JSONObject mergerInfo = OrderUtil.getMergerInfo(this.order);
            // A null or empty merger info object means the order is not treated as merged.
            if (mergerInfo != null && mergerInfo.length() > 0) {
                // Only the string "0" for mergerType counts. optString gives an empty string for a
                // missing key, so a missing type gives false.
                if ("0".equals(mergerInfo.optString("mergerType"))) {
                    isBeMerger = Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBeMerger;
    }

    public boolean hasShortAmount() {
        boolean hasShortAmount = Boolean.FALSE;
        try {
            // Delegates the short-amount check on items to OrderItemHelper, with false on any
            // exception.
            hasShortAmount = OrderItemHelper.hasOrderItemShort(this.order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasShortAmount;
    }

    public boolean isPickingHang() {
        // Reads the "id" key directly instead of going through OrderUtil. With no try block, a
        // null order throws NullPointerException, and any exception from the hang lookup reaches
        // the caller instead of becoming false.
        return EKDOrderHangUtil.isPickingHang(this.order.optString("id"));
    }

}
