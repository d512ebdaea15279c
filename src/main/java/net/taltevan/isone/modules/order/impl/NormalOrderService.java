/*
 * Keeps orders as JSON strings in the pigeon flex object store, under ids built from per-type
 * counters, and serves reads, version-checked updates, state changes and sorted order lists.
 * addOrder turns an incoming order into a stored record in one ordered pass: bookkeeping fields,
 * default states, an alias-to-id record, price reset, item split and combine policies, and pay
 * record ids. It then fires the order type's before and after events, saves, dispatches and queues
 * indexing. An addOrderDealFlag progress value written into the order records how far that pass
 * got, and doAddOrderAfterEvent can resume from it. updateOrder and updateOrderState lock on the
 * order id through the engine's resource lock, and the pigeon engine and the policy fields must be
 * injected through the setters before use.
 */
package net.taltevan.isone.modules.order.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.WebCacheGlobal;
import net.taltevan.isone.lucene.task.OrderIndexingTask;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.IOrderService;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderListDispatchUtils;
import net.taltevan.isone.modules.order.OrderPayRecHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.aliascodepolicy.IAliasCodeGenerator;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.combinesplitpolicy.ICombineSplitPolicy;
import net.taltevan.isone.modules.order.defaultorderstatevalue.IOrderDefaultStateValue;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.order.orderstateupdatepolicy.IOrderStateUpdate;
import net.taltevan.isone.modules.order.resetitemunitprice.IResetUnitPrice;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import net.taltevan.isone.tasks.dss.SendOrderToDssTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalOrderService implements IOrderService {
    /**
     * Receives fatal entries when adding or updating an order fails.
     */
    Logger orderErrorLog = Logger.getLogger("orderErrorLog");

    /**
     * Backing engine for content storage, id counters, sorted lists and the resource lock; almost
     * every method dereferences it.
     */
    IPigeonEngine pigeon;

    IAliasCodeGenerator aliasCodeGenerator;

    /**
     * Applied to every new order in addOrder with no null check, so it must be set.
     */
    ICombineSplitPolicy combineSplitPolicy;

    /**
     * Applied after combineSplitPolicy in addOrder, also without a null check.
     */
    ICombineSplitPolicy freeGroupSplitPolicy;

    /**
     * Supplies both the key and the value written when a new order arrives with no states.
     */
    IOrderDefaultStateValue orderDefaultStateValue;

    /**
     * When null, updateOrderState returns without doing anything.
     */
    IOrderStateUpdate orderStateUpdate;

    /**
     * Optional; addOrder skips the price reset when it is null.
     */
    IResetUnitPrice resetUnitPrice;

    /**
     * Gives null when either part is blank; for example "c_o" and "1000" give "c_o_1000".
     */
    @Override
    public String getOrderColumn(String parentColumn, String orderList) throws Exception {
        if (StringUtils.isBlank(parentColumn) || StringUtils.isBlank(orderList)) {
            return null;
        }
        return parentColumn + "_" + orderList;
    }

    /**
     * Runs after every add, update and state change: the id goes onto the indexing task queue and
     * is also handed to the DSS send task.
     */
    @Override
    public void addIndexingQue(String objId) throws Exception {
        System.out.println("$$$1111111111111111111......OrderIndexingTask.addIndexingQue...orderId="+objId);
        OrderIndexingTask.addTaskQueue(objId);
        SendOrderToDssTask.sendOrders(objId);
    }

    /**
     * The counter name "o_<orderType>" gives each order type its own sequence. For a type printing
     * as T with counter value 42, the result is "o_T_42".
     */
    @Override
    public String getNewId(OrderType orderType) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("o_");
        sb.append(orderType);
        long newId = pigeon.getIdGenerator().getId(sb.toString());
        sb.append("_");
        sb.append(newId);
        return sb.toString();
    }

    /**
     * Ignores the order type; every item id comes from ShoppingCartUtil.getCartItemKey called with
     * three empty strings.
     */
    @Override
    public String getNewItemId(OrderType orderType) throws Exception {
        return ShoppingCartUtil.getCartItemKey("", "", "");
    }

    /**
     * Uses the counter "o_<orderType>_payRec", separate from the order counter, giving ids such as
     * "o_T_payRec_7".
     */
    public String getNewPayRecId(OrderType orderType) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("o_");
        sb.append(orderType);
        sb.append("_payRec");
        long newItemId = pigeon.getIdGenerator().getId(sb.toString());
        sb.append("_");
        sb.append(newItemId);
        return sb.toString();
    }

    /**
     * Same scheme as pay record ids, with its own "o_<orderType>_refundRec" counter.
     */
    @Override
    public String getNewRefundRecId(OrderType orderType) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("o_");
        sb.append(orderType);
        sb.append("_refundRec");
        long newItemId = pigeon.getIdGenerator().getId(sb.toString());
        sb.append("_");
        sb.append(newItemId);
        return sb.toString();
    }

    /**
     * Converts the type name with OrderType.valueOf and delegates to the typed overload.
     */
    @Override
    public String addOrder(JSONObject jOrder, String orderType, String userId) throws Exception {
        return this.addOrder(jOrder, OrderType.valueOf(orderType), userId);
    }

    /**
     * Gives every item a new id and rebuilds the items as an object keyed by the new ids. Two
     * passes are needed because a gift may appear before its parent in the array, so all new ids
     * must exist before any parent link is rewritten.
     */
    private void reloadOrderItems(JSONObject jOrder, OrderType orderType) throws Exception {
        JSONArray jItemsArray = OrderUtil.getItems(jOrder);
        // An order with no items is rejected with an exception.
        if (jItemsArray == null || jItemsArray.length() == 0) {
            throw new Exception("没有订购商品信息，增加订单失败。");
        }

        // Maps each old item id to its new one; a repeated old id keeps only the last mapping.
        Map<String, String> old2newItemIds = new ConcurrentHashMapExt<String, String>();

        JSONObject jItem = null;
        JSONObject jItems = new JSONObject();
        String itemId = null;
        String oldItemId = null;

        int length = jItemsArray.length();
        for (int i = 0; i < length; ++i) {
            jItem = jItemsArray.optJSONObject(i);
            oldItemId = OrderItemUtil.getOrderItemId(jItem);
            itemId = getNewItemId(orderType);

            OrderItemUtil.setOrderItemId(jItem, itemId);
            old2newItemIds.put(oldItemId, itemId);
        }

        String parentItemId = null;
        String newParentItemId = null;

        // Second pass: rewrite parent links, then key each item by its new id.
        for (int i = 0; i < length; ++i) {
            jItem = jItemsArray.optJSONObject(i);
            itemId = OrderItemUtil.getOrderItemId(jItem);

            parentItemId = OrderItemUtil.getOrderParentItemId(jItem);
            // A blank or "0" parent id means the item has no parent. Any other value must match an
            // item in this same order, or the whole reload fails.
            if (StringUtils.isNotBlank(parentItemId) && !parentItemId.equals("0")) {
                newParentItemId = old2newItemIds.get(parentItemId);

                if (StringUtils.isBlank(newParentItemId)) {
                    throw new Exception("赠品找不到父商品ID。");
                }

                OrderItemUtil.setOrderParentItemId(jItem, newParentItemId);
            }

            jItems.put(itemId, jItem);
        }

        OrderUtil.setOrderItems(jOrder, jItems);
    }

    @Override
    public String addOrder(JSONObject jOrder, OrderType orderType, String userId) throws Exception {
        String id = null;
        long lCurrentTime = System.currentTimeMillis();
        // A positive create time already in the order is kept, and otherwise the current time is
        // used; lastModifyTime is always the current time.
        long lCreateTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
        if (lCreateTime <= 0) {
            lCreateTime = lCurrentTime;
        }

        String createTime = String.valueOf(lCreateTime);
        String lastModifyTime = String.valueOf(lCurrentTime);
        String createUserName = OrderUtil.getCreatorName(jOrder);
        // The creator IP is read from the flex object factory under the
        // WebCacheGlobal.httpRequest_ip name.
        String createIP = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(WebCacheGlobal.httpRequest_ip.name());

        Map orderEventMaps = null;
        int addOkFlag = 0;
        try {
            // A caller-supplied id is kept; a new one is generated only when the id is blank.
            id = jOrder.optString("id");

            if (StringUtils.isBlank(id)) {
                id = getNewId(orderType);
            }

            // The result is reassigned because filterOrder returns the object that is used from
            // here on.
            jOrder = NormalOrderContentGuard.filterOrder(jOrder);
            String aliasCode = jOrder.optString("aliasCode");

            // The alias generator is called only when the order has no alias, and it sees the
            // filtered order.
            if (StringUtils.isBlank(aliasCode)) {
                aliasCode = aliasCodeGenerator.getAliasCode(jOrder);
            }

            // normalize lowerLimit and expenseRation of the pay records
            filterPayRecs(jOrder);

            jOrder.put("id", id);
            jOrder.put("aliasCode", aliasCode);
            jOrder.put("createUserId", userId);

            // These bookkeeping fields always overwrite any values sent in with the order.
            jOrder.put("dealStep", "0");
            jOrder.put("createTime", createTime);
            jOrder.put("createIP", createIP);
            jOrder.put("lastModifyUserId", userId);
            jOrder.put("lastModifyTime", lastModifyTime);

            // Defaults are applied only when the order carries no states at all.
            JSONObject jStates = OrderUtil.getStates(jOrder);
            if (jStates == null || jStates.length() == 0) {
                setOrderDefaultStateValue(jOrder);
            }

            // The alias lookup record is saved before the order itself, so it exists even when a
            // later step fails.
            addOrderAliasCode2OrderId(aliasCode, id);

            if (resetUnitPrice != null) {
                resetUnitPrice.resetUnitPrice(jOrder);
            }
            // Items are split and combined after prices are reset, so the policies see the reset
            // unit prices.
            doSplitCombineItems(jOrder, orderType);

            OrderPayRecHelper.resetOrderPayRecIdForAddOrder(jOrder, id, aliasCode);

            addOkFlag = 1;

            // The same map is passed to the before-add, after-add and failure events, and a
            // listener may replace order_object in it.
            orderEventMaps = new ConcurrentHashMapExt<>();
            orderEventMaps.put("order_id", id);
            orderEventMaps.put("order_object", jOrder);
            orderEventMaps.put("order_update_userId", userId);
            orderEventMaps.put("order_update_userName", createUserName);
            orderEventMaps.put("order_update_time", lastModifyTime);
            orderEventMaps.put("order_update_ip", createIP);
            orderType.doAddOrderEvent("orderAddBefore", orderEventMaps);
            try {
                // Takes whatever order object the before-add listeners left in the map; a failed
                // cast is ignored and the previous object is kept.
                jOrder = (JSONObject) orderEventMaps.get("order_object");
            } catch (Exception ex) {
            }

            addOkFlag = 2;

            // First save of the full order content under its id.
            pigeon.getFlexObjectFactory().saveContent(id, jOrder.toString());

            orderType.doAddOrderAfterEvent("orderAddAfter", orderEventMaps);

            addOkFlag = 3;

            addOkFlag = 4;

            // Adds the saved order to its lists, then queues it for indexing.
            OrderListDispatchUtils.addOrderToList(jOrder, userId);

            addIndexingQue(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            orderErrorLog.fatal(id + "下单失败。" + ex.getMessage(), ex.getCause());
            throw ex;
        } finally {
            // The reached flag is stored in the order itself. Below 4, the id goes into the
            // head_merchant "c_o_1000" error list and, when a seller merId exists, into that
            // seller's "c_o_m_1000" error list, and then the failure event fires.
            try {
                jOrder.put("addOrderDealFlag", addOkFlag);
                if (addOkFlag < 4) {
                    add2List(id, lCreateTime, "head_merchant", "c_o_1000", "error");
                    String sellerMerId = this.getSellerId(jOrder);
                    if (StringUtils.isNotBlank(sellerMerId)) {
                        add2List(id, lCreateTime, sellerMerId, "c_o_m_1000", "error");
                    }

                    // If the failure came before the event map was built, an equivalent map is
                    // built here so the failure event gets the same keys.
                    if (orderEventMaps == null) {
                        orderEventMaps = new ConcurrentHashMapExt<>();
                        orderEventMaps.put("order_id", id);
                        orderEventMaps.put("order_object", jOrder);
                        orderEventMaps.put("order_update_userId", userId);
                        orderEventMaps.put("order_update_userName", createUserName);
                        orderEventMaps.put("order_update_time", lastModifyTime);
                        orderEventMaps.put("order_update_ip", createIP);
                    }

                    orderType.doAddOrderFailureEvent("orderAddFailureAfter", orderEventMaps);
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
                orderErrorLog.fatal(id + "下单失败回退信息失败。", ex2.getCause());
            } finally {
                // Runs after the failure handling so the stored order always carries its final
                // flag. List dispatch under user "u_0" happens only when the flag reached 4.
                try {
                    pigeon.getFlexObjectFactory().saveContent(id, jOrder.toString());
                    if (addOkFlag == 4) {
                        OrderListDispatchUtils.orderListDispatchForAddOrder(jOrder, "u_0");
                    }
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }
        }

        return id;
    }

    @Override
    @Deprecated
    public void doAddOrderAfterEvent(JSONObject jOrder, String eventName, Map params) throws Exception {
        if (null == jOrder || StringUtils.isBlank(eventName)) {
            return;
        }

        int addOkFlag = 3;

        try {
            // A missing flag reads as 0, which replaces the initial 3, so an order without the
            // flag runs no step.
            addOkFlag = jOrder.optInt("addOrderDealFlag");
            // A flag of 7 becomes 8 and returns; since the finally block saves only values up to
            // 7, the 8 is never stored.
            if (addOkFlag == 7) {
                addOkFlag = 8;
                return;
            }

            if (addOkFlag == 4) {
                OrderType orderType = OrderUtil.getOrderType(jOrder);
                orderType.doAddOrderAfterEvent(eventName, params);
                addOkFlag = 5;
            }

            if (addOkFlag == 5) {
                try {
                    // Uses the order object left in params by the listeners; a null params or a
                    // bad cast is ignored and the current order is kept.
                    jOrder = (JSONObject) params.get("order_object");
                } catch (Exception ex) {
                }
                OrderListDispatchUtils.orderListDispatchForAddOrder(jOrder, "u_0");
                addOkFlag = 6;
            }

            if (addOkFlag == 6) {
                IsoneOrderEngine.orderService.addIndexingQue(OrderUtil.getOrderId(jOrder));
                addOkFlag = 7;
            }
        } finally {
            if (addOkFlag <= 7) {
                try {
                    jOrder.put("addOrderDealFlag", addOkFlag);
                    IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().saveContent(OrderUtil.getOrderId(jOrder), jOrder.toString());
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the seller's merId, which is empty when the key is missing, or null when the order
     * has no seller info or it is empty.
     */
    private String getSellerId(JSONObject jOrder) throws Exception {
        JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
        if (jSellerInfo != null && jSellerInfo.length() > 0) {
            return jSellerInfo.optString("merId");
        }

        return null;
    }

    /**
     * Runs the combine/split policy first and the free-group split policy second on the same order
     * object.
     */
    private void doSplitCombineItems(JSONObject jOrder, OrderType orderType) throws Exception {
        combineSplitPolicy.doSplitCombineItems(jOrder);
        freeGroupSplitPolicy.doSplitCombineItems(jOrder);
    }

    @Override
    public JSONObject getOrder(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        String s = pigeon.getFlexObjectFactory().getContent(id);
        JSONObject jOrder = null;
        if (StringUtils.isNotBlank(s)) {
            jOrder = new JSONObject(s);
        }
        return jOrder;
    }

    @Override
    public List<JSONObject> getOrders(List<String> ids) throws Exception {
        List<JSONObject> orderObjList = new Vector<JSONObject>();

        if (ids == null || ids.size() == 0) {
            return orderObjList;
        }

        List<String> orderStrList = pigeon.getFlexObjectFactory().getContents(ids);

        if (orderStrList == null) {
            return orderObjList;
        }

        for (String orderStrTemp : orderStrList) {
            if (StringUtils.isBlank(orderStrTemp)) {
                continue;
            }

            orderObjList.add(new JSONObject(orderStrTemp));
        }

        return orderObjList;
    }

    /**
     * For example, alias "A1" gives the key "A1_2OrderAliasCode".
     */
    private String buildOrderAliasCode2OrderIdKey(String orderAliasCode) {
        return orderAliasCode + "_2OrderAliasCode";
    }

    /**
     * Stores {"orderId": orderId} under the alias key; reusing an alias overwrites its earlier
     * mapping.
     */
    private void addOrderAliasCode2OrderId(String orderAliasCode, String orderId) throws Exception {
        JSONObject aliasMap = new JSONObject();
        aliasMap.put("orderId", orderId);
        pigeon.getFlexObjectFactory().saveContent(buildOrderAliasCode2OrderIdKey(orderAliasCode), aliasMap.toString());
    }

    @Override
    public JSONObject getOrderByAliasCode(String orderAliasCode) throws Exception {
        if (StringUtils.isBlank(orderAliasCode)) {
            return null;
        }

        String sAliasCode2IdObj = pigeon.getFlexObjectFactory().getContent(buildOrderAliasCode2OrderIdKey(orderAliasCode));

        if (StringUtils.isBlank(sAliasCode2IdObj)) {
            return null;
        }

        JSONObject jOrderIdObj = new JSONObject(sAliasCode2IdObj);
        String orderId = jOrderIdObj.optString("orderId");

        if (StringUtils.isBlank(orderId)) {
            return null;
        }

        return getOrder(orderId);
    }

    @Override
    public String getOrderIdByAliasCode(String orderAliasCode) throws Exception {
        String sAliasCode2IdObj = pigeon.getFlexObjectFactory().getContent(buildOrderAliasCode2OrderIdKey(orderAliasCode));

        if (StringUtils.isBlank(sAliasCode2IdObj)) {
            return null;
        }

        JSONObject jOrderIdObj = new JSONObject(sAliasCode2IdObj);
        return jOrderIdObj.optString("orderId");
    }

    @Override
    public boolean updateOrder(String id, JSONObject jOrder, String userId) throws Exception {
        boolean update = Boolean.FALSE;
        getLocker().Lock(id);
        try {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().setTlsMode(Boolean.FALSE);
            JSONObject jLatestOrder = getOrder(id);
            long v1 = jLatestOrder.optLong("v");
            long v2 = jOrder.optLong("v");
            if (v1 != v2) {
                JSONObject jErrorLog = new JSONObject();
                jErrorLog.put("merchantId", OrderUtil.getSellerId(jOrder));
                jErrorLog.put("orderId", OrderUtil.getOrderAliasCode(jOrder));
                jErrorLog.put("userId", userId);
                jErrorLog.put("description", "订单修改失败，原因是版本不一致，存在旧数据覆盖新数据的问题，请修复处理");
                IsoneOrderEngine.orderLogService.saveErrorLog(jErrorLog);
                throw new Exception("id为【" + id + "】的订单修改失败，原因是版本不一致，存在旧数据覆盖新数据的问题，请修复处理");
            }

            long v = v1 + 1;
            Map ctx = new HashMap<String, Object>();
            ctx.put("id", id);
            ctx.put("order", jOrder);
            // Before-update listeners receive the incoming order and run before the lastModify
            // fields and the new version are stamped.
            AdvancedEventBus.fire("orderBeforeUpdate", ctx);
            // 设置lastModify*字段
            jOrder.put("lastModifyUserId", userId);
            jOrder.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
            jOrder.put("v", v);
            // The string saved comes from filterOrder's result, while the orderUpdated event below
            // is given jOrder.
            String sOrder = NormalOrderContentGuard.filterOrder(jOrder).toString();
            pigeon.getFlexObjectFactory().saveContent(id, sOrder);

            ctx.put("id", id);
            ctx.put("order", jOrder);
            AdvancedEventBus.fire("orderUpdated", ctx);

            // 保存到Index
            addIndexingQue(id);
            update = Boolean.TRUE;
        } catch (Exception ex) {
            ex.printStackTrace();
            orderErrorLog.fatal(id + "修改失败。", ex.getCause());
            throw ex;
        } finally {
            try {
                // The lock is released whether the update succeeds or throws; unlock failures are
                // only printed.
                getLocker().Unlock(id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return update;
    }

    /**
     * Returns null if any part is blank; for example "m1", "c_o_1000" and "error" give
     * "m1_c_o_1000_error_Orders".
     */
    public String getListName(String objId, String columnId, String listType) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(columnId) || StringUtils.isBlank(listType)) {
            return null;
        }

        String listName = objId + "_" + columnId + "_" + listType + "_Orders";

        return listName;
    }

    /**
     * For example "m1" and "sub" give "m1_sub_Orders"; null if either part is blank.
     */
    public String getListName(String objId, String subColumnId) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(subColumnId)) {
            return null;
        }

        String listName = objId + "_" + subColumnId + "_Orders";

        return listName;
    }

    @Override
    public ISortList getList(String merchantId, String subColumnId) throws Exception {
        String listName = this.getListName(merchantId, subColumnId);
        if (listName == null) {
            return null;
        }

        ISortList sortList = pigeon.getListFactory().getList(listName, true);

        return sortList;
    }

    @Override
    public ISortList getList(String merchantId, String columnId, String listType) throws Exception {
        String listName = this.getListName(merchantId, columnId, listType);
        if (listName == null) {
            return null;
        }

        ISortList sortList = pigeon.getListFactory().getList(listName, true);

        return sortList;
    }

    @Override
    public void add2List(String objId, long createTime, String merchantId, String columnId, String listType) {
        try {
            String key = this.getKey(createTime);
            ISortList isList = this.getList(merchantId, columnId, listType);
            if (isList.isExists(key, objId) == true) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);
            isList.add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Milliseconds become whole seconds before encoding with width 11, for example 1500 ms gives
     * 1. deleteFromList must get the same createTime to find the entry that add2List made.
     */
    private String getKey(long useDateTime) {
        long time = useDateTime / 1000;
        return CommonTools.getRevertComparableString(time, 11);
    }

    @Override
    public void deleteFromList(String objId, long createTime, String merchantId, String columnId, String listType) {
        try {
            String key = getKey(createTime);
            ISortList isList = this.getList(merchantId, columnId, listType);
            if (isList.isExists(key, objId) == false) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);
            isList.delete(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList == null || sortList.size() == 0) {
            return new Vector<JSONObject>();
        }

        List<String> objIds = new Vector<String>();

        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }

        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        JSONObject jOrder = null;

        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }

            try {
                jOrder = new JSONObject(s);
                result.add(jOrder);
            } catch (Exception e) {
                System.out.println("error Order =========" + s);
                if (keepNull) {
                    result.add(null);
                }
            }
        }

        return result;
    }

    @Override
    public void updateOrderState(JSONObject jOrder, OrderStateType toStateType, OrderState toState, String userId, MerchantType merchantType, HttpServletRequest request) throws Exception {
        if (jOrder == null) {
            return;
        }

        if (orderStateUpdate == null) {
            return;
        }

        String orderId = OrderUtil.getOrderId(jOrder);

        filterPayRecs(jOrder);

        try {
            getLocker().Lock(orderId);

            ConcurrentHashMapExt cxt = new ConcurrentHashMapExt<String,Object>();
            cxt.put("orderId",orderId);
            cxt.put("order",jOrder);
            cxt.put("toStateType",toStateType);
            cxt.put("toState",toState);
            cxt.put("userId",userId);
            cxt.put("merTypeId",merchantType.name());
            cxt.put("request",request);
            cxt.put("reason",jOrder.optString("reason"));

            orderStateUpdate.updateOrderState(cxt);

            // 保存到Index
            addIndexingQue(orderId);
        } finally {
            try {
                getLocker().Unlock(orderId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setOrderDefaultStateValue(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return;
        }

        jOrder.put(orderDefaultStateValue.getStateKey(),
                orderDefaultStateValue.getDefaultOrderStateValue(jOrder));
    }

    /**
     * When str is non-empty, the whole orderLogList is scanned and nothing is added if objId is
     * already present. Otherwise an entry keyed by the current millisecond goes into both
     * orderLogList and orderLogList_readOnly. The text of str itself is never stored.
     */
    public void recordOrderOperator(String objId, String str)
            throws Exception {

        ISortList list = pigeon.getListFactory()
                .getList("orderLogList", true);
        ISortList list_readOnly = pigeon.getListFactory().getList("orderLogList_readOnly", true);

        if (StringUtils.isNotEmpty(str)) {
            List<SortListObject> sorts = list.getRange(1, -1);
            for (SortListObject sort : sorts) {
                if (StringUtils.equals(sort.getObjid(), objId)) {
                    return;
                }
            }
        }
        SortListObject sortLO = new SortListObject();
        sortLO.setKey(String.valueOf(System.currentTimeMillis()));
        sortLO.setObjid(objId);
        list.add(sortLO);
        list_readOnly.add(sortLO);
    }


    @Override
    public String getOrderIdByOrderPayRecId(String payRecId) throws Exception {
        return OrderPayRecUtil.getOrderIdByOrderPayRecId(payRecId);
    }

    @Override
    public JSONObject getOrderSourceConfig() {
        try {
            return CommonTools.getObject("OrderSource", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void updateOrderSourceConfig(JSONObject jOrderSourceConfig) throws Exception {

        if (jOrderSourceConfig == null) {
            return;
        }

        pigeon.getFlexObjectFactory().saveContent("OrderSource", jOrderSourceConfig.toString());
    }


    public IAliasCodeGenerator getAliasCodeGenerator() {
        return aliasCodeGenerator;
    }

    public void setAliasCodeGenerator(IAliasCodeGenerator aliasCodeGenerator) {
        this.aliasCodeGenerator = aliasCodeGenerator;
    }

    public IOrderDefaultStateValue getOrderDefaultStateValue() {
        return orderDefaultStateValue;
    }

    public void setOrderDefaultStateValue(IOrderDefaultStateValue orderDefaultStateValue) {
        this.orderDefaultStateValue = orderDefaultStateValue;
    }

    public IOrderStateUpdate getOrderStateUpdate() {
        return orderStateUpdate;
    }

    public void setOrderStateUpdate(IOrderStateUpdate orderStateUpdate) {
        this.orderStateUpdate = orderStateUpdate;
    }

    @Override
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    @Override
    public IQueueService getQueueDssService() {
        return null;
    }

    public ICombineSplitPolicy getCombineSplitPolicy() {
        return combineSplitPolicy;
    }

    public void setCombineSplitPolicy(ICombineSplitPolicy combineSplitPolicy) {
        this.combineSplitPolicy = combineSplitPolicy;
    }

    public ICombineSplitPolicy getFreeGroupSplitPolicy() {
        return freeGroupSplitPolicy;
    }

    public void setFreeGroupSplitPolicy(ICombineSplitPolicy freeGroupSplitPolicy) {
        this.freeGroupSplitPolicy = freeGroupSplitPolicy;
    }

    public IResetUnitPrice getResetUnitPrice() {
        return resetUnitPrice;
    }

    public void setResetUnitPrice(IResetUnitPrice resetUnitPrice) {
        this.resetUnitPrice = resetUnitPrice;
    }

    /**
     * For each pay record in the payRecs object, and each entry of its payDetails array, reads
     * payInterfaceId, lowerLimit and expenseRation as strings ("" when missing) and passes them
     * with that object to OrderUtil.setVariable. An error in one detail entry is printed and the
     * next entry is processed. Any other error, such as an empty payRecs or a non-object record,
     * ends the loop and is printed, not thrown.
     */
    public void filterPayRecs(JSONObject jOrder) {
        try {
            // normalize payInterfaceId, lowerLimit and expenseRation of each pay record
            if (null == jOrder) {
                return;
            }
            JSONObject payRecs = jOrder.optJSONObject("payRecs");
            if (null == payRecs) {
                return;
            }
            JSONArray jsonArray = payRecs.names();
            for (int i = 0; i < jsonArray.length(); i++) {
                String keyStr = jsonArray.optString(i);
                JSONObject jPayRecs = payRecs.optJSONObject(keyStr);

                JSONArray payDetails = jPayRecs.optJSONArray("payDetails");
                if (null != payDetails) {
                    for (int m = 0; m < payDetails.length(); m++) {
                        try {
                            JSONObject jPay = payDetails.optJSONObject(m);
                            if (null != jPay) {
                                String payInterfaceIdDetail = jPay.optString("payInterfaceId");
                                String lowerLimitDetailStr = jPay.optString("lowerLimit");
                                String expenseRationDetailStr = jPay.optString("expenseRation");
                                OrderUtil.setVariable(jPay, payInterfaceIdDetail, lowerLimitDetailStr, expenseRationDetailStr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                String payInterfaceId = jPayRecs.optString("payInterfaceId");
                String lowerLimitStr = jPayRecs.optString("lowerLimit");
                String expenseRationStr = jPayRecs.optString("expenseRation");
                OrderUtil.setVariable(jPayRecs, payInterfaceId, lowerLimitStr, expenseRationStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
