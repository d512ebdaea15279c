/*
 * Stores, for each order, a JSON object in the order service's Pigeon flex-object store, whose
 * keys are RefOrderType names mapping to arrays of {id, aliasCode} entries for linked documents,
 * plus derived total-refund status fields. Reads go through getRefInfoByObjId, which always yields
 * an object, empty when nothing is stored. Append, batch append, delete, per-type clear and the
 * refund-state write each lock on getLockId(orderId), reload, modify in memory, save with
 * saveObjRefInfo and unlock in finally, so concurrent writers on one order take turns. The
 * JSONObject-taking variants resolve the order id and delegate to the String variants, and the
 * recalculation methods combine the links with the refund and after-sale services to derive the
 * order's refund state and each item's selectable quantity.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.BarterOrderValueUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主要用来记录、获取订单的关联信息，如关联了哪些退款单、售后单……
 * <p/>
 * <p/>
 * 数据结构示例
 * {"关联单类型":[{"id":"xx","aliasCode":"xx"}], ...}
 * key 为 关联单类型
 * value,为关联的其他单据的 id 和 aliasCode 信息
 */
public class OrderRefInfoUtils {

    //记录关联信息的 key后缀
    private static final String ORDER_REF_INFO_SUFFIX = "_RefInfos";

    //关联单 id 信息的键值
    public static final String ORDER_REF_ID_KEY = "id";
    //key aliasCode
    public static final String ORDER_REF_ALIAS_CODE_KEY = "aliasCode";


    /**
     * Builds the per-order lock name: for order A1 it yields A1__RefInfos (two underscores), a
     * different string from the storage key A1_RefInfos made by buildObjRefInfoKey; every lock
     * holder goes through this method so they agree on the name.
     */
    public static String getLockId(String orderId) throws Exception {
        return new StringBuilder().append(orderId).append("_").append("_RefInfos").toString();
    }

    /**
     * 获取关联单 id 信息的 value
     *
     * @param jOneRefInfo
     * @return
     * @throws Exception
     */
    public static String getOrderRefIdKey(JSONObject jOneRefInfo) throws Exception {
        // optString returns an empty string, not null, when the entry has no id, so callers can
        // call equals on the result.
        return jOneRefInfo.optString(ORDER_REF_ID_KEY);
    }

    /**
     * 获取关联单 aliasCode 信息的 value
     *
     * @param jOneRefInfo
     * @return
     * @throws Exception
     */
    public static String getOrderRefAliasCodeKey(JSONObject jOneRefInfo) throws Exception {
        // Same contract as the id getter: an entry without aliasCode yields an empty string.
        return jOneRefInfo.optString(ORDER_REF_ALIAS_CODE_KEY);
    }

    /**
     * Storage key for an object's link data, e.g. order A1 maps to A1_RefInfos; getObjRefInfo
     * expects keys already in this form, while saveObjRefInfo applies it itself.
     */
    public static String buildObjRefInfoKey(String objId) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(objId).append(ORDER_REF_INFO_SUFFIX);
        return sb.toString();
    }

    public static JSONObject getObjRefInfo(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // The argument is used verbatim as the store key, so callers pass the result of
        // buildObjRefInfoKey, not a bare order id.
        String s= IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().getContent(id);

        // Nothing stored or empty content yields null rather than an empty object;
        // getRefInfoByObjId turns that null into an empty object.
        if(StringUtils.isBlank(s)){
            return null;
        }
        // Malformed stored text makes the JSONObject constructor throw, and the exception
        // propagates to the caller.
        return new JSONObject(s);
    }

    public static void saveObjRefInfo(String objId, JSONObject jObjRefInfo) throws Exception {
        if (jObjRefInfo == null) {
            return;
        }

        if (StringUtils.isBlank(objId)) {
            return;
        }

        if (StringUtils.isNotBlank(objId)) {
            // Unlike getObjRefInfo, this takes the bare id and adds the suffix here, so passing an
            // already suffixed key A1_RefInfos would store under A1_RefInfos_RefInfos.
            objId = buildObjRefInfoKey(objId);
        }
        // Overwrites the whole stored document with the serialized object, with no merge, so
        // callers read, modify and save the full object under the lock to keep another writer's
        // entries.
        IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().saveContent(objId, jObjRefInfo.toString());
    }

    private static JSONObject getRefInfoByObjId(String objId) throws Exception {
        // Never returns null: an order with no stored links gets a fresh empty object, which the
        // mutators fill and save, so the first append creates the stored record.
        JSONObject jObjRefInfo = getObjRefInfo(buildObjRefInfoKey(objId));
        if (jObjRefInfo == null) {
            jObjRefInfo = new JSONObject();
        }
        return jObjRefInfo;
    }

    private static JSONObject getRefInfo(JSONObject jObject) throws Exception {

        // A null order passes through as null, so getOrderRefInfo, unlike
        // getOrderRefInfoByOrderId, can return null.
        if (jObject == null) {
            return jObject;
        }
        // The id is read from the raw id field, whereas the other JSONObject variants use
        // OrderUtil.getOrderId.
        return getRefInfoByObjId(jObject.optString("id"));
    }

    /**
     * 根据订单ID 获取关联单信息
     *
     * @param orderId 订单id ： 商城订单号、
     * @return
     * @throws Exception
     */
    public static JSONObject getOrderRefInfoByOrderId(String orderId) throws Exception {
        // Always returns an object, empty when the order has no stored links.
        return getRefInfoByObjId(orderId);
    }

    /**
     * 根据订单ID 获取关联单信息
     *
     * @param jOrder
     * @return 如果订单为空，返回空值
     * @throws Exception
     */
    public static JSONObject getOrderRefInfo(JSONObject jOrder) throws Exception {
        return getRefInfo(jOrder);
    }

    /**
     * 获取某种类型的订单 其订单关联信息 value 数组
     *
     * @param jOrderRefInfo 订单关联信息
     * @param refOrderType  关联单类型
     * @return
     * @throws Exception
     */
    private static JSONArray getOrderRefInfoArray(JSONObject jOrderRefInfo, RefOrderType refOrderType) throws Exception {
        if (jOrderRefInfo == null) {
            return new JSONArray();
        }

        // The constant's name() is the JSON key, so renaming a RefOrderType constant would leave
        // stored arrays of that type unreachable; a null type throws here, which the public
        // callers rule out beforehand.
        return getOrderRefInfoArray(jOrderRefInfo, refOrderType.name());
    }

    private static JSONArray getOrderRefInfoArray(JSONObject jOrderRefInfo, String refOrderType) throws Exception {
        if (jOrderRefInfo == null) {
            return new JSONArray();
        }

        JSONArray jOrderRefArray = jOrderRefInfo.optJSONArray(refOrderType);
        // A missing type is added as an empty array to the in-memory object, so elements the
        // caller puts into the returned array end up in the object later passed to saveObjRefInfo.
        if (jOrderRefArray == null) {
            jOrderRefArray = new JSONArray();
            //创建不存在的 某种类的单关联信息
            jOrderRefInfo.put(refOrderType, jOrderRefArray);
        }
        return jOrderRefArray;
    }

    /**
     * 获取某种类型的订单 其订单关联信息 value 数组
     *
     * @param orderId      订单id ： 商城订单号、
     * @param refOrderType 关联单类型
     * @return
     * @throws Exception
     */
    public static JSONArray getOrderRefInfoArrayByOrderType(String orderId, RefOrderType refOrderType) throws Exception {
        // A blank id yields a fresh empty array without reading the store.
        if (StringUtils.isBlank(orderId)) {
            return new JSONArray();
        }

        // The loaded object is never saved here, so the empty array inserted below lives only in
        // memory; the returned array reflects the stored links, and changing it persists nothing.
        JSONObject jOrderRefInfo = getOrderRefInfoByOrderId(orderId);
        JSONArray jOrderRefArray = jOrderRefInfo.optJSONArray(refOrderType.name());
        if (jOrderRefArray == null) {
            jOrderRefArray = new JSONArray();
            //创建不存在的 某种类的单关联信息
            jOrderRefInfo.put(refOrderType.name(), jOrderRefArray);
        }
        return jOrderRefArray;
    }

    /**
     * 获取某种类型的订单 其订单关联信息 value 数组
     *
     * @param jOrder       订单
     * @param refOrderType 关联单类型
     * @return 如果数量为空，返回空数组
     * @throws Exception
     */
    public static JSONArray getOrderRefInfoArrayByOrderType(JSONObject jOrder, RefOrderType refOrderType) throws Exception {
        if (jOrder == null) {
            return new JSONArray();
        }
        // The id comes from OrderUtil.getOrderId; a null order returns an empty array above.
        return getOrderRefInfoArrayByOrderType(OrderUtil.getOrderId(jOrder), refOrderType);
    }

    /**
     * 添加关联单信息
     *
     * @param orderId       订单id ： 商城订单号、
     * @param refOrderId    关联单的单号
     * @param refAliasCode  关联单的aliasCode
     * @param refOrderType  关联单类型
     * @throws Exception
     */
    public static void appendOrderRefInfoByOrderId(String orderId, String refOrderId, String refAliasCode, RefOrderType refOrderType) throws Exception {
        // All four inputs must be present; otherwise the call is silently ignored.
        if (StringUtils.isBlank(orderId) || StringUtils.isBlank(refOrderId) ||
                StringUtils.isBlank(refAliasCode) || refOrderType == null) {
            return;
        }

        String lockId = getLockId(orderId);
        // Holding the per-order lock across reload, append and save keeps two concurrent appends
        // from each saving a snapshot that lacks the other's entry.
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            JSONObject jOrderRefInfo = getOrderRefInfoByOrderId(orderId);
            JSONArray jOrderRefArray = getOrderRefInfoArray(jOrderRefInfo, refOrderType);

            JSONObject id2aliasCode = new JSONObject();
            id2aliasCode.put(ORDER_REF_ID_KEY, refOrderId);
            id2aliasCode.put(ORDER_REF_ALIAS_CODE_KEY, refAliasCode);

            // Entries are appended without checking for an identical one, so calling twice stores
            // a duplicate; checkOrderRefInfoByOrderId can be used first where uniqueness matters.
            jOrderRefArray.put(id2aliasCode);
            saveObjRefInfo(orderId, jOrderRefInfo);
        } finally {
            // Unlocking in finally releases the lock even when loading, parsing or saving throws.
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }


    /**
     * Appends each element of relInfoValues under the raw key refOrderType, which is not limited
     * to RefOrderType names; the elements are stored as given, with no check for id or aliasCode,
     * and an empty relInfoValues still rewrites the stored object.
     */
    public static void batchAppendOrderRefInfoByOrderId(String orderId, JSONArray relInfoValues, String refOrderType) throws Exception {
        if (StringUtils.isBlank(orderId) || relInfoValues == null ||
                StringUtils.isBlank(refOrderType)) {
            return;
        }

        String lockId = getLockId(orderId);
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            JSONObject jOrderRefInfo = getOrderRefInfoByOrderId(orderId);
            JSONArray jOrderRefArray = getOrderRefInfoArray(jOrderRefInfo, refOrderType);
            for (int i = 0; i < relInfoValues.length(); i++) {
                jOrderRefArray.put(relInfoValues.optJSONObject(i));
            }
            saveObjRefInfo(orderId, jOrderRefInfo);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * 获取 是否已经记录了此关联单信息
     *
     * @param jOrder       订单
     * @param refOrderId   关联单的单号
     * @param refAliasCode 关联单的aliasCode
     * @param refOrderType 关联单类型
     * @throws Exception
     */
    public static boolean checkOrderRefInfo(JSONObject jOrder, String refOrderId, String refAliasCode, RefOrderType refOrderType) throws Exception {
        // Delegates with the id from OrderUtil.getOrderId; a blank id ends in a false result
        // there.
        return checkOrderRefInfoByOrderId(OrderUtil.getOrderId(jOrder), refOrderId, refAliasCode, refOrderType);

    }

    /**
     * 检查订单是否记录了特定的关联单信息
     *
     * @param orderId      订单id ： 商城订单号、
     * @param refOrderId   关联单的单号
     * @param refAliasCode 关联单的aliasCode
     * @param refOrderType 关联单类型
     * @throws Exception
     */
    public static boolean checkOrderRefInfoByOrderId(String orderId, String refOrderId, String refAliasCode, RefOrderType refOrderType) throws Exception {

        // Returns false instead of throwing for any blank argument or a null type.
        if (StringUtils.isBlank(orderId) || StringUtils.isBlank(refOrderId) ||
                StringUtils.isBlank(refAliasCode) || refOrderType == null) {
            return false;
        }
        // Reads without the lock, so the answer reflects the stored state at read time, and an
        // append may follow right after it.
        JSONObject jOrderRefInfo = getOrderRefInfoByOrderId(orderId);
        JSONArray jOrderRefArray = getOrderRefInfoArray(jOrderRefInfo, refOrderType);
        if (jOrderRefArray.length() == 0) {
            return false;
        }
        JSONObject jOneRefInfo = null;
        int length = jOrderRefArray.length();
        for (int i = 0; i < length; i++) {
            jOneRefInfo = jOrderRefArray.optJSONObject(i);
            if (jOneRefInfo == null || jOneRefInfo.length() == 0) {
                continue;
            }
            // Both id and aliasCode must match exactly and case-sensitively; e.g. stored id R1
            // with aliasCode a does not match a query with aliasCode A, though
            // deleteOrderRefInfoByOrderId would remove that entry.
            if (refOrderId.equals(jOneRefInfo.optString(ORDER_REF_ID_KEY))
                    && refAliasCode.equals(jOneRefInfo.optString(ORDER_REF_ALIAS_CODE_KEY))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据订单和关联单ID及BIN_ID，添加一条关联记录
     *
     * @param jOrder       订单
     * @param refOrderId   关联单的单号
     * @param refAliasCode 关联单的aliasCode
     * @param refOrderType 关联单类型
     * @throws Exception
     */
    public static void appendOrderRefInfo(JSONObject jOrder, String refOrderId, String refAliasCode, RefOrderType refOrderType) throws Exception {

        if (jOrder == null) {
            return;
        }

        // The remaining arguments are validated in appendOrderRefInfoByOrderId.
        appendOrderRefInfoByOrderId(OrderUtil.getOrderId(jOrder), refOrderId, refAliasCode, refOrderType);
    }

    /**
     * 根据订单和关联单ID及BIN_ID，删除一条关联记录
     *
     * @param orderId      订单
     * @param refOrderId   关联单的单号
     * @param refAliasCode 关联单的aliasCode
     * @param refOrderType 关联单类型
     * @throws Exception
     */
    public static void deleteOrderRefInfoByOrderId(String orderId, String refOrderId, String refAliasCode, RefOrderType refOrderType) throws Exception {
        if (StringUtils.isBlank(orderId) || StringUtils.isBlank(refOrderId) ||
                StringUtils.isBlank(refAliasCode) || refOrderType == null) {
            return;
        }

        String lockId = getLockId(orderId);
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            JSONObject jOrderRefInfo = getOrderRefInfoByOrderId(orderId);
            JSONArray jOrderRefArray = getOrderRefInfoArray(jOrderRefInfo, refOrderType);

            int length = jOrderRefArray.length();
            int targetIndex = -1;
            JSONObject jObject = null;
            String targetOrderId = null;
            String targetOrderAliasCode = null;
            for (int i = 0; i < length; i++) {
                jObject = jOrderRefArray.optJSONObject(i);
                if (jObject == null) {
                    continue;
                }
                targetOrderId = jObject.optString(ORDER_REF_ID_KEY);
                targetOrderAliasCode = jObject.optString(ORDER_REF_ALIAS_CODE_KEY);
                // Matching here ignores case, unlike checkOrderRefInfoByOrderId, and the loop
                // stops at the first match, so when duplicates were appended each call removes
                // only one of them.
                if (targetOrderId.equalsIgnoreCase(refOrderId) && targetOrderAliasCode.equalsIgnoreCase(refAliasCode)) {
                    targetIndex = i;
                    break;
                }
            }
            if (targetIndex >= 0) {
                // Removing by index shifts the later entries down by one.
                jOrderRefArray.remove(targetIndex);
            }
            // Saves even when nothing matched; if the type had no array, this persists the empty
            // one that getOrderRefInfoArray inserted.
            saveObjRefInfo(orderId, jOrderRefInfo);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * 根据订单和关联单ID及BIN_ID，删除一条关联记录
     *
     * @param jOrder       订单
     * @param refOrderId   关联单的单号
     * @param refAliasCode 关联单的aliasCode
     * @param refOrderType 关联单类型
     * @throws Exception
     */
    public static void deleteOrderRefInfo(JSONObject jOrder, String refOrderId, String refAliasCode, RefOrderType refOrderType) throws Exception {

        if (jOrder == null || StringUtils.isBlank(refOrderId) ||
                StringUtils.isBlank(refAliasCode) || refOrderType == null) {
            return;
        }

        // Blank arguments are rejected here as well as in the delegate, so a null order never
        // reaches OrderUtil.getOrderId.
        deleteOrderRefInfoByOrderId(OrderUtil.getOrderId(jOrder), refOrderId, refAliasCode, refOrderType);
    }

    /**
     * 根据订单，清空某一类型的关联订单
     *
     * @param refOrderType
     * @throws Exception
     */
    public static void clearOrderRefInfoByOrderId(String orderId, RefOrderType refOrderType) throws Exception {

        if (StringUtils.isBlank(orderId) || refOrderType == null) {
            return;
        }

        String lockId = getLockId(orderId);
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            JSONObject jOrderRefInfo = getOrderRefInfoByOrderId(orderId);
            // Replaces the type's array with an empty one instead of removing the key, so the type
            // stays present with zero entries, while other types and the totalRefundState fields
            // are kept.
            jOrderRefInfo.put(refOrderType.name(), new JSONArray());
            saveObjRefInfo(orderId, jOrderRefInfo);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * 根据订单，清空某一类型的关联订单
     *
     * @param refOrderType
     * @throws Exception
     */
    public static void clearRefOrderInfo(JSONObject jOrder, RefOrderType refOrderType) throws Exception {

        if (jOrder == null || refOrderType == null) {
            return;
        }

        // The id comes from OrderUtil.getOrderId and the lock is taken by the delegate.
        clearOrderRefInfoByOrderId(OrderUtil.getOrderId(jOrder), refOrderType);
    }

    /**
     * 根据订单，清空所有的关联订单
     *
     * @param orderId
     * @throws Exception
     */
    public static void clearAllOrderRefInfoByOrderId(String orderId) throws Exception {
        //直接 清除 所有 关联 单信息对象
        if (StringUtils.isBlank(orderId)) {
            return;
        }
        //设置为初始化空对象即可
        saveObjRefInfo(orderId, new JSONObject());
    }

    /**
     * 根据订单，清空所有的关联订单
     *
     * @throws Exception
     */
    public static void clearAllOrderRefInfoByOrderId(JSONObject jOrder) throws Exception {
        //直接 清除 所有 关联 单信息对象
        if (jOrder == null) {
            return;
        }
        // Clearing all replaces the whole stored object, which also drops totalRefundState and
        // totalRefundStateDesc written by reCalcOrderTotalRefundState; this path writes without
        // taking the per-order lock.
        clearAllOrderRefInfoByOrderId(OrderUtil.getOrderId(jOrder));
    }

    /**
     * Appends the elements of ary2 to the end of ary1 in their original order, read with
     * optJSONObject; ary2 must be non-null.
     */
    private static void mergerArray(JSONArray ary1, JSONArray ary2) throws Exception {
        for (int i = 0; i < ary2.length(); i++) {
            ary1.put(ary2.optJSONObject(i));
        }
    }

    /**
     * 获取所有 退款单的 关联单，包括 退货、换货、取消订单及非质量原因 的退款单
     *
     * @param jRefInfo
     * @return
     * @throws Exception
     */
    public static JSONArray getAllRefRefundOrders(JSONObject jRefInfo) throws Exception {
        JSONArray result = new JSONArray();

        // jRefInfo must not be null; the result joins refunded_return, refunded_change,
        // refunded_cancel and refunded_reason entries in that order, with missing or empty types
        // adding nothing, so 2 return refunds and 1 cancel refund yield 3 entries.
        JSONArray refunded_return = jRefInfo.optJSONArray(RefOrderType.refunded_return.name());
        JSONArray refunded_change = jRefInfo.optJSONArray(RefOrderType.refunded_change.name());
        JSONArray refunded_cancel = jRefInfo.optJSONArray(RefOrderType.refunded_cancel.name());
        JSONArray refunded_reason = jRefInfo.optJSONArray(RefOrderType.refunded_reason.name());

        if (refunded_return != null && refunded_return.length() > 0) {
            mergerArray(result, refunded_return);
        }
        if (refunded_change != null && refunded_change.length() > 0) {
            mergerArray(result, refunded_change);
        }
        if (refunded_cancel != null && refunded_cancel.length() > 0) {
            mergerArray(result, refunded_cancel);
        }
        if (refunded_reason != null && refunded_reason.length() > 0) {
            mergerArray(result, refunded_reason);
        }

        return result;
    }

    public static JSONArray getAllRefRefundOrders(String orderId) throws Exception {
        // getOrderRefInfoByOrderId never returns null, so this variant always has an object to
        // read and returns an empty array for an order with no links.
        JSONObject jRefInfo = getOrderRefInfoByOrderId(orderId);
        return getAllRefRefundOrders(jRefInfo);
    }

    /**
     * 获取所有售后单据的 关联单，包括 退货单，换货单
     *
     * @param jRefInfo
     * @return
     * @throws Exception
     */
    public static JSONArray getAllRefAfterServiceOrders(JSONObject jRefInfo) throws Exception {
        JSONArray result = new JSONArray();

        // Only after_return and after_barter are collected, return entries first; other types such
        // as the refund ones are ignored.
        JSONArray after_return = jRefInfo.optJSONArray(RefOrderType.after_return.name());
        JSONArray after_barter = jRefInfo.optJSONArray(RefOrderType.after_barter.name());

        if (after_return != null && after_return.length() > 0) {
            mergerArray(result, after_return);
        }
        if (after_barter != null && after_barter.length() > 0) {
            mergerArray(result, after_barter);
        }

        return result;
    }

    public static JSONArray getAllRefAfterServiceOrders(String orderId) throws Exception {
        // As with the refund variant, an order with no stored links gives an empty array.
        JSONObject jRefInfo = getOrderRefInfoByOrderId(orderId);
        return getAllRefAfterServiceOrders(jRefInfo);
    }

    /**
     * 计算该订单所有关联的退款单的总退款情况
     *
     * @param jOrder
     * @param isOrderUpdated 订单是否已更新的标志
     * @throws Exception
     */
    public static void reCalcOrderTotalRefundState(JSONObject jOrder, boolean isOrderUpdated) throws Exception {

        // jOrder must not be null; its raw id field selects the stored link data.
        String orderId = jOrder.optString("id");

        JSONObject states = OrderUtil.getStates(jOrder);
        // The p111/p112 early return applies only when isOrderUpdated is true; with false, the
        // state is recomputed in every process state.
        OrderState orderState = OrderUtil.getProcessStateValue(states);

        //订单已更新且处于 p112、p111 状态时，不需要重新计算
        if (isOrderUpdated && (orderState.equals(OrderState.p112) || orderState.equals(OrderState.p111))) {
            return;
        }

        JSONObject jRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(orderId);
        BigDecimal totalRefundPrice = new BigDecimal(0);
        boolean isRefunding = false;
        // Rejected refunds are still in this list, so they count toward allRelRefunds.length() in
        // the refund-application check below even though they add no amount.
        JSONArray allRelRefunds = OrderRefInfoUtils.getAllRefRefundOrders(jRefInfo);
        for (int i = 0; i < allRelRefunds.length(); i++) {
            JSONObject jRel = allRelRefunds.optJSONObject(i);
            String refundId = jRel.optString("id");
            JSONObject jRefund = IsoneModulesEngine.refundService.getRefund(refundId);
            // A linked id that the refund service cannot find is skipped.
            if (jRefund != null) {
                AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefund);
                if (!AfterSaleState.state_2.equals(approveState)) { //卖家拒绝的退款单 完全不参与计算
                    if (jRefund.optJSONObject("closeInfo") == null) { //只要有未完结的退款单存在，总退款只能是 退款中 状态
                        isRefunding = true;
                    }
                    JSONArray refundInfo = jRefund.optJSONArray("refundInfo");
                    if (refundInfo != null && refundInfo.length() > 0) {
                        //多笔退款，需要累加每次退款的金额
                        for (int k = 0; k < refundInfo.length(); k++) {
                            JSONObject jRInfo = refundInfo.optJSONObject(k);
                            // Only refund records whose state is the string 1 add factRefundPrice;
                            // a missing or non-numeric amount there makes the BigDecimal
                            // constructor throw NumberFormatException, aborting before anything is
                            // saved.
                            if (jRInfo.optString("state").equals("1")) {
                                totalRefundPrice = totalRefundPrice.add(new BigDecimal(jRInfo.optString("factRefundPrice")));
                            }
                        }
                    }
                }
            }
        }

        //计算总的 付款金额
        BigDecimal totalOriPayPrice = new BigDecimal(0);
        JSONArray payRecs = OrderUtil.getPayRecArrayInfo(jOrder);
        for (int i = 0; i < payRecs.length(); i++) {
            JSONObject jRec = payRecs.optJSONObject(i);
            // Only pay records in state 1 add payMoneyAmount, with the same exception on a missing
            // or non-numeric amount.
            if (jRec.optString("state").equals("1")) {
                totalOriPayPrice = totalOriPayPrice.add(new BigDecimal(jRec.optString("payMoneyAmount")));
            }
        }
        //决定是否 需要更改 其 总退款情况
        String totalRefundState = "0";
        String totalRefundStateDesc = "无退款";
        // Precedence: any open refund gives 1; otherwise paid 100 with settled refunds of 30 and
        // 20 gives 50 < 100 and state 2, and refunds totalling 100 or more give 3; with no
        // refunded amount the state is 4 only if refundRecs has entries and no refund is linked,
        // else 0.
        if (isRefunding) {//判断总状态值
            totalRefundState = "1";
            totalRefundStateDesc = "退款中";
        } else if (totalRefundPrice.signum() > 0 && totalRefundPrice.compareTo(totalOriPayPrice) >= 0) {
            totalRefundState = "3";
            totalRefundStateDesc = "已退款";
        } else if (totalRefundPrice.signum() > 0 && totalRefundPrice.compareTo(totalOriPayPrice) < 0) {
            totalRefundState = "2";
            totalRefundStateDesc = "部分退款";
        } else {
            //如果有退款请求但还没有关联的退款单，状态为 退款申请中
            JSONObject refundRecs = jOrder.optJSONObject("refundRecs");
            if (refundRecs != null && refundRecs.length() > 0 && allRelRefunds.length() == 0) {
                totalRefundState = "4";
                totalRefundStateDesc = "退款申请中";
            }
        }

        // Only the write is under the lock; the sums above come from reads taken outside it, and
        // reloading here keeps link arrays appended in the meantime instead of overwriting them
        // with the earlier snapshot.
        String lockId = OrderRefInfoUtils.getLockId(orderId);
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            JSONObject jOrderRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(orderId);
            jOrderRefInfo.put("totalRefundState", totalRefundState);
            jOrderRefInfo.put("totalRefundStateDesc", totalRefundStateDesc);

            saveObjRefInfo(orderId, jOrderRefInfo);

            // The order is queued for indexing after the save, while the lock is still held.
            IsoneOrderEngine.orderService.addIndexingQue(orderId);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }


    /**
     * 计算该订单所有关联的退款单的总退款情况
     *
     * @param orderId
     * @param isOrderUpdated 订单是否已更新的标志
     * @throws Exception
     */
    public static void reCalcOrderTotalRefundState(String orderId, boolean isOrderUpdated) throws Exception {
        // Loads the order first; the JSONObject overload then reads its states, pay records and
        // refundRecs.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        reCalcOrderTotalRefundState(jOrder, isOrderUpdated);
    }

    /**
     * 计算「订单详情」的选择数量
     *
     * @param jOrder
     * @throws Exception
     */
    public static void reCalcOrderChooseAmount(JSONObject jOrder) throws Exception {

        String orderId = jOrder.optString("id");

        JSONObject states = OrderUtil.getStates(jOrder);
        // Only process state p112 is handled; in any other state the items keep their existing
        // chooseAmount.
        OrderState orderState = OrderUtil.getProcessStateValue(states);
        //只有 p112 状态 才需要处理 选择数量的值
        if (!orderState.equals(OrderState.p112)) {
            return;
        }

        JSONObject jRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(orderId);

        List<JSONObject> relOrderList = new ArrayList<>();

        JSONArray allRelAfterServices = OrderRefInfoUtils.getAllRefAfterServiceOrders(jRefInfo);
        for (int i = 0; i < allRelAfterServices.length(); i++) {
            JSONObject jRel = allRelAfterServices.optJSONObject(i);
            String relId = jRel.optString("id");
            // Linked ids are looked up in the after-sale service, and ids it cannot find are
            // skipped.
            JSONObject jRelOrder = IsoneOrderEngine.afterService.getOrder(relId);
            if (jRelOrder != null) {
                String orderType = jRelOrder.optString("orderType");
                // Return and barter orders whose approve state is state_2 are left out; any other
                // orderType is kept without an approve-state check.
                if (orderType.equals("returnProduct")) {
                    AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jRelOrder);
                    if (approveState.equals(AfterSaleState.state_2)) {
                        continue;
                    }
                } else if (orderType.equals("barterProduct")) {
                    AfterSaleState approveState = BarterOrderValueUtil.getApproveState(jRelOrder);
                    if (approveState.equals(AfterSaleState.state_2)) {
                        continue;
                    }
                }
                relOrderList.add(jRelOrder);
            }
        }//end for

        JSONArray items = OrderUtil.getItems(jOrder);
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            String itemId = jItem.optString("itemId");

            // Sums exchangedAmount over every kept after-sale item with the same itemId across all
            // kept orders; an item without exchangedAmount adds 0 through optLong.
            long exchangedAmount = 0;

            for (JSONObject jRelOrder : relOrderList) {
                JSONArray asItems = OrderUtil.getItems(jRelOrder);
                for (int k = 0; k < asItems.length(); k++) {
                    JSONObject jASItem = asItems.optJSONObject(k);
                    if (jASItem.optString("itemId").equals(itemId)) {
                        exchangedAmount += jASItem.optLong("exchangedAmount");
                    }
                }
            }

            // Example: amount 3 against kept after-sale quantities 2 and 2 gives -1, which is
            // floored to 0, while amount 5 against 2 gives 3.
            long chooseAmount = jItem.optLong("amount") - exchangedAmount;
            if (chooseAmount < 0) {
                chooseAmount = 0;
            }

            // Only the in-memory items of jOrder change; nothing is saved here, so the caller must
            // persist the order for chooseAmount to be stored.
            jItem.put("chooseAmount", chooseAmount);

        }//end for

    }

}
