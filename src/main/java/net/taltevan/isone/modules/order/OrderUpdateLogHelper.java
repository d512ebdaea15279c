/*
 * Compares an order's JSON before and after an edit and writes audit log entries describing what
 * changed. recordOrderUpdateLogInfo drives the whole pass: it asks one diff method per area
 * (delivery, invoice, remark, delivery fee, prices, logistics, extended attributes, items, payment
 * records, refund records, given coupons, and the reserve window for reserve orders) for a result,
 * stamps each non-null result with the editor's ip, user id, real name and time, and hands it to
 * the order log service under a per-area log type. Each diff returns null when nothing changed,
 * otherwise JSON with oldValue, newValue and description, where the values are HTML fragments
 * joined by <BR/> or <br> with record text passed through escapeHtml. Keyed collections are split
 * into added, removed and shared keys, and shared keys are compared field by field. The remaining
 * methods write error entries, write caller-built entries and read back a page of logs.
 */
package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members are declared and the class is abstract, so it is used through its name. The
 * methods share no state: each call works only on the JSON passed in and on the engine services it
 * reaches statically.
 */
public abstract class OrderUpdateLogHelper {

    /**
     * Returns true when at least one log entry was written. All diffs are computed before the
     * first write, so an exception thrown while diffing leaves the order log untouched; an
     * exception from addLog part way through leaves the entries already added in place. Pass the
     * order as it was before the edit and as it stands after it; jNewOrder supplies both the order
     * id and the order type.
     */
    public static boolean recordOrderUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder, String modifyUserId, String modifyTime,
                                                   String modifyIp) throws Exception {

        // Starts false and becomes true only next to an addLog call, so the return value reports
        // whether anything was written, not whether anything was compared.
        boolean hasUpdateLog = Boolean.FALSE;
        // The editor's user record is looked up once and its real name is reused on every entry
        // below, so all entries from one call carry the same ip, userId, realName and time.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(modifyUserId);
        String realName = UserUtil.getRealName(jUser);
        // Every entry is filed under the id read from the new order; the old order's id is not
        // consulted.
        String orderId = OrderUtil.getOrderId(jNewOrder);

        // Each diff method returns null for no change, which is what every if-block below tests
        // before stamping and writing.
        JSONObject jDelUpdateLogInfo = getOrderDeliveryUpdateLogInfo(jOldOrder, jNewOrder);
        JSONObject jInvoiceUpdateLogInfo = getInvoiceUpdateLogInfo(jOldOrder, jNewOrder);
        JSONObject jOrderDescUpdateLogInfo = getOrderDescUpdateInfo(jOldOrder, jNewOrder);
        JSONObject jDelPriceUpdateLogInfo = getDelPriceUpdateInfo(jOldOrder, jNewOrder);
        JSONObject jOrderPriceUpdateLogInfo = getOrderPriceUpdateInfo(jOldOrder, jNewOrder);
        JSONObject jLogisticsUpdateLogInfo = getLogisticsUpdateLogInfo(jOldOrder, jNewOrder);
        JSONObject jAttrsUpdateLogInfo = getOrderDynaAttrsUpdateInfo(jOldOrder, jNewOrder);
        List<JSONObject> orderItemUpdateLogInfo = getOrderItemUpdateLogInfo(jOldOrder, jNewOrder);
        List<JSONObject> payRecUpdateLogInfo = getOrderPayRecUpdateLogInfo(jOldOrder, jNewOrder);
        List<JSONObject> refundRecUpdateLogInfo = getOrderRefundRecUpdateLogInfo(jOldOrder, jNewOrder);
        List<JSONObject> giveTicketUpdateLogInfo = getGiveTicketUpdateLogInfo(jOldOrder, jNewOrder);
        // The reserve window is diffed only when the new order is a reserve order; an order that
        // stopped being one gets no reserve entry. Its entry is written before the others and
        // shares the OLT116 type with the extended attribute and remark entries.
        if (OrderUtil.getOrderType(jNewOrder) == OrderType.reserve) {
            JSONObject jReserveUpdateLogInfo = getOrderReserveUpdateLogInfo(jOldOrder, jNewOrder);
            if (jReserveUpdateLogInfo != null) {
                jReserveUpdateLogInfo.put("ip", modifyIp);
                jReserveUpdateLogInfo.put("userId", modifyUserId);
                jReserveUpdateLogInfo.put("realName", realName);
                jReserveUpdateLogInfo.put("time", modifyTime);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jReserveUpdateLogInfo);
                hasUpdateLog = Boolean.TRUE;
            }
        }

        // Delivery changes go under OLT111. The stamp keys ip, userId, realName and time are
        // written into the diff object itself, next to its oldValue, newValue and description, so
        // the logged object is the mutated diff result.
        if (jDelUpdateLogInfo != null) {
            jDelUpdateLogInfo.put("ip", modifyIp);
            jDelUpdateLogInfo.put("userId", modifyUserId);
            jDelUpdateLogInfo.put("realName", realName);
            jDelUpdateLogInfo.put("time", modifyTime);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT111, jDelUpdateLogInfo);
            hasUpdateLog = Boolean.TRUE;
        }

        //记录配送费用修改日志
        if (jDelPriceUpdateLogInfo != null) {
            jDelPriceUpdateLogInfo.put("ip", modifyIp);
            jDelPriceUpdateLogInfo.put("userId", modifyUserId);
            jDelPriceUpdateLogInfo.put("realName", realName);
            jDelPriceUpdateLogInfo.put("time", modifyTime);
            // A delivery fee change also reaches the price entry written at the end, because
            // getOrderPriceUpdateInfo compares totalDeliveryPrice too; one fee edit therefore
            // yields an OLT115 entry and an OLT106 entry.
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT115, jDelPriceUpdateLogInfo);
            hasUpdateLog = Boolean.TRUE;
        }


        //记录修改订单发票信息日志
        if (jInvoiceUpdateLogInfo != null) {
            jInvoiceUpdateLogInfo.put("ip", modifyIp);
            jInvoiceUpdateLogInfo.put("userId", modifyUserId);
            jInvoiceUpdateLogInfo.put("realName", realName);
            jInvoiceUpdateLogInfo.put("time", modifyTime);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT104, jInvoiceUpdateLogInfo);
            hasUpdateLog = Boolean.TRUE;
        }

        //修改订单物流信息

        if (jLogisticsUpdateLogInfo != null) {
            jLogisticsUpdateLogInfo.put("ip", modifyIp);
            jLogisticsUpdateLogInfo.put("userId", modifyUserId);
            jLogisticsUpdateLogInfo.put("realName", realName);
            jLogisticsUpdateLogInfo.put("time", modifyTime);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT126, jLogisticsUpdateLogInfo);
            hasUpdateLog = Boolean.TRUE;
        }

        if (jAttrsUpdateLogInfo != null) {
            jAttrsUpdateLogInfo.put("ip", modifyIp);
            jAttrsUpdateLogInfo.put("userId", modifyUserId);
            jAttrsUpdateLogInfo.put("realName", realName);
            jAttrsUpdateLogInfo.put("time", modifyTime);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jAttrsUpdateLogInfo); //修改订单扩展属性
            hasUpdateLog = Boolean.TRUE;
        }


        //修改订单备注信息
        if (jOrderDescUpdateLogInfo != null) {
            jOrderDescUpdateLogInfo.put("ip", modifyIp);
            jOrderDescUpdateLogInfo.put("userId", modifyUserId);
            jOrderDescUpdateLogInfo.put("realName", realName);
            jOrderDescUpdateLogInfo.put("time", modifyTime);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jOrderDescUpdateLogInfo);
            hasUpdateLog = Boolean.TRUE;
        }


        //记录商品项的变动
        if (orderItemUpdateLogInfo != null && orderItemUpdateLogInfo.size() > 0) {
            for (JSONObject jObj : orderItemUpdateLogInfo) {
                jObj.put("ip", modifyIp);
                jObj.put("userId", modifyUserId);
                jObj.put("realName", realName);
                jObj.put("time", modifyTime);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT103, jObj);
                hasUpdateLog = Boolean.TRUE;
            }
        }

        //记录支付记录信息的修改


        if (payRecUpdateLogInfo != null && payRecUpdateLogInfo.size() > 0) {
            for (JSONObject jObj : payRecUpdateLogInfo) {
                jObj.put("ip", modifyIp);
                jObj.put("userId", modifyUserId);
                jObj.put("realName", realName);
                jObj.put("time", modifyTime);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jObj); //更新支付记录
                hasUpdateLog = Boolean.TRUE;
            }

        }

        //记录退款意向记录的变动
        if (refundRecUpdateLogInfo != null && refundRecUpdateLogInfo.size() > 0) {
            // Refund record objects use OLT112, following the list order from
            // getOrderRefundRecUpdateLogInfo: added, removed, then changed records.
            for (JSONObject jObj : refundRecUpdateLogInfo) {
                jObj.put("ip", modifyIp);
                jObj.put("userId", modifyUserId);
                jObj.put("realName", realName);
                jObj.put("time", modifyTime);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT112, jObj);
                hasUpdateLog = Boolean.TRUE;
            }
        }

        // Given-coupon entries use OLT117; the list holds at most two objects, one for added cards
        // and one for removed cards.
        if (giveTicketUpdateLogInfo != null && giveTicketUpdateLogInfo.size() > 0) {
            for (JSONObject jObj : giveTicketUpdateLogInfo) {
                jObj.put("ip", modifyIp);
                jObj.put("userId", modifyUserId);
                jObj.put("realName", realName);
                jObj.put("time", modifyTime);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jObj); //修改订单赠券信息
                hasUpdateLog = Boolean.TRUE;
            }
        }

        // The price entry is written last. Besides the null test it requires a non-empty object;
        // getOrderPriceUpdateInfo returns either null or an object with three keys, so the second
        // test passes whenever the first does.
        if (jOrderPriceUpdateLogInfo != null && jOrderPriceUpdateLogInfo.length() > 0) {
            jOrderPriceUpdateLogInfo.put("ip", modifyIp);
            jOrderPriceUpdateLogInfo.put("userId", modifyUserId);
            jOrderPriceUpdateLogInfo.put("realName", realName);
            jOrderPriceUpdateLogInfo.put("time", modifyTime);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT106, jOrderPriceUpdateLogInfo);
            hasUpdateLog = Boolean.TRUE;
        }
        return hasUpdateLog;
    }

	/**
	 * Item-only variant of recordOrderUpdateLogInfo: it looks up the editor's real name, diffs
	 * only the order items and writes each resulting object as an OLT103 entry stamped with ip,
	 * userId, realName and time. Returns true when at least one entry was written; an edit with no
	 * item change writes nothing and returns false.
	 */
	public static boolean recordOrderItemUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder, String modifyUserId, String modifyTime,
                                                   String modifyIp) throws Exception {

        boolean hasUpdateLog = Boolean.FALSE;
        JSONObject jUser = IsoneModulesEngine.userService.getUser(modifyUserId);
        String realName = UserUtil.getRealName(jUser);
        String orderId = OrderUtil.getOrderId(jNewOrder);
      
        //记录商品项的变动
        List<JSONObject> orderItemUpdateLogInfo = getOrderItemUpdateLogInfo(jOldOrder, jNewOrder);
        if (orderItemUpdateLogInfo != null && orderItemUpdateLogInfo.size() > 0) {
            for (JSONObject jObj : orderItemUpdateLogInfo) {
                jObj.put("ip", modifyIp);
                jObj.put("userId", modifyUserId);
                jObj.put("realName", realName);
                jObj.put("time", modifyTime);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT103, jObj);
                hasUpdateLog = Boolean.TRUE;
            }
        }
        return hasUpdateLog;
    }


    /**
     * Splits refund record ids into added, removed and shared by comparing the key sets of the two
     * refund record maps, then asks one helper per group for a log object. Example: old ids [r1,
     * r2] and new ids [r2, r3] give added [r3], removed [r1] and shared [r2]. The list holds the
     * non-null objects in the order added, removed, changed, and is null when none produced
     * anything or either order is null.
     */
    public static List<JSONObject> getOrderRefundRecUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {

        if (jOldOrder == null || jNewOrder == null) return null;
        JSONObject jOldRefundRecs = OrderRefundRecUtil.getOrderRefundRecs(jOldOrder);
        JSONObject jNewRefundRecs = OrderRefundRecUtil.getOrderRefundRecs(jNewOrder);
        JSONArray jOldRefundRecIds = jOldRefundRecs.names();
        JSONArray jNewRefundRecIds = jNewRefundRecs.names();
        List<String> oldRefundRecIdList = Helper.changeJSONArray2List(jOldRefundRecIds);
        List<String> newRefundRecIdList = Helper.changeJSONArray2List(jNewRefundRecIds);
        List<String> sameRefundRecIdList = new Vector<String>();
        List<String> addRefundRecIdList = new Vector<String>();
        List<String> delRefundRecIdList = new Vector<String>();

        // Membership uses List.contains, a linear scan, so classification costs about old size
        // times new size comparisons; the ids are the keys returned by names().
        for (String itemId : newRefundRecIdList) {

            if (!oldRefundRecIdList.contains(itemId)) {
                addRefundRecIdList.add(itemId);
            } else {
                sameRefundRecIdList.add(itemId);
            }
        }
        for (String itemId : oldRefundRecIdList) {
            if (!newRefundRecIdList.contains(itemId)) {
                delRefundRecIdList.add(itemId);
            }
        }

        // The three helpers run on disjoint id groups, and each returns null when its group
        // produces no text, so an id is logged at most once.
        JSONObject jAddLog = getOrderRefundRecAddLogInfo(jNewRefundRecs, addRefundRecIdList);
        JSONObject jDelLog = getOrderRefundRecDelLogInfo(jOldRefundRecs, delRefundRecIdList);
        JSONObject jUpdateLog = getUpdateRefundRecLogInfo(jOldRefundRecs, jNewRefundRecs, sameRefundRecIdList);

        List<JSONObject> updateLogList = new Vector<JSONObject>();
        if (jAddLog != null) {
            updateLogList.add(jAddLog);
        }
        if (jDelLog != null) {
            updateLogList.add(jDelLog);
        }
        if (jUpdateLog != null) {
            updateLogList.add(jUpdateLog);
        }
        // Null rather than an empty list marks no change; recordOrderUpdateLogInfo accepts either.
        if (updateLogList.size() == 0) return null;
        return updateLogList;
    }

    /**
     * For each id present in both maps, compares refund way id, bank account, account name,
     * opening bank and remarks after getStrValueFilter; when any differs, the full old record goes
     * into oldValue and the full new record into newValue. Example: remarks " paid " against
     * "paid" trim to equal strings, so that record is skipped. Returns null when any input is null
     * or empty or when no shared record changed.
     */
    public static JSONObject getUpdateRefundRecLogInfo(JSONObject jOldRefundRecs, JSONObject jNewRefundRecs,
                                                     List<String> sameRefundRecIdList) throws Exception {
        if (jOldRefundRecs == null || jOldRefundRecs.length() == 0) return null;
        if (jNewRefundRecs == null || jNewRefundRecs.length() == 0) return null;
        if (sameRefundRecIdList == null || sameRefundRecIdList.size() == 0) return null;

        JSONObject jOldRefundRec = null;
        JSONObject jNewRefundRec = null;
        String oldWayId = null;
        String newWayId = null;
        String oldBankAccount = null;
        String newBankAccount = null;
        String oldAccountName = null;
        String newAccountName = null;
        String oldOpenBank = null;
        String newOpenBank = null;
        String oldRemark = null;
        String newRemark = null;

        StringBuffer oldInfo = new StringBuffer();
        StringBuffer newInfo = new StringBuffer();

        for (String payRecId : sameRefundRecIdList) {
            jNewRefundRec = jNewRefundRecs.optJSONObject(payRecId);
            // An id whose value is not a JSON object on either side is skipped rather than counted
            // as a change.
            if (jNewRefundRec == null) continue;
            jOldRefundRec = jOldRefundRecs.optJSONObject(payRecId);
            if (jOldRefundRec == null) continue;
            boolean hasChange = Boolean.FALSE;
            oldWayId = jOldRefundRec.optString("refundWayId");
            newWayId = jNewRefundRec.optString("refundWayId");
            oldBankAccount = jOldRefundRec.optString("bankAccount");
            newBankAccount = jNewRefundRec.optString("bankAccount");
            oldAccountName = jOldRefundRec.optString("accountName");
            newAccountName = jNewRefundRec.optString("accountName");
            oldOpenBank = jOldRefundRec.optString("openBank");
            newOpenBank = jNewRefundRec.optString("openBank");
            oldRemark = jOldRefundRec.optString("remarks");
            newRemark = jNewRefundRec.optString("remarks");

            // optString yields an empty string for a missing key, and trimming here makes a key
            // absent on one side and blank or whitespace on the other compare as unchanged.
            oldWayId = getStrValueFilter(oldWayId);
            newWayId = getStrValueFilter(newWayId);
            oldBankAccount = getStrValueFilter(oldBankAccount);
            newBankAccount = getStrValueFilter(newBankAccount);
            oldAccountName = getStrValueFilter(oldAccountName);
            newAccountName = getStrValueFilter(newAccountName);
            oldOpenBank = getStrValueFilter(oldOpenBank);
            newOpenBank = getStrValueFilter(newOpenBank);
            oldRemark = getStrValueFilter(oldRemark);
            newRemark = getStrValueFilter(newRemark);

            // The else-if chain stops at the first differing field and only sets the flag, so
            // which field differed is not recorded; the log shows both complete records instead.
            if (!oldWayId.equals(newWayId)) {
                hasChange = Boolean.TRUE;
            } else if (!oldBankAccount.equals(newBankAccount)) {
                hasChange = Boolean.TRUE;
            } else if (!oldAccountName.equals(newAccountName)) {
                hasChange = Boolean.TRUE;
            } else if (!oldOpenBank.equals(newOpenBank)) {
                hasChange = Boolean.TRUE;
            } else if (!oldRemark.equals(newRemark)) {
                hasChange = Boolean.TRUE;
            }


            if (!hasChange) continue;
            // Old and new renderings are appended in the same iteration, each followed by <BR/>,
            // so the nth record in oldValue pairs with the nth record in newValue.
            oldInfo.append(buildRefundRecLog(jOldRefundRec));
            oldInfo.append("<BR/>");

            newInfo.append(buildRefundRecLog(jNewRefundRec));
            newInfo.append("<BR/>");
        }
        // oldInfo and newInfo grow together, so an empty newInfo means no shared record changed.
        if (newInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单，修改退款意向记录信息。");
        return jUpdateLog;
    }

    /**
     * Renders every removed refund record from the old map into oldValue, with an empty newValue.
     * Ids that do not resolve to an object are skipped; if none resolves, or the old map is null
     * or empty, the result is null.
     */
    public static JSONObject getOrderRefundRecDelLogInfo(JSONObject jOldRefundRecs, List<String> delRefundRecIdList) throws Exception {
        if (jOldRefundRecs == null || jOldRefundRecs.length() == 0) return null;
        JSONObject jRefundRec = null;
        StringBuffer oldInfo = new StringBuffer();
        for (String refundRecId : delRefundRecIdList) {
            jRefundRec = jOldRefundRecs.optJSONObject(refundRecId);
            if (jRefundRec == null) continue;
            oldInfo.append(buildRefundRecLog(jRefundRec));
            oldInfo.append("<BR/>");
        }
        if (oldInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", "");
        jUpdateLog.put("description", "修改订单，删除退款意向记录信息。");
        return jUpdateLog;
    }

    /**
     * Counterpart of the removal helper: each added record from the new map is rendered into
     * newValue with an empty oldValue, and the result is null when nothing resolved.
     */
    public static JSONObject getOrderRefundRecAddLogInfo(JSONObject jNewRefundRecs, List<String> addRefundRecIdList) throws Exception {
        if (jNewRefundRecs == null || jNewRefundRecs.length() == 0) return null;
        JSONObject jRefundRec = null;
        StringBuffer newInfo = new StringBuffer();
        for (String refundRecId : addRefundRecIdList) {
            jRefundRec = jNewRefundRecs.optJSONObject(refundRecId);
            if (jRefundRec == null) continue;
            newInfo.append(buildRefundRecLog(jRefundRec));
            newInfo.append("<BR/>");
        }
        if (newInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", "");
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单，增加退款意向记录信息。");
        return jUpdateLog;
    }

    /**
     * Renders one refund record as label lines ending in <BR/>, escaping every value read from the
     * record. The account line's label depends on the trimmed refundWayId: the four listed ids
     * each pick their own label, and any other id, empty included, gets the bank account label.
     * Account name and opening bank lines appear only when non-blank; the way, amount, account and
     * remarks lines always appear, even with empty values.
     */
    public static String buildRefundRecLog(JSONObject jRefundRec) throws Exception {
        // accountName and openBank are read raw for the blank checks; the way id is trimmed before
        // comparison so surrounding spaces do not send it to the fallback label.
        String refundWayId = jRefundRec.optString("refundWayId");
        String accountName = jRefundRec.optString("accountName");
        String openBank = jRefundRec.optString("openBank");
        StringBuffer sb = new StringBuffer();
        sb.append("退款方式：").append(escapeHtml(jRefundRec.optString("refundWay"))).append("<BR/>");
        sb.append("退款金额：").append(escapeHtml(jRefundRec.optString("fMoney"))).append("<BR/>");
        refundWayId = getStrValueFilter(refundWayId);
        if (refundWayId.equals("payi_2")) {
            sb.append("购物券号：");
        } else if (refundWayId.equals("payi_3")) {
            sb.append("储值卡号：");
        } else if (refundWayId.equals("payi_4")) {
            sb.append("账分账号：");
        } else if (refundWayId.equals("payi_7")) {
            sb.append("亲情卡号：");
        } else {
            sb.append("银行账号：");
        }
        sb.append(escapeHtml(jRefundRec.optString("bankAccount"))).append("<BR/>");
        if (!StringUtils.isBlank(accountName)) {
            sb.append("账号名称：").append(escapeHtml(accountName)).append("<BR/>");
        }
        if (!StringUtils.isBlank(openBank)) {
            sb.append("开户行名称：").append(escapeHtml(openBank)).append("<BR/>");
        }
        sb.append("备注：").append(escapeHtml(jRefundRec.optString("remarks"))).append("<BR/>");

        return sb.toString();
    }

    /**
     * Same added, removed and shared split as the refund version, applied to the payment record
     * map from OrderUtil.getPayRecsInfo. Example: old [p1] and new [p1, p2] give added [p2] and
     * shared [p1], so the list holds an add object and, if p1 changed, an update object, in that
     * order.
     */
    public static List<JSONObject> getOrderPayRecUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {

        if (jOldOrder == null || jNewOrder == null) return null;

        JSONObject jOldPayRecs = OrderUtil.getPayRecsInfo(jOldOrder);
        JSONObject jNewPayRecs = OrderUtil.getPayRecsInfo(jNewOrder);
        JSONArray jOldPayRecIds = jOldPayRecs.names();
        JSONArray jNewPayRecIds = jNewPayRecs.names();
        List<String> oldPayRecIdList = Helper.changeJSONArray2List(jOldPayRecIds);
        List<String> newPayRecIdList = Helper.changeJSONArray2List(jNewPayRecIds);
        List<String> samePayRecIdList = new Vector<String>();
        List<String> addPayRecIdList = new Vector<String>();
        List<String> delPayRecIdList = new Vector<String>();

        for (String itemId : newPayRecIdList) {

            if (!oldPayRecIdList.contains(itemId)) {
                addPayRecIdList.add(itemId);
            } else {
                samePayRecIdList.add(itemId);
            }
        }
        for (String itemId : oldPayRecIdList) {
            if (!newPayRecIdList.contains(itemId)) {
                delPayRecIdList.add(itemId);
            }
        }


        // Each helper works on its own id group and returns null when the group yields nothing, so
        // only groups with content reach the list.
        JSONObject jAddLog = getAddPayRecLogInfo(jNewPayRecs, addPayRecIdList);
        JSONObject jDelLog = getDelPayRecLogInfo(jOldPayRecs, delPayRecIdList);
        JSONObject jUpdateLog = getUpdatePayRecLogInfo(jOldPayRecs, jNewPayRecs, samePayRecIdList);

        List<JSONObject> updateLogList = new Vector<JSONObject>();
        if (jAddLog != null) {
            updateLogList.add(jAddLog);
        }
        if (jDelLog != null) {
            updateLogList.add(jDelLog);
        }
        if (jUpdateLog != null) {
            updateLogList.add(jUpdateLog);
        }

        if (updateLogList.size() == 0) return null;
        return updateLogList;
    }

    /**
     * For each shared payment record, compares payment name and state as trimmed strings and the
     * total, still-to-pay and paid amounts as longs from OrderPriceUtil.getPriceLongValue. Any
     * difference appends both full renderings. Example: needPayMoneyAmount changing while the rest
     * stay equal sets the flag at the fourth test and logs both records.
     */
    public static JSONObject getUpdatePayRecLogInfo(JSONObject jOldPayRecs, JSONObject jNewPayRecs,
                                                    List<String> samePayRecIdList) throws Exception {
        if (jOldPayRecs == null || jOldPayRecs.length() == 0) return null;
        if (jNewPayRecs == null || jNewPayRecs.length() == 0) return null;
        if (samePayRecIdList == null || samePayRecIdList.size() == 0) return null;
        JSONObject jOldPayRec = null;
        JSONObject jNewPayRec = null;
        String oldName = null;
        String newName = null;
        String oldState = null;
        String newState = null;
        long oldMoneyAmount = 0l;
        long newMoneyAmount = 0l;
        long oldPayMoneyAmount = 0l;
        long newPayMoneyAmount = 0l;
        long oldNeedPayMoneyAmount = 0l;
        long newNeedPayMoneyAmount = 0l;

        StringBuffer oldInfo = new StringBuffer();
        StringBuffer newInfo = new StringBuffer();

        for (String payRecId : samePayRecIdList) {
            jNewPayRec = jNewPayRecs.optJSONObject(payRecId);
            if (jNewPayRec == null) continue;
            jOldPayRec = jOldPayRecs.optJSONObject(payRecId);
            if (jOldPayRec == null) continue;
            boolean hasChange = Boolean.FALSE;
            oldName = jOldPayRec.optString("paymentName");
            newName = jNewPayRec.optString("paymentName");
            oldState = jOldPayRec.optString("state");
            newState = jNewPayRec.optString("state");
            // Amounts are compared as long values rather than formatted strings, so the test does
            // not depend on how they are displayed.
            oldMoneyAmount = OrderPriceUtil.getPriceLongValue(jOldPayRec, OrderPayPriceKey.moneyAmount);
            newMoneyAmount = OrderPriceUtil.getPriceLongValue(jNewPayRec, OrderPayPriceKey.moneyAmount);
            oldNeedPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jOldPayRec, OrderPayPriceKey.needPayMoneyAmount);
            newNeedPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jNewPayRec, OrderPayPriceKey.needPayMoneyAmount);
            oldPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jOldPayRec, OrderPayPriceKey.payMoneyAmount);
            newPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jNewPayRec, OrderPayPriceKey.payMoneyAmount);
            oldName = getStrValueFilter(oldName);
            newName = getStrValueFilter(newName);
            oldState = getStrValueFilter(oldState);
            newState = getStrValueFilter(newState);

            // Change detection reads the state field, while buildPayRecLog displays a label
            // derived from stateName.
            if (!oldName.equals(newName)) {
                hasChange = Boolean.TRUE;
            } else if (!oldState.equals(newState)) {
                hasChange = Boolean.TRUE;
            } else if (oldMoneyAmount != newMoneyAmount) {
                hasChange = Boolean.TRUE;
            } else if (oldNeedPayMoneyAmount != newNeedPayMoneyAmount) {
                hasChange = Boolean.TRUE;
            } else if (oldPayMoneyAmount != newPayMoneyAmount) {
                hasChange = Boolean.TRUE;
            }

            if (!hasChange) continue;
            // Both renderings are appended in the same iteration, so oldValue and newValue list
            // the changed records in the same order.
            oldInfo.append(buildPayRecLog(jOldPayRec));
            oldInfo.append("<BR/>");

            newInfo.append(buildPayRecLog(jNewPayRec));
            newInfo.append("<BR/>");
        }
        if (newInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单，修改支付记录信息。");
        return jUpdateLog;
    }

    /**
     * Renders each added payment record into newValue with an empty oldValue. buildPayRecLog
     * already ends every line with <BR/>, and records are joined here with no extra separator,
     * unlike the refund and item versions. Returns null for empty inputs or when no id resolves to
     * an object.
     */
    public static JSONObject getAddPayRecLogInfo(JSONObject jNewPayRecs, List<String> addPayRecIdList) throws Exception {
        if (jNewPayRecs == null || jNewPayRecs.length() == 0) return null;
        if (addPayRecIdList == null || addPayRecIdList.size() == 0) return null;
        JSONObject jPayRec = null;
        StringBuffer newInfo = new StringBuffer();
        for (String payRecId : addPayRecIdList) {
            jPayRec = jNewPayRecs.optJSONObject(payRecId);
            if (jPayRec == null) continue;
            newInfo.append(buildPayRecLog(jPayRec));
        }
        if (newInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", "");
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单，增加支付记录信息。");
        return jUpdateLog;

    }

    /**
     * Mirror of getAddPayRecLogInfo for removed records: each is rendered from the old map into
     * oldValue, newValue stays empty, and the result is null when nothing resolves.
     */
    public static JSONObject getDelPayRecLogInfo(JSONObject jOldPayRecs, List<String> delPayRecIdList) throws Exception {
        if (jOldPayRecs == null || jOldPayRecs.length() == 0) return null;
        if (delPayRecIdList == null || delPayRecIdList.size() == 0) return null;
        JSONObject jPayRec = null;
        StringBuffer oldInfo = new StringBuffer();
        for (String payRecId : delPayRecIdList) {
            jPayRec = jOldPayRecs.optJSONObject(payRecId);
            if (jPayRec == null) continue;
            oldInfo.append(buildPayRecLog(jPayRec));
        }
        if (oldInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", "");
        jUpdateLog.put("description", "修改订单，删除支付记录信息。");
        return jUpdateLog;

    }

    /**
     * Five label lines: payment name (escaped), the three amounts through
     * OrderPriceUtil.getPriceFormatValue, and the state label from OrderHelper.getPayRecStateName
     * applied to stateName. The formatted amounts and the state label are appended without
     * escapeHtml.
     */
    public static String buildPayRecLog(JSONObject jPayRecInfo) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("支付方式：").append(escapeHtml(jPayRecInfo.optString("paymentName")))
                .append("<BR/>");
        sb.append("支付总额：").append(
                OrderPriceUtil.getPriceFormatValue(jPayRecInfo,
                        OrderPayPriceKey.moneyAmount)).append("<BR/>");
        sb.append("待付金额：").append(
                OrderPriceUtil.getPriceFormatValue(
                        jPayRecInfo, OrderPayPriceKey.needPayMoneyAmount))
                .append("<BR/>");

        sb.append("已付金额：").append(
                OrderPriceUtil.getPriceFormatValue(
                        jPayRecInfo, OrderPayPriceKey.payMoneyAmount))
                .append("<BR/>");
        sb.append("支付状态：").append(
                OrderHelper.getPayRecStateName(jPayRecInfo.optString("stateName")))
                .append("<BR/>");
        return sb.toString();
    }

    /**
     * Item diff over the maps returned by OrderUtil.getOrderItems, using the same key-set split as
     * payment and refund records. getUpdateItemInfo takes the new map first and the old map
     * second, the reverse of the refund and payment update helpers. Example: removing item i1 and
     * raising i2's quantity gives a removal object followed by an update object.
     */
    public static List<JSONObject> getOrderItemUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jNewOrder == null) return null;
        JSONObject jOldItems = OrderUtil.getOrderItems(jOldOrder);
        JSONObject jNewItems = OrderUtil.getOrderItems(jNewOrder);
        JSONArray jOldItemIds = jOldItems.names();
        JSONArray jNewItemIds = jNewItems.names();
        List<String> oldItemIdList = Helper.changeJSONArray2List(jOldItemIds);
        List<String> newItemIdList = Helper.changeJSONArray2List(jNewItemIds);
        List<String> sameItemIdList = new Vector<String>();
        List<String> addItemIdList = new Vector<String>();

        for (String itemId : newItemIdList) {

            if (!oldItemIdList.contains(itemId)) {
                addItemIdList.add(itemId);
            } else {
                sameItemIdList.add(itemId);
            }
        }
        List<String> delItemIdList = new Vector<String>();
        for (String itemId : oldItemIdList) {
            if (!newItemIdList.contains(itemId)) {
                delItemIdList.add(itemId);
            }
        }
        // The add and removal helpers read from the new and old maps respectively, matching where
        // those ids still exist.
        JSONObject jAddItemLog = getAddItemInfo(jNewItems, addItemIdList);
        JSONObject jDelItemLog = getDelItemInfo(jOldItems, delItemIdList);
        JSONObject jUpdateItemLog = getUpdateItemInfo(jNewItems, jOldItems, sameItemIdList);

        List<JSONObject> updateLogList = new Vector<JSONObject>();
        if (jAddItemLog != null) {
            updateLogList.add(jAddItemLog);
        }

        if (jDelItemLog != null) {
            updateLogList.add(jDelItemLog);
        }

        if (jUpdateItemLog != null) {
            updateLogList.add(jUpdateItemLog);
        }

        if (updateLogList.size() == 0) return null;
        return updateLogList;
    }

    /**
     * For each shared item, compares name, ordered, shipping, signed, rejected and short
     * quantities, given integral and unit price; integral and unit price come from the item's
     * price info via OrderPriceUtil.getPriceLongValue. On any difference both full item renderings
     * are appended. Returns null for null or empty inputs or when no shared item changed.
     */
    public static JSONObject getUpdateItemInfo(JSONObject jNewItems, JSONObject jOldItems, List<String> sameItemIdList) throws Exception {
        if (jNewItems == null || jNewItems.length() == 0) return null;
        if (jOldItems == null || jOldItems.length() == 0) return null;
        if (sameItemIdList == null || sameItemIdList.size() == 0) return null;
        JSONObject jNewOrderItem = null;
        JSONObject jNewPriceInfo = null;
        JSONObject jOldOrderItem = null;
        JSONObject jOldPriceInfo = null;
        OrderItemObjectType newOIOT = null;
        OrderItemObjectType oldOIOT = null;
        String oldItemName = null;
        String newItemName = null;
        long oldItemAmount = 0l;
        long newItemAmount = 0l;
        long oldItemShippingAmount = 0l;
        long newItemShippingAmount = 0l;
        long oldItemSignedAmount = 0l;
        long newItemSignedAmount = 0l;
        long oldItemRejectedAmount = 0l;
        long newItemRejectedAmount = 0l;
        long oldItemShortAmount = 0l;
        long newItemShortAmount = 0l;
        long oldUnitPrice = 0l;
        long newUnitPrice = 0l;
        long oldGiveIntegral = 0l;
        long newGiveIntegral = 0l;
        StringBuffer newInfo = new StringBuffer();
        StringBuffer oldInfo = new StringBuffer();
        for (String itemId : sameItemIdList) {
            jNewOrderItem = jNewItems.optJSONObject(itemId);
            if (jNewOrderItem == null) continue;
            jOldOrderItem = jOldItems.optJSONObject(itemId);
            if (jOldOrderItem == null) continue;

            boolean hasChange = Boolean.FALSE;

            jNewPriceInfo = OrderItemUtil.getItemPriceInfo(jNewOrderItem);
            newOIOT = OrderItemUtil.getItemObjectType(jNewOrderItem);
            jOldPriceInfo = OrderItemUtil.getItemPriceInfo(jOldOrderItem);
            oldOIOT = OrderItemUtil.getItemObjectType(jOldOrderItem);
            oldItemName = OrderItemUtil.getItemName(jOldOrderItem);
            newItemName = OrderItemUtil.getItemName(jNewOrderItem);
            oldItemAmount = OrderItemUtil.getItemAmount(jOldOrderItem);
            newItemAmount = OrderItemUtil.getItemAmount(jNewOrderItem);
            oldItemShippingAmount = OrderItemUtil.getItemShippingAmount(jOldOrderItem);
            newItemShippingAmount = OrderItemUtil.getItemShippingAmount(jNewOrderItem);
            oldItemSignedAmount = OrderItemUtil.getItemSignedAmount(jOldOrderItem);
            newItemSignedAmount = OrderItemUtil.getItemSignedAmount(jNewOrderItem);
            oldItemRejectedAmount = OrderItemUtil.getItemRejectedAmount(jOldOrderItem);
            newItemRejectedAmount = OrderItemUtil.getItemRejectedAmount(jNewOrderItem);
            oldItemShortAmount = OrderItemUtil.getItemShortAmount(jOldOrderItem);
            newItemShortAmount = OrderItemUtil.getItemShortAmount(jNewOrderItem);
            oldGiveIntegral = OrderPriceUtil.getPriceLongValue(jOldPriceInfo, OrderItemPriceKey.giveProductIntegral);
            newGiveIntegral = OrderPriceUtil.getPriceLongValue(jNewPriceInfo, OrderItemPriceKey.giveProductIntegral);
            oldUnitPrice = OrderPriceUtil.getPriceLongValue(jOldPriceInfo, OrderItemPriceKey.unitPrice);
            newUnitPrice = OrderPriceUtil.getPriceLongValue(jNewPriceInfo, OrderItemPriceKey.unitPrice);

            // The name comparison calls equals on the old name, so OrderItemUtil.getItemName is
            // expected to return a non-null string.
            if (!oldItemName.equals(newItemName)) {
                hasChange = Boolean.TRUE;
            } else if (oldItemAmount != newItemAmount) {
                hasChange = Boolean.TRUE;
            } else if (oldItemShippingAmount != newItemShippingAmount) {
                hasChange = Boolean.TRUE;
            } else if (oldItemSignedAmount != newItemSignedAmount) {
                hasChange = Boolean.TRUE;
            } else if (oldItemRejectedAmount != newItemRejectedAmount) {
                hasChange = Boolean.TRUE;
            } else if (oldGiveIntegral != newGiveIntegral) {
                hasChange = Boolean.TRUE;
            } else if (oldUnitPrice != newUnitPrice) {
                hasChange = Boolean.TRUE;
            } else if (oldItemShortAmount != newItemShortAmount) {
                hasChange = Boolean.TRUE;
            }

            if (!hasChange) continue;

            oldInfo.append(buildOrderItemLog(jOldOrderItem));
            oldInfo.append("<BR/>");
            newInfo.append(buildOrderItemLog(jNewOrderItem));
            newInfo.append("<BR/>");

        }
        // Testing oldInfo is the same as testing newInfo, since both are appended together.
        if (oldInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单，修改商品信息。");
        return jUpdateLog;
    }

    /**
     * Renders each added item from the new map into newValue with <BR/> after each item, skipping
     * ids that are not objects. Once both inputs are non-empty it returns an object, with an empty
     * newValue if no id resolved.
     */
    public static JSONObject getAddItemInfo(JSONObject jNewItems, List<String> addItemIdList) throws Exception {
        if (jNewItems == null || jNewItems.length() == 0) return null;
        if (addItemIdList == null || addItemIdList.size() == 0) return null;
        JSONObject jOrderItem = null;
        StringBuffer newInfo = new StringBuffer();
        for (String itemId : addItemIdList) {
            jOrderItem = jNewItems.optJSONObject(itemId);
            if (jOrderItem == null) continue;
            newInfo.append(buildOrderItemLog(jOrderItem));
            newInfo.append("<BR/>");
        }
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", "");
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单，增加商品信息。");
        return jUpdateLog;
    }

    /**
     * Removal counterpart: each removed item from the old map goes into oldValue, newValue stays
     * empty, and the same rule applies when no id resolves.
     */
    public static JSONObject getDelItemInfo(JSONObject jOldItems, List<String> delItemIdList) throws Exception {
        if (jOldItems == null || jOldItems.length() == 0) return null;
        if (delItemIdList == null || delItemIdList.size() == 0) return null;
        JSONObject jOrderItem = null;
        StringBuffer oldInfo = new StringBuffer();
        for (String itemId : delItemIdList) {
            jOrderItem = jOldItems.optJSONObject(itemId);
            if (jOrderItem == null) continue;
            oldInfo.append(buildOrderItemLog(jOrderItem));
            oldInfo.append("<BR/>");
        }
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", "");
        jUpdateLog.put("description", "修改订单，移除商品信息。");
        return jUpdateLog;
    }

    /**
     * Renders one item as label lines. The type line uses the object type's description; for a
     * combine item that is not virtual it adds the owning object's escaped name in parentheses, so
     * a non-virtual combine item owned by X shows the combine description then X in parentheses.
     * Quantities are appended as raw numbers, while unit price and given integral go through
     * OrderPriceUtil.getPriceFormatValue.
     */
    public static String buildOrderItemLog(JSONObject jOrderItem) throws Exception {
        StringBuffer sb = new StringBuffer();
        JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
        OrderItemObjectType orderItemObjectType = OrderItemUtil.getItemObjectType(jOrderItem);

        sb.append("商品名称：").append(escapeHtml(OrderItemUtil.getItemName(jOrderItem)))
                .append("<BR/>");
        sb.append("商品类型：");

        if (orderItemObjectType == OrderItemObjectType.combine) {
            if (OrderItemUtil.checkItemIsVirtual(jOrderItem))
                sb.append(orderItemObjectType.getDesc());
            else {
                sb.append(orderItemObjectType.getDesc()).append("(属于").append(escapeHtml(OrderItemUtil.getItemObjectName(jOrderItem))).append(")");
            }
        } else {
            sb.append(orderItemObjectType.getDesc());
        }
        sb.append("<BR/>");
        sb.append("订购数量：").append(OrderItemUtil.getItemAmount(jOrderItem)).append("<BR/>");
        sb.append("配送中数量：").append(OrderItemUtil.getItemShippingAmount(jOrderItem)).append("<BR/>");
        sb.append("已签收数量：").append(OrderItemUtil.getItemSignedAmount(jOrderItem)).append("<BR/>");
        sb.append("已拒收数量：").append(OrderItemUtil.getItemRejectedAmount(jOrderItem)).append("<BR/>");
        sb.append("缺货数量：").append(OrderItemUtil.getItemShortAmount(jOrderItem)).append("<BR/>");
        sb.append("销售单价：").append(OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice)).append("<BR/>");
        sb.append("赠送积分：").append(OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.giveProductIntegral)).append("<BR/>");
        return sb.toString();
    }

    /**
     * Unlike the invoice and logistics diffs, lists only the fields that changed: each differing
     * field adds one label line to both sides. Example: only the mobile changed from A to B gives
     * an oldValue with one mobile line A and a newValue with one mobile line B. Reads three parts
     * of each order: delivery info, its ext part (call-ahead, delivery time, show-price, buyer
     * remark, gift words) and pickup point info.
     */
    public static JSONObject getOrderDeliveryUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        JSONObject jOldDeliveryInfo = OrderUtil.getDeliveryInfo(jOldOrder);
        JSONObject jNewDeliveryInfo = OrderUtil.getDeliveryInfo(jNewOrder);
        // Without old delivery info there is nothing to compare against, so no entry is produced.
        if (jOldDeliveryInfo == null) return null;
        String oldRegionId = jOldDeliveryInfo.optString("regionId");
        String oldPhone = jOldDeliveryInfo.optString("phone");
        String oldMobile = jOldDeliveryInfo.optString("mobile");
        String oldPostalCode = jOldDeliveryInfo.optString("postalCode");
        String oldAddress = jOldDeliveryInfo.optString("address");
        String oldUserName = jOldDeliveryInfo.optString("userName");
        String oldDeliveryWayName = jOldDeliveryInfo.optString("deliveryWayName");
        String oldDeliveryRuleName = jOldDeliveryInfo.optString("deliveryRuleName");

        String regionId = jNewDeliveryInfo.optString("regionId");
        String phone = jNewDeliveryInfo.optString("phone");
        String mobile = jNewDeliveryInfo.optString("mobile");
        String postalCode = jNewDeliveryInfo.optString("postalCode");
        String address = jNewDeliveryInfo.optString("address");
        String userName = jNewDeliveryInfo.optString("userName");
        String deliveryWayName = jNewDeliveryInfo.optString("deliveryWayName");
        String deliveryRuleName = jNewDeliveryInfo.optString("deliveryRuleName");


        JSONObject jOldDeliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOldOrder);
        JSONObject jNewDeliveryInfoExt = OrderUtil.getDeliveryInfoExt(jNewOrder);
        String oldNeedCall = jOldDeliveryInfoExt.optString("needCall");
        String oldDeliveryTime = jOldDeliveryInfoExt.optString("deliveryTime");
        String oldShowPrice = jOldDeliveryInfoExt.optString("showPrice");
        String oldDescription = jOldDeliveryInfoExt.optString("description");
        String oldReceiptWords = jOldDeliveryInfoExt.optString("receiptWords");

        String needCall = jNewDeliveryInfoExt.optString("needCall");
        String deliveryTime = jNewDeliveryInfoExt.optString("deliveryTime");
        String showPrice = jNewDeliveryInfoExt.optString("showPrice");
        String description = jNewDeliveryInfoExt.optString("description");
        String receiptWords = jNewDeliveryInfoExt.optString("receiptWords");


        // Pickup status of each order decides which branch of the pickup block at the end runs.
        boolean isOldDelPointOrder = OrderUtil.isSinceMentionOrder(jOldOrder);
        boolean isDelPointOrder = OrderUtil.isSinceMentionOrder(jNewOrder);

        JSONObject jOldDelPointInfo = OrderUtil.getDeliveryPointInfo(jOldOrder);
        JSONObject jDelPointInfo = OrderUtil.getDeliveryPointInfo(jNewOrder);

        String oldDelPointName = jOldDelPointInfo.optString("name");
        String oldDelPointAddress = jOldDelPointInfo.optString("address");

        String delPointName = jDelPointInfo.optString("name");
        String delPointAddress = jDelPointInfo.optString("address");


        // Every compared value passes through getStrValueFilter, so a missing key, null and
        // whitespace all become the empty string and differ only when real content differs.
        oldRegionId = getStrValueFilter(oldRegionId);
        oldPhone = getStrValueFilter(oldPhone);
        oldMobile = getStrValueFilter(oldMobile);
        oldPostalCode = getStrValueFilter(oldPostalCode);
        oldAddress = getStrValueFilter(oldAddress);
        oldUserName = getStrValueFilter(oldUserName);
        oldDeliveryWayName = getStrValueFilter(oldDeliveryWayName);
        oldDeliveryRuleName = getStrValueFilter(oldDeliveryRuleName);

        oldNeedCall = getStrValueFilter(oldNeedCall);
        oldDeliveryTime = getStrValueFilter(oldDeliveryTime);
        oldShowPrice = getStrValueFilter(oldShowPrice);
        oldDescription = getStrValueFilter(oldDescription);
        oldReceiptWords = getStrValueFilter(oldReceiptWords);


        regionId = getStrValueFilter(regionId);
        phone = getStrValueFilter(phone);
        mobile = getStrValueFilter(mobile);
        postalCode = getStrValueFilter(postalCode);
        address = getStrValueFilter(address);
        userName = getStrValueFilter(userName);
        deliveryWayName = getStrValueFilter(deliveryWayName);
        deliveryRuleName = getStrValueFilter(deliveryRuleName);

        needCall = getStrValueFilter(needCall);
        deliveryTime = getStrValueFilter(deliveryTime);
        showPrice = getStrValueFilter(showPrice);
        description = getStrValueFilter(description);
        receiptWords = getStrValueFilter(receiptWords);

        oldDelPointName = getStrValueFilter(oldDelPointName);
        oldDelPointAddress = getStrValueFilter(oldDelPointAddress);

        delPointName = getStrValueFilter(delPointName);
        delPointAddress = getStrValueFilter(delPointAddress);

        StringBuffer oldInfo = new StringBuffer();
        StringBuffer newInfo = new StringBuffer();

        if (!oldUserName.equals(userName)) {
            oldInfo.append("收货人：").append(escapeHtml(oldUserName)).append("<BR/>");
            newInfo.append("收货人：").append(escapeHtml(userName)).append("<BR/>");
        }

        // Regions are compared by id but shown by path: the stored regionPath when present,
        // otherwise a path built by the column service from the id under col_region with "-"
        // between names.
        if (!oldRegionId.equals(regionId)) {
            String oldRegionPath = jOldDeliveryInfo.optString("regionPath");
            if (StringUtils.isBlank(oldRegionPath)) {
                oldRegionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(oldRegionId, "col_region", "-");
            }

            String regionPath = jNewDeliveryInfo.optString("regionPath");
            if (StringUtils.isBlank(regionPath)) {
                regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-");
            }
            oldInfo.append("配送地区：").append(escapeHtml(oldRegionPath)).append("<BR/>");
            newInfo.append("配送地区：").append(escapeHtml(regionPath)).append("<BR/>");
        }
        if (!oldAddress.equals(address)) {
            oldInfo.append("联系地址：").append(escapeHtml(oldAddress)).append("<BR/>");
            newInfo.append("联系地址：").append(escapeHtml(address)).append("<BR/>");
        }
        if (!oldPhone.equals(phone)) {
            oldInfo.append("电话：").append(escapeHtml(oldPhone)).append("<BR/>");
            newInfo.append("电话：").append(escapeHtml(phone)).append("<BR/>");
        }
        if (!oldMobile.equals(mobile)) {
            oldInfo.append("手机：").append(escapeHtml(oldMobile)).append("<BR/>");
            newInfo.append("手机：").append(escapeHtml(mobile)).append("<BR/>");
        }
        if (!oldPostalCode.equals(postalCode)) {
            oldInfo.append("邮编：").append(escapeHtml(oldPostalCode)).append("<BR/>");
            newInfo.append("邮编：").append(escapeHtml(postalCode)).append("<BR/>");
        }

        // Only the rule name decides whether this line appears; the way name, when non-empty, is
        // shown in parentheses after it. A change of way name alone with the same rule name
        // produces no line.
        if (!oldDeliveryRuleName.equals(deliveryRuleName)) {
            oldInfo.append("配送方式：").append(escapeHtml(oldDeliveryRuleName));
            if (!oldDeliveryWayName.equals("")) {
                oldInfo.append("(").append(escapeHtml(oldDeliveryWayName)).append(")");
            }
            oldInfo.append("<BR/>");

            newInfo.append("配送方式：").append(escapeHtml(deliveryRuleName));
            if (!deliveryWayName.equals("")) {
                newInfo.append("(").append(escapeHtml(deliveryWayName)).append(")");
            }
            newInfo.append("<BR/>");
        }

        // The ext fields are written as stored, after trimming; values such as the call-ahead flag
        // are not translated here.
        if (!oldDeliveryTime.equals(deliveryTime)) {
            oldInfo.append("配送要求：").append(escapeHtml(oldDeliveryTime)).append("<BR/>");

            newInfo.append("配送要求：").append(escapeHtml(deliveryTime)).append("<BR/>");
        }

        if (!oldNeedCall.equals(needCall)) {
            oldInfo.append("送货前电话确认：").append(escapeHtml(oldNeedCall)).append("<BR/>");

            newInfo.append("送货前电话确认：").append(escapeHtml(needCall)).append("<BR/>");
        }

        if (!oldShowPrice.equals(showPrice)) {
            oldInfo.append("配货单是否显示金额：").append(escapeHtml(oldShowPrice)).append("<BR/>");

            newInfo.append("配货单是否显示金额：").append(escapeHtml(showPrice)).append("<BR/>");
        }

        if (!oldReceiptWords.equals(receiptWords)) {
            oldInfo.append("配送赠言：").append(escapeHtml(oldReceiptWords)).append("<BR/>");

            newInfo.append("配送赠言：").append(escapeHtml(receiptWords)).append("<BR/>");
        }

        if (!oldDescription.equals(description)) {
            oldInfo.append("买家备注：").append(escapeHtml(oldDescription)).append("<BR/>");

            newInfo.append("买家备注：").append(escapeHtml(description)).append("<BR/>");
        }

        // When both orders agree on pickup status, lines are written only if the pickup point name
        // or address differs, and both sides then show their point. When the status flips, both
        // sides are always written: the pickup side shows the yes marker plus point name and
        // address, the other side only the no marker. Example: old delivered, new pickup at point
        // P gives old "no" and new "yes" with P's name and address.
        if ((isOldDelPointOrder && isDelPointOrder) || (!isOldDelPointOrder && !isDelPointOrder)) { //原来都是自提点，或者都不是自提点
            if (!oldDelPointName.equals(delPointName) || !oldDelPointAddress.equals(delPointAddress)) {
                oldInfo.append("是否顾客自提：是").append("<BR/>");
                oldInfo.append("自提点：").append(escapeHtml(oldDelPointName)).append("<BR/>");
                oldInfo.append("自提地址：").append(escapeHtml(oldDelPointAddress)).append("<BR/>");

                newInfo.append("是否顾客自提：是").append("<BR/>");
                newInfo.append("自提点：").append(escapeHtml(delPointName)).append("<BR/>");
                newInfo.append("自提地址：").append(escapeHtml(delPointAddress)).append("<BR/>");
            }
        } else {
            if (isOldDelPointOrder) {
                oldInfo.append("是否顾客自提：是").append("<BR/>");
                oldInfo.append("自提点：").append(escapeHtml(oldDelPointName)).append("<BR/>");
                oldInfo.append("自提地址：").append(escapeHtml(oldDelPointAddress)).append("<BR/>");
            } else {
                oldInfo.append("是否顾客自提：否").append("<BR/>");
            }

            if (isDelPointOrder) {
                newInfo.append("是否顾客自提：是").append("<BR/>");
                newInfo.append("自提点：").append(escapeHtml(delPointName)).append("<BR/>");
                newInfo.append("自提地址：").append(escapeHtml(delPointAddress)).append("<BR/>");
            } else {
                newInfo.append("是否顾客自提：否").append("<BR/>");
            }
        }

        // Null only when no line was appended; a flipped pickup status always appends, so it
        // always yields an entry.
        if (newInfo.length() == 0 && oldInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单，修改订单配送信息。");
        return jUpdateLog;
    }


    /**
     * Compares need-invoice, type, title, content and description after trimming. Any difference
     * logs all five fields on both sides, not just the changed ones, each line ending in <br>.
     * Example: only the title changes, yet oldValue and newValue each carry five lines. Returns
     * null for null or empty orders or when all five match.
     */
    public static JSONObject getInvoiceUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;
        JSONObject jOldInvoice = OrderUtil.getInvoiceInfo(jOldOrder);
        JSONObject jNewInvoice = OrderUtil.getInvoiceInfo(jNewOrder);
        String oldNeedInvoice = jOldInvoice.optString("needInvoice");
        String oldInvoiceType = jOldInvoice.optString("invoiceType");
        String oldInvoiceTitle = jOldInvoice.optString("invoiceTitle");
        String oldInvoiceContent = jOldInvoice.optString("invoiceContent");
        String oldInvoiceDesc = jOldInvoice.optString("invoiceDescription");

        String newNeedInvoice = jNewInvoice.optString("needInvoice");
        String newInvoiceType = jNewInvoice.optString("invoiceType");
        String newInvoiceTitle = jNewInvoice.optString("invoiceTitle");
        String newInvoiceContent = jNewInvoice.optString("invoiceContent");
        String newInvoiceDesc = jNewInvoice.optString("invoiceDescription");

        oldNeedInvoice = getStrValueFilter(oldNeedInvoice);
        oldInvoiceType = getStrValueFilter(oldInvoiceType);
        oldInvoiceTitle = getStrValueFilter(oldInvoiceTitle);
        oldInvoiceContent = getStrValueFilter(oldInvoiceContent);
        oldInvoiceDesc = getStrValueFilter(oldInvoiceDesc);

        newNeedInvoice = getStrValueFilter(newNeedInvoice);
        newInvoiceType = getStrValueFilter(newInvoiceType);
        newInvoiceTitle = getStrValueFilter(newInvoiceTitle);
        newInvoiceContent = getStrValueFilter(newInvoiceContent);
        newInvoiceDesc = getStrValueFilter(newInvoiceDesc);

        boolean hasChange = Boolean.FALSE;
        if (!oldNeedInvoice.equals(newNeedInvoice)) {
            hasChange = Boolean.TRUE;
        } else if (!oldInvoiceType.equals(newInvoiceType)) {
            hasChange = Boolean.TRUE;
        } else if (!oldInvoiceTitle.equals(newInvoiceTitle)) {
            hasChange = Boolean.TRUE;
        } else if (!oldInvoiceContent.equals(newInvoiceContent)) {
            hasChange = Boolean.TRUE;
        } else if (!oldInvoiceDesc.equals(newInvoiceDesc)) {
            hasChange = Boolean.TRUE;
        }

        if (!hasChange) return null;
        StringBuffer sOld = new StringBuffer();
        StringBuffer sNew = new StringBuffer();

        sOld.append("需要发票:").append(escapeHtml(oldNeedInvoice)).append("<br>");
        sNew.append("需要发票:").append(escapeHtml(newNeedInvoice)).append("<br>");
        sOld.append("发票类型:").append(escapeHtml(oldInvoiceType)).append("<br>");
        sNew.append("发票类型:").append(escapeHtml(newInvoiceType)).append("<br>");
        sOld.append("发票抬头:").append(escapeHtml(oldInvoiceTitle)).append("<br>");
        sNew.append("发票抬头:").append(escapeHtml(newInvoiceTitle)).append("<br>");
        sOld.append("发票内容:").append(escapeHtml(oldInvoiceContent)).append("<br>");
        sNew.append("发票内容:").append(escapeHtml(newInvoiceContent)).append("<br>");
        sOld.append("发票备注:").append(escapeHtml(oldInvoiceDesc)).append("<br>");
        sNew.append("发票备注:").append(escapeHtml(newInvoiceDesc)).append("<br>");

        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", sOld.toString());
        jUpdateLog.put("newValue", sNew.toString());
        jUpdateLog.put("description", "修改订单，修改订单发票信息。");
        return jUpdateLog;
    }


    /**
     * Waybill number and delivery merchant name are compared after trimming; if either differs,
     * both fields are logged on both sides.
     */
    public static JSONObject getLogisticsUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;
        JSONObject jOldLogistics = OrderUtil.getLogisticsInfo(jOldOrder);
        JSONObject jNewLogistics = OrderUtil.getLogisticsInfo(jNewOrder);
        String oldBillNo = jOldLogistics.optString("billNo");
        String oldDelMerchantName = jOldLogistics.optString("delMerchantName");
        String newBillNo = jNewLogistics.optString("billNo");
        String newDelMerchantName = jNewLogistics.optString("delMerchantName");

        oldBillNo = getStrValueFilter(oldBillNo);
        oldDelMerchantName = getStrValueFilter(oldDelMerchantName);
        newBillNo = getStrValueFilter(newBillNo);
        newDelMerchantName = getStrValueFilter(newDelMerchantName);

        boolean hasChange = Boolean.FALSE;
        // Two independent ifs instead of an else-if chain; the result is the same since each only
        // sets the flag.
        if (!oldBillNo.equals(newBillNo)) {
            hasChange = Boolean.TRUE;
        }
        if (!oldDelMerchantName.equals(newDelMerchantName)) {
            hasChange = Boolean.TRUE;
        }

        if (!hasChange) return null;
        StringBuffer sOld = new StringBuffer();
        StringBuffer sNew = new StringBuffer();

        sOld.append("运单号:").append(escapeHtml(oldBillNo)).append("<br>")
                .append("配送商：").append(escapeHtml(oldDelMerchantName)).append("<br>");
        sNew.append("运单号:").append(escapeHtml(newBillNo)).append("<br>")
                .append("配送商：").append(escapeHtml(newDelMerchantName)).append("<br>");

        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", sOld.toString());
        jUpdateLog.put("newValue", sNew.toString());
        jUpdateLog.put("description", "修改订单，修改订单物流信息。");
        return jUpdateLog;
    }

    /**
     * Diffs the extended attribute map keyed by attribute id and folds the update, add and delete
     * results into one object by string concatenation, in that order, for oldValue, newValue and
     * description alike. Example: attribute A changed from x to y and B added with z give oldValue
     * "A:x<BR/>", newValue "A:y<BR/>B:z<BR/>" and both descriptions back to back. Returns null
     * when no part has content.
     */
    public static JSONObject getOrderDynaAttrsUpdateInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;
        JSONObject jOldAttrs = OrderUtil.getOrderAttrs(jOldOrder);
        JSONObject jNewAttrs = OrderUtil.getOrderAttrs(jNewOrder);

        JSONArray jOldStandardValueInfoItems = jOldAttrs.names();
        JSONArray jNewStandardValueInfoItems = jNewAttrs.names();

        List<String> oldAttrsIdList = Helper.changeJSONArray2List(jOldStandardValueInfoItems);
        List<String> newAttrsIdList = Helper.changeJSONArray2List(jNewStandardValueInfoItems);
        List<String> sameAttrsIdList = new Vector<String>();
        List<String> addAttrsIdList = new Vector<String>();
        List<String> deleteAttrsIdList = new Vector<String>();

        // The size guards only skip empty loops; the classification matches the other key-set
        // diffs in this class.
        int newAttrsSize = newAttrsIdList.size();
        int oldAttrsSize = oldAttrsIdList.size();
        if (newAttrsSize > 0) {
            for (String attrsId : newAttrsIdList) {
                if (!oldAttrsIdList.contains(attrsId)) {
                    addAttrsIdList.add(attrsId);  //记录add
                } else {
                    sameAttrsIdList.add(attrsId);  //记录update
                }
            }
        }


        if (oldAttrsSize > 0) {
            for (String attrsId : oldAttrsIdList) {
                if (!newAttrsIdList.contains(attrsId)) {
                    deleteAttrsIdList.add(attrsId);  //记录delete
                }
            }
        }

        JSONObject jUpdateAttrsLog = null;
        JSONObject jAddAttrsLog = null;
        JSONObject jDeleteAttrsLog = null;
        JSONObject jAllAttrsLog = null;

        // Each helper is called only for a non-empty id group, and each can still return null,
        // which the concatenation below skips.
        if (sameAttrsIdList.size() > 0) {
            jUpdateAttrsLog = getUpdateAttrsInfo(jNewAttrs, jOldAttrs, sameAttrsIdList);
        }
        if (addAttrsIdList.size() > 0) {
            jAddAttrsLog = getAddAttrsInfo(jNewAttrs, jOldAttrs, addAttrsIdList);
        }
        if (deleteAttrsIdList.size() > 0) {
            jDeleteAttrsLog = getDeleteAttrsInfo(jNewAttrs, jOldAttrs, deleteAttrsIdList);
        }

        String oldValueAll = "";
        String newValueAll = "";
        String descriptionAll = "";

        if (jUpdateAttrsLog != null) {
            // get returns the stored value and concatenation turns it into text; the three helpers
            // store strings under these keys.
            oldValueAll = oldValueAll + jUpdateAttrsLog.get("oldValue");
            newValueAll = newValueAll + jUpdateAttrsLog.get("newValue");
            descriptionAll = descriptionAll + jUpdateAttrsLog.get("description");
        }

        if (jAddAttrsLog != null) {
            oldValueAll = oldValueAll + jAddAttrsLog.get("oldValue");
            newValueAll = newValueAll + jAddAttrsLog.get("newValue");
            descriptionAll = descriptionAll + jAddAttrsLog.get("description");
        }

        if (jDeleteAttrsLog != null) {
            oldValueAll = oldValueAll + jDeleteAttrsLog.get("oldValue");
            newValueAll = newValueAll + jDeleteAttrsLog.get("newValue");
            descriptionAll = descriptionAll + jDeleteAttrsLog.get("description");
        }

        if (oldValueAll == null || oldValueAll == "") {
            oldValueAll = "";
        }

        if (newValueAll == null || oldValueAll == "") {
            newValueAll = "";
        }

        if (descriptionAll == null || oldValueAll == "") {
            descriptionAll = "";
        }

        // The combined object is created only when at least one of the three strings is non-blank;
        // otherwise jAllAttrsLog stays null.
        if (StringUtils.isBlank(oldValueAll) && StringUtils.isBlank(newValueAll) && StringUtils.isBlank(descriptionAll)) {

        } else {
            jAllAttrsLog = new JSONObject();
            jAllAttrsLog.put("oldValue", oldValueAll);
            jAllAttrsLog.put("newValue", newValueAll);
            jAllAttrsLog.put("description", descriptionAll);
        }

        return jAllAttrsLog;
    }

    /**
     * Logs removed attributes: for each id that resolves in the old map, the attribute title is
     * fetched from the dynamic attribute service, escaped, added to a title list and written with
     * the old value as "title:value<BR/>". The description names every removed title. Returns null
     * for empty inputs; otherwise it returns an object.
     */
    public static JSONObject getDeleteAttrsInfo(JSONObject jNewItems, JSONObject jOldItems, List<String> deleteAttrsIdList) throws Exception {
        if (jOldItems == null || jOldItems.length() == 0) return null;
        if (deleteAttrsIdList == null || deleteAttrsIdList.size() == 0) return null;
        JSONObject jOldAttrs = null;
        String oldAttrsName = null;
        StringBuffer oldInfo = new StringBuffer();
        String attrTitles = "";

        for (String attrsId : deleteAttrsIdList) {
            jOldAttrs = jOldItems.optJSONObject(attrsId);
            if (jOldAttrs == null) continue;
            boolean hasChange = Boolean.FALSE;
            oldAttrsName = OrderUtil.getAttrsName(jOldAttrs);

            // One service lookup per attribute id; its name field is used directly as the display
            // title, so each id is expected to resolve to an attribute.
            JSONObject attr = IsoneBaseEngine.dynaAttrService.getAttr(attrsId);
            String attrTitle = escapeHtml(attr.optString("name"));
            // The first title is added bare and later ones with a leading "、", so titles A, B and
            // C read "A、B、C".
            if (attrTitles.equals("")) {
                attrTitles = attrTitles + attrTitle;
            } else {
                attrTitles = attrTitles + "、" + attrTitle;
            }

            oldInfo.append(attrTitle + ":");
            oldInfo.append(escapeHtml(oldAttrsName));
            oldInfo.append("<BR/>");
        }

        int oldInfoLen = oldInfo.length();
        String oldInfos = "";
        if (oldInfoLen > 0) {
            oldInfos = oldInfo.toString();
        } else if (oldInfoLen == 0) {
            oldInfos = "";
        }

        JSONObject jDeleteLog = new JSONObject();
        jDeleteLog.put("oldValue", oldInfos);
        jDeleteLog.put("newValue", "");
        jDeleteLog.put("description", "删除订单扩展属性，删除了" + attrTitles + "信息。<BR/>");
        return jDeleteLog;
    }

    /**
     * Logs added attributes the same way from the new map. Returns null when the inputs are empty
     * or when no id resolved, which it detects through an empty title list.
     */
    public static JSONObject getAddAttrsInfo(JSONObject jNewItems, JSONObject jOldItems, List<String> addAttrsIdList) throws Exception {
        if (jNewItems == null || jNewItems.length() == 0) return null;
        if (addAttrsIdList == null || addAttrsIdList.size() == 0) return null;
        JSONObject jNewAttrs = null;
        String newAttrsName = null;
        StringBuffer newInfo = new StringBuffer();
        String attrTitles = "";
        for (String attrsId : addAttrsIdList) {
            jNewAttrs = jNewItems.optJSONObject(attrsId);
            if (jNewAttrs == null) continue;
            newAttrsName = OrderUtil.getAttrsName(jNewAttrs);

            JSONObject attr = IsoneBaseEngine.dynaAttrService.getAttr(attrsId);
            String attrTitle = escapeHtml(attr.optString("name"));
            if (attrTitles.equals("")) {
                attrTitles = attrTitles + attrTitle;
            } else {
                attrTitles = attrTitles + "、" + attrTitle;
            }
            newInfo.append(attrTitle + ":");
            newInfo.append(escapeHtml(newAttrsName));
            newInfo.append("<BR/>");
        }

        int newInfoLen = newInfo.length();
        String newInfos = "";
        if (newInfoLen > 0) {
            newInfos = newInfo.toString();
        } else if (newInfoLen == 0) {
            newInfos = "";
        }

        JSONObject jAddLog = new JSONObject();
        // The object is created before this test but returned only when at least one title was
        // collected.
        if (StringUtils.isBlank(attrTitles)) return null;
        jAddLog.put("oldValue", "");
        jAddLog.put("newValue", newInfos);
        jAddLog.put("description", "增加订单扩展属性，增加了" + attrTitles + "信息。<BR/>");
        return jAddLog;
    }

    /**
     * For each attribute id in both maps, compares the values from OrderUtil.getAttrsName; only
     * changed attributes cost a service lookup for their title. Changed attributes appear as
     * "title:old<BR/>" and "title:new<BR/>" pairs and their titles are listed in the description.
     * Returns null when nothing changed.
     */
    public static JSONObject getUpdateAttrsInfo(JSONObject jNewItems, JSONObject jOldItems, List<String> sameAttrsIdList) throws Exception {
        if (jNewItems == null || jNewItems.length() == 0) return null;
        if (jOldItems == null || jOldItems.length() == 0) return null;
        if (sameAttrsIdList == null || sameAttrsIdList.size() == 0) return null;
        JSONObject jOldAttrs = null;
        JSONObject jNewAttrs = null;
        String oldAttrsName = null;
        String newAttrsName = null;
        StringBuffer newInfo = new StringBuffer();
        StringBuffer oldInfo = new StringBuffer();
        boolean hasChange = Boolean.FALSE;
        String attrTitles = "";
        for (String attrsId : sameAttrsIdList) {
            jOldAttrs = jOldItems.optJSONObject(attrsId);
            if (jOldAttrs == null) continue;
            jNewAttrs = jNewItems.optJSONObject(attrsId);
            if (jNewAttrs == null) continue;

            // Reset per attribute so a change in one id does not carry over to the next.
            hasChange = Boolean.FALSE;

            oldAttrsName = OrderUtil.getAttrsName(jOldAttrs);
            newAttrsName = OrderUtil.getAttrsName(jNewAttrs);

            if (!oldAttrsName.equals(newAttrsName)) hasChange = Boolean.TRUE;
            if (!hasChange) continue;

            JSONObject attr = IsoneBaseEngine.dynaAttrService.getAttr(attrsId);
            String attrTitle = escapeHtml(attr.optString("name"));

            if (attrTitles.equals("")) {
                attrTitles = attrTitles + attrTitle;
            } else {
                attrTitles = attrTitles + "、" + attrTitle;
            }
            oldInfo.append(attrTitle + ":");
            oldInfo.append(escapeHtml(oldAttrsName));
            oldInfo.append("<BR/>");
            newInfo.append(attrTitle + ":");
            newInfo.append(escapeHtml(newAttrsName));
            newInfo.append("<BR/>");
        }
        if (oldInfo.length() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", oldInfo.toString());
        jUpdateLog.put("newValue", newInfo.toString());
        jUpdateLog.put("description", "修改订单扩展属性，修改了" + attrTitles + "信息。<BR/>");
        return jUpdateLog;
    }

    /**
     * Diffs the given-coupon card id arrays from OrderCardUtil.getGiveCouponsCardInfo. Ids only
     * appear or disappear, so there is no update case: the list holds an add object, a removal
     * object or both, in that order, or is null. Example: old [c1, c2] and new [c2, c3] give added
     * [c3] and removed [c1].
     */
    public static List<JSONObject> getGiveTicketUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;

        JSONArray jOldGiveTicketInfo = OrderCardUtil.getGiveCouponsCardInfo(jOldOrder);
        JSONArray jNewGiveTicketInfo = OrderCardUtil.getGiveCouponsCardInfo(jNewOrder);

        List<String> oldGiveTicketList = Helper.changeJSONArray2List(jOldGiveTicketInfo);
        List<String> newGiveTicketList = Helper.changeJSONArray2List(jNewGiveTicketInfo);
        List<String> addGiveTicketList = new Vector<String>();
        List<String> delGiveTicketList = new Vector<String>();

        for (String cardId : oldGiveTicketList) {
            if (!newGiveTicketList.contains(cardId)) {
                delGiveTicketList.add(cardId);
            }
        }

        for (String cardId : newGiveTicketList) {
            if (!oldGiveTicketList.contains(cardId)) {
                addGiveTicketList.add(cardId);
            }
        }

        JSONObject jAddLog = getGiveTickAddLogInfo(addGiveTicketList);
        JSONObject jDelLog = getGiveTickDelLogInfo(delGiveTicketList);

        List<JSONObject> updateLogList = new Vector<JSONObject>();
        if (jAddLog != null) {
            updateLogList.add(jAddLog);
        }

        if (jDelLog != null) {
            updateLogList.add(jDelLog);
        }

        if (updateLogList.size() == 0) return null;

        return updateLogList;
    }

    /**
     * Wraps the rendered added cards as newValue with an empty oldValue; an empty list gives null,
     * so the caller adds nothing.
     */
    public static JSONObject getGiveTickAddLogInfo(List<String> cardIdList) throws Exception {
        if (cardIdList == null || cardIdList.size() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", "");
        jUpdateLog.put("newValue", buildGiveTicketLog(cardIdList));
        jUpdateLog.put("description", "修改订单，增加赠券信息。");
        return jUpdateLog;
    }

    /**
     * Same for removed cards, which go into oldValue with an empty newValue.
     */
    public static JSONObject getGiveTickDelLogInfo(List<String> cardIdList) throws Exception {
        if (cardIdList == null || cardIdList.size() == 0) return null;
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", buildGiveTicketLog(cardIdList));
        jUpdateLog.put("newValue", "");
        jUpdateLog.put("description", "修改订单，删除赠券信息。");
        return jUpdateLog;
    }

    /**
     * Fetches all card records for the ids in one call and writes card number, face amount and
     * batch code for each, followed by an extra <BR/> as a blank separator. A null or empty id
     * list returns the empty string without calling the service.
     */
    public static String buildGiveTicketLog(List<String> cardIdList) throws Exception {
        if (cardIdList == null || cardIdList.size() == 0) return "";
        List<JSONObject> cardObjectList = IsoneModulesEngine.cardService.getListDataByIds(cardIdList, Boolean.FALSE);
        StringBuffer sb = new StringBuffer();
        for (JSONObject jCard : cardObjectList) {
            sb.append("卡号：").append(escapeHtml(jCard.optString("cardNumber"))).append("<BR/>");
            sb.append("面值：").append(escapeHtml(jCard.optString("amount"))).append("<BR/>");
            sb.append("卡批次号：").append(escapeHtml(jCard.optString("cardBatchCode"))).append("<BR/>");
            sb.append("<BR/>");
        }
        return sb.toString();
    }

    /**
     * Compares only the total delivery price, as formatted strings from
     * OrderPriceUtil.getPriceFormatValue; equal formatted text means no entry.
     */
    public static JSONObject getDelPriceUpdateInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;

        JSONObject jOldPriceInfo = OrderUtil.getPriceInfo(jOldOrder);
        JSONObject jNewPriceInfo = OrderUtil.getPriceInfo(jNewOrder);
        String oldDelPrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.totalDeliveryPrice);
        String newDelPrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.totalDeliveryPrice);
        if (oldDelPrice.equals(newDelPrice)) return null;
        JSONObject jUpdateLog = new JSONObject();
        // The delivery fee label is prepended to each formatted amount; these values are not
        // passed through escapeHtml.
        jUpdateLog.put("oldValue", "配送费：" + oldDelPrice);
        jUpdateLog.put("newValue", "配送费：" + newDelPrice);
        jUpdateLog.put("description", "修改订单，修改配送费信息。");
        return jUpdateLog;
    }

    /**
     * Compares seven order totals as formatted strings: delivery, product total, paid, still to
     * pay, discount, integral given and final amount. Any difference logs the full seven-line
     * rendering of both price infos. Example: a discount change alone still writes all seven lines
     * on each side.
     */
    public static JSONObject getOrderPriceUpdateInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;
        JSONObject jOldPriceInfo = OrderUtil.getPriceInfo(jOldOrder);
        JSONObject jNewPriceInfo = OrderUtil.getPriceInfo(jNewOrder);

        String oldDelPrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.totalDeliveryPrice);
        String newDelPrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.totalDeliveryPrice);

        String oldProductTotalPrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.totalProductPrice);
        String newProductTotalPrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.totalProductPrice);

        String oldTotalOrderPayPrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.totalOrderPayPrice);
        String newTotalOrderPayPrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.totalOrderPayPrice);

        String oldTotalOrderNeedPayPrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        String newTotalOrderNeedPayPrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);

        String oldTotalOrderPreferPrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.totalOrderPreferPrice);
        String newTotalOrderPreferPrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.totalOrderPreferPrice);

        String oldTotalOrderRealPrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.totalOrderRealPrice);
        String newTotalOrderRealPrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.totalOrderRealPrice);

        String oldIntegralGivePrice = OrderPriceUtil.getPriceFormatValue(jOldPriceInfo, OrderPriceKey.integralGivePrice);
        String newIntegralGivePrice = OrderPriceUtil.getPriceFormatValue(jNewPriceInfo, OrderPriceKey.integralGivePrice);

        boolean isChange = Boolean.FALSE;
        if (!oldDelPrice.equals(newDelPrice)) {
            isChange = Boolean.TRUE;
        } else if (!oldProductTotalPrice.equals(newProductTotalPrice)) {
            isChange = Boolean.TRUE;
        } else if (!oldTotalOrderPayPrice.equals(newTotalOrderPayPrice)) {
            isChange = Boolean.TRUE;
        } else if (!oldTotalOrderNeedPayPrice.equals(newTotalOrderNeedPayPrice)) {
            isChange = Boolean.TRUE;
        } else if (!oldTotalOrderPreferPrice.equals(newTotalOrderPreferPrice)) {
            isChange = Boolean.TRUE;
        } else if (!oldIntegralGivePrice.equals(newIntegralGivePrice)) {
            isChange = Boolean.TRUE;
        } else if (!oldTotalOrderRealPrice.equals(newTotalOrderRealPrice)) {
            isChange = Boolean.TRUE;
        }

        if (!isChange) return null;

        JSONObject jUpdateLog = new JSONObject();
        // Both sides are rendered in full from their own price info, so oldValue and newValue line
        // up label by label.
        jUpdateLog.put("oldValue", buildOrderPriceLog(jOldPriceInfo));
        jUpdateLog.put("newValue", buildOrderPriceLog(jNewPriceInfo));
        jUpdateLog.put("description", "修改订单，调整订单价格信息。");
        return jUpdateLog;
    }


    /**
     * Lines follow a fixed display order that differs from the comparison order in
     * getOrderPriceUpdateInfo; the formatted values are appended without escapeHtml.
     */
    private static String buildOrderPriceLog(JSONObject jOrderPriceInfo) throws Exception {
        String delPrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice);
        String productTotalPrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice);
        String totalOrderPayPrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice);
        String totalOrderNeedPayPrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        String totalOrderPreferPrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice);
        String orderRealPrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice);
        String integralGivePrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
        StringBuffer sb = new StringBuffer();
        sb.append("订单配送费：").append(delPrice).append("<BR/>");
        sb.append("订单商品总额：").append(productTotalPrice).append("<BR/>");
        sb.append("订单优惠总额：").append(totalOrderPreferPrice).append("<BR/>");
        sb.append("订单成交金额：").append(orderRealPrice).append("<BR/>");
        sb.append("订单获赠积分：").append(integralGivePrice).append("<BR/>");
        sb.append("订单已支付总额：").append(totalOrderPayPrice).append("<BR/>");
        sb.append("订单待支付总额：").append(totalOrderNeedPayPrice).append("<BR/>");
        return sb.toString();
    }

    /**
     * Compares the remark text from OrderUtil.getOrderDescription without getStrValueFilter, so
     * unlike most fields here a whitespace-only edit counts as a change. Both values are escaped.
     * Returns null for null or empty orders or identical text.
     */
    public static JSONObject getOrderDescUpdateInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;
        JSONObject jOldDescInfo = OrderUtil.getOrderDescription(jOldOrder);
        JSONObject jNewDescInfo = OrderUtil.getOrderDescription(jNewOrder);
        String oldInfo = jOldDescInfo.optString("info");  //订单备注
        String newInfo = jNewDescInfo.optString("info");

        if (oldInfo.equals(newInfo)) return null;

        JSONObject jUpdateLog = new JSONObject();

        jUpdateLog.put("oldValue", escapeHtml(oldInfo));
        jUpdateLog.put("newValue", escapeHtml(newInfo));
        jUpdateLog.put("description", "修改订单，修改订单备注信息。");
        return jUpdateLog;
    }


    /**
     * Compares reserve start and end times as longs and returns null when both are unchanged.
     * Otherwise each side lists start then end, each label followed by DateUtil.getLongDate of the
     * time, with a zero time treated as unset and leaving the label without a date. Example: old
     * start 0 and new start t give an old start line with no date and a new one showing t
     * formatted.
     */
    public static JSONObject getOrderReserveUpdateLogInfo(JSONObject jOldOrder, JSONObject jNewOrder) throws Exception {
        if (jOldOrder == null || jOldOrder.length() == 0) return null;
        if (jNewOrder == null || jNewOrder.length() == 0) return null;
        long jOldReserveStartTime = OrderUtil.getOrderReserveStartTime(jOldOrder);
        long jNewReserveStartTime = OrderUtil.getOrderReserveStartTime(jNewOrder);
        long jOldReserveEndTime = OrderUtil.getOrderReserveEndTime(jOldOrder);
        long jNewReserveEndTime = OrderUtil.getOrderReserveEndTime(jNewOrder);

        StringBuffer sOld = new StringBuffer();
        StringBuffer sNew = new StringBuffer();

        if (jOldReserveStartTime == jNewReserveStartTime &&
                jOldReserveEndTime == jNewReserveEndTime) return null;
        sOld.append("开始时间");
        if (jOldReserveStartTime != 0l) {
            sOld.append(DateUtil.getLongDate(jOldReserveStartTime));
        }
        sOld.append("</BR>");
        sOld.append("结束时间");
        if (jOldReserveEndTime != 0l) {
            sOld.append(DateUtil.getLongDate(jOldReserveEndTime));
        }
        sOld.append("</BR>");

        sNew.append("开始时间");
        if (jNewReserveStartTime != 0l) {
            sNew.append(DateUtil.getLongDate(jNewReserveStartTime));
        }
        sNew.append("</BR>");
        sNew.append("结束时间");
        if (jNewReserveEndTime != 0l) {
            sNew.append(DateUtil.getLongDate(jNewReserveEndTime));
        }
        sNew.append("</BR>");


        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("oldValue", sOld.toString());
        jUpdateLog.put("newValue", sNew.toString());
        jUpdateLog.put("description", "修改订单，修改订单预约时间。");
        return jUpdateLog;
    }

    /**
     * Normalises text for comparison: null becomes the empty string and surrounding whitespace is
     * trimmed, so " abc " and "abc" compare equal and a null never reaches equals.
     */
    private static String getStrValueFilter(String strValue) throws Exception {
        if (strValue == null) strValue = "";
        return strValue.trim();
    }

    /**
     * The "&" replacement must run first. Otherwise the "&" inside the entities added by the later
     * replacements would be escaped again. Example: a<b&c becomes a&lt;b&amp;c. A null value
     * becomes the text "null" through String.valueOf.
     */
    private static String escapeHtml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Overload that writes the error entry with a fixed text in place of a client address.
     */
    public static void addErrorLog(String orderId, String userId, String logDesc) {
        addErrorLog(orderId, userId, "系统IP", logDesc);
    }

    /**
     * Writes an OLT120 entry carrying only the description: old and new values and their ids are
     * empty strings. Every exception, including one from the user lookup, is caught and printed,
     * so a failure here never propagates to the caller.
     */
    public static void addErrorLog(String orderId, String userId, String ip, String logDesc) {
        try {
            JSONObject jUpdateStateLog = new JSONObject();
            jUpdateStateLog.put("ip", ip);
            jUpdateStateLog.put("userId", userId);
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            String realName = UserUtil.getRealName(jUser);
            jUpdateStateLog.put("realName", realName);
            // Unlike recordOrderUpdateLogInfo, which takes the time from its caller, this stamps
            // the epoch milliseconds at the moment of logging, as text.
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateStateLog.put("oldValue", "");
            jUpdateStateLog.put("oldValueId", "");
            jUpdateStateLog.put("newValue", "");
            jUpdateStateLog.put("newValueId", "");
            jUpdateStateLog.put("description", logDesc);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateStateLog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Writes a caller-built entry under the log type named by orderLogTypeName, resolved with
     * OrderLogType.valueOf. A blank order id, a null entry or a blank type name returns without
     * writing. The entry is passed on as given, with no ip, user or time stamp added here.
     */
    public static void addOrderLog(String orderId, JSONObject jUpdateStateLog, String orderLogTypeName) throws Exception {
        if ((StringUtils.isBlank(orderId)) ||
                jUpdateStateLog == null ||
                StringUtils.isBlank(orderLogTypeName)) {
            return;
        }

        OrderLogType orderLogType = OrderLogType.valueOf(orderLogTypeName);
        if (orderLogType == null) return;
        IsoneOrderEngine.orderLogService.addLog(orderId, orderLogType, jUpdateStateLog);
    }

    /**
     * Returns one page of an order's logs of one type as an object with total and lists, or null
     * when the order id or type name is blank. Example: start "20" and limit "x" give offset 20
     * and the default size 10.
     */
    public static JSONObject getOrderLog(String orderId, String logTypeName, String start, String limit) throws Exception {
        if (StringUtils.isBlank(orderId) || StringUtils.isBlank(logTypeName)) {
            return null;
        }
        {
            // Defaults used when start or limit is not numeric according to Util.isNumb.
            int iStart = 0;
            int iLimit = 10;
            if (Util.isNumb(start)) {
                iStart = Integer.parseInt(start);
            }
            if (Util.isNumb(limit)) {
                iLimit = Integer.parseInt(limit);
            }
            OrderLogType orderLogType = OrderLogType.valueOf(logTypeName);

            JSONObject jResult = new JSONObject();
            // The sorted list of log ids for the order and type is fetched first; only the
            // requested range is turned into ids and loaded in one bulk call.
            ISortList sortList = IsoneOrderEngine.orderLogService.getLogList(orderId, orderLogType);
            List<String> ids = Util.getIds(sortList.getRange(iStart, iLimit));
            List<JSONObject> logs = IsoneOrderEngine.orderLogService.getListDataByIds(ids, false);
            JSONArray records = new JSONArray();
            for (JSONObject jLog : logs) {
                records.put(jLog);
            }
            // total is the size of the whole sorted list, not of the page, so callers can work out
            // how many pages exist.
            jResult.put("total", sortList.getSize());
            jResult.put("lists", records);
            return jResult;
        }
    }

}
