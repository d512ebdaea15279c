/*
 * Static helpers for after-sales return handling. They compare stored refund entries with the ones
 * in a submitted message. They set the confirmState block of an order's state info to a code plus
 * its label. They also decide whether an order may still enter return or exchange processing. The
 * refund comparison pairs entries by refundWayId and hands each pair to the per-entry check,
 * stopping at the first difference; the eligibility checks read finish time and seller id through
 * OrderUtil, compare against day counts from AfterServiceSysArgumentUtil, then ask
 * IsoneOrderEngine.afterService about each item.
 */
package net.taltevan.isone.modules.order.afterservice;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AfterReturnOrderHelper {

    /**
     * 比较新的退款信息和旧的数据是否一样
     *
     * @param jOldOrderRefundArray 数据库里面的退款信息
     * @param jNewOrderRefundArray 报文中的退款信息
     */
    public static boolean checkRefundArrayDiff(JSONArray jOldOrderRefundArray, JSONArray jNewOrderRefundArray)
            throws Exception {
        // Null and empty arrays are treated alike, and these three guards cover every case where
        // either side is empty, so past them both arrays hold at least one entry.
        if ((jOldOrderRefundArray == null || jOldOrderRefundArray.length() == 0)
                && (jNewOrderRefundArray != null && jNewOrderRefundArray.length() > 0)) { //新增退款信息的变化
            return Boolean.TRUE;
        }
        if ((jOldOrderRefundArray != null && jOldOrderRefundArray.length() > 0)
                && (jNewOrderRefundArray == null || jNewOrderRefundArray.length() == 0)) {// 删除退款信息的变化
            return Boolean.TRUE;
        }
        if ((jOldOrderRefundArray==null||jOldOrderRefundArray.length()==0)
                && (jNewOrderRefundArray == null || jNewOrderRefundArray.length() == 0)) {//两者均无退款信息
            return Boolean.FALSE;
        }
        //判断退款数据中个数与新提交的报文中退款个数是否一致
        int oldLength = jOldOrderRefundArray.length();
        int newLength = jNewOrderRefundArray.length();
        // Lengths must match before any pairing, e.g. two stored entries against three submitted
        // ones returns true without reading a single field.
        if (oldLength != newLength) {
            return Boolean.TRUE;
        }

        // Indexes the stored entries by refundWayId. A missing id is read as the empty string, and
        // when two stored entries share an id the later one replaces the earlier, so only that one
        // is compared.
        Map<String, JSONObject> oldRefundWayId2obj = new ConcurrentHashMapExt<String, JSONObject>();
        JSONObject jOldRefund = null;
        String refundWayId = null;
        for (int i = 0; i < oldLength; i++) {
            // getJSONObject throws when a stored element is not an object. The submitted side
            // below uses optJSONObject and counts such an element as a change.
            jOldRefund = jOldOrderRefundArray.getJSONObject(i);
            refundWayId = jOldRefund.optString("refundWayId");
            oldRefundWayId2obj.put(refundWayId, jOldRefund);
        }

        JSONObject jNewRefund = null;
        for (int i = 0; i < newLength; i++) {
            jNewRefund = jNewOrderRefundArray.optJSONObject(i);
            if (jNewRefund == null) {
                return Boolean.TRUE;
            }
            refundWayId = jNewRefund.optString("refundWayId");
            // A submitted entry whose refundWayId has no stored match yields a null old entry,
            // which checkRefundDiff reports as a difference.
            jOldRefund = oldRefundWayId2obj.get(refundWayId);
            if (checkRefundDiff(jOldRefund, jNewRefund)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 比较新的退款单是否和旧的信息是否有差异
     */
    public static boolean checkRefundDiff(JSONObject jOldRefund, JSONObject jNewRefund) throws Exception {
        if (jOldRefund == null && jNewRefund != null) {
            return Boolean.TRUE;
        }
        if (jOldRefund != null && jNewRefund == null) {
            return Boolean.TRUE;
        }

        // A different key count is a change even when the extra or missing key is not one of the
        // five fields compared below.
        if (jOldRefund.length() != jNewRefund.length()) {
            return Boolean.TRUE;
        }
        // Missing string keys read as empty and missing money reads as 0, so an entry without
        // money equals one with money 0.
        String oldOpenBank = jOldRefund.optString("openBank");
        String oldAccountName = jOldRefund.optString("accountName");
        String oldBankAccount = jOldRefund.optString("bankAccount");
        String oldRefundWayId = jOldRefund.optString("refundWayId");
        long oldMoney = jOldRefund.optLong("money");

        String newOpenBank = jNewRefund.optString("openBank");
        String newAccountName = jNewRefund.optString("accountName");
        String newBankAccount = jNewRefund.optString("bankAccount");
        String newRefundWayId = jNewRefund.optString("refundWayId");
        long newMoney = jNewRefund.optLong("money");

        if (!oldOpenBank.equals(newOpenBank)) {
            return Boolean.TRUE;
        }
        if (!oldBankAccount.equals(newBankAccount)) {
            return Boolean.TRUE;
        }
        if (!oldAccountName.equals(newAccountName)) {
            return Boolean.TRUE;
        }
        if (!oldRefundWayId.equals(newRefundWayId)) {
            return Boolean.TRUE;
        }
        if (oldMoney != newMoney) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * 重置客户确认状态为客户未处理
     */
    public static void resetConfirmState(JSONObject jOrderStateInfo) throws Exception {
        JSONObject jConfirmState = jOrderStateInfo.optJSONObject("confirmState");
        // Creates and attaches an empty confirmState when it is absent; an existing one keeps its
        // other keys but gets name and value overwritten.
        if (jConfirmState == null) {
            jConfirmState = new JSONObject();
            jOrderStateInfo.put("confirmState", jConfirmState);

        }
        jConfirmState.put("name", getCusConfirmStateDesc(IAfterService.CUS_CONFIRM_W));
        jConfirmState.put("value", IAfterService.CUS_CONFIRM_W);
    }

    /**
     * 设置客户无须确认的状态
     */
    public static void setConfirmStateWithoutCheck(JSONObject jOrderStateInfo) throws Exception {
        JSONObject jConfirmState = jOrderStateInfo.optJSONObject("confirmState");
        if (jConfirmState == null) {
            jConfirmState = new JSONObject();
            jOrderStateInfo.put("confirmState", jConfirmState);

        }
        jConfirmState.put("name", getCusConfirmStateDesc(IAfterService.CUS_CONFIRM_U));
        jConfirmState.put("value", IAfterService.CUS_CONFIRM_U);
    }

    /**
     * Maps a confirmation code to its label: W gives customer not handled, Y customer confirmed, U
     * no confirmation needed, and every other code, N included, gives confirmation rejected.
     */
    private static String getCusConfirmStateDesc(String cusConfirmState) {
        return cusConfirmState.equals(IAfterService.CUS_CONFIRM_W) ? "客户未处理" : (
                cusConfirmState.equals(IAfterService.CUS_CONFIRM_Y) ? "客户确认通过" :
                        (cusConfirmState.equals(IAfterService.CUS_CONFIRM_U) ? "客户无需确认" : "客户确认不通过"));
    }

    /**
     * 根据订单信息判断当前订单是否可做退货流程
     */
    public static boolean canDoReturn(JSONObject jOrder) throws Exception {
        if (null == jOrder) {
            return false;
        }
        // An order with no finish info, or with finishTime missing or 0, is refused before any
        // item is looked at.
        JSONObject jOrderFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
        if (null == jOrderFinishInfo) {
            return Boolean.FALSE;
        }

        long finishTime = jOrderFinishInfo.optLong("finishTime");
        if (finishTime == 0l) {
            return Boolean.FALSE;
        }

        //订单的签收时间加上配置的天数作为超时时间，当前时间大于超时时间则不可继续申请售后，return false
        String merchantId = OrderUtil.getSellerId(jOrder);
        long applyTime = AfterServiceSysArgumentUtil.getApplyReturnTime(merchantId);
        // Days become milliseconds in long arithmetic, so the default 7 days gives 604,800,000 ms.
        // With finishTime T, a call at exactly T + 604,800,000 still passes, and one a millisecond
        // later returns false.
        long afterReturnTime = applyTime * 24 * 60 * 60 * 1000;
        long curTime = System.currentTimeMillis();
        if (curTime > finishTime + afterReturnTime) {
            return Boolean.FALSE;
        }

        // Items are visited in the key order of the items object; the first item for which
        // execAfterSales4Item returns true ends the loop with true.
        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        Iterator it = jItems.keys();
        JSONObject jItem = null;
        String itemId = null;
        while (it.hasNext()) {
            itemId = (String) it.next();
            jItem = jItems.getJSONObject(itemId);
            String sParentItemId = jItem.optString("parentItemId");
            String sObjType = jItem.optString("objType");
            // Skips only items with no parentItemId whose objType is combine; child items and all
            // other types, including items with no objType, are checked.
            if (!StringUtils.isBlank(sParentItemId) || !sObjType.equals("combine")) {
                if (IsoneOrderEngine.afterService.execAfterSales4Item(jItem)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 根据订单信息判断当前订单是否可做换货或退货流程
     */
    public static boolean canDoReturnOrBarter(JSONObject jOrder) throws Exception {
        if (null == jOrder) {
            return false;
        }
        JSONObject jOrderFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
        if (null == jOrderFinishInfo) {
            return Boolean.FALSE;
        }

        long finishTime = jOrderFinishInfo.optLong("finishTime");
        if (finishTime == 0l) {
            return Boolean.FALSE;
        }

        //订单的签收时间加上配置的天数作为超时时间，当前时间大于超时时间则不可继续申请售后，return false
        String merchantId = OrderUtil.getSellerId(jOrder);
        long applyReturnTime = AfterServiceSysArgumentUtil.getApplyReturnTime(merchantId);
        long applyBarterTime = AfterServiceSysArgumentUtil.getApplyBarterTime(merchantId);
        long afterReturnTime = applyReturnTime * 24 * 60 * 60 * 1000;
        long afterBarterTime = applyBarterTime * 24 * 60 * 60 * 1000;
        long curTime = System.currentTimeMillis();
        // Refuses only when both windows have passed. With the defaults of 7 and 15 days, a call
        // 10 days after finishTime gets through because the exchange window is still open.
        if (curTime > finishTime + afterReturnTime && curTime > finishTime + afterBarterTime) {
            return Boolean.FALSE;
        }

        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        Iterator it = jItems.keys();
        JSONObject jItem = null;
        String itemId = null;
        while (it.hasNext()) {
            itemId = (String) it.next();
            jItem = jItems.getJSONObject(itemId);

            String sParentItemId = jItem.optString("parentItemId");
            String sObjType = jItem.optString("objType");
            // Same item filter and first-match rule as in canDoReturn.
            if (!StringUtils.isBlank(sParentItemId) || !sObjType.equals("combine")) {
                if (IsoneOrderEngine.afterService.execAfterSales4Item(jItem)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 是否存在金额大于0的退款信息
     */
    public static boolean isExistRefundInfo(JSONArray jRefundInfo) throws Exception {
        // A null array returns false. Non-object elements and entries whose money is missing, zero
        // or negative are skipped, so [{money:0},{money:5}] returns true at the second entry.
        if (jRefundInfo != null) {
            for (int i = 0; i < jRefundInfo.length(); i++) {
                JSONObject jRefund = jRefundInfo.optJSONObject(i);
                if (jRefund != null && jRefund.optLong("money") > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
