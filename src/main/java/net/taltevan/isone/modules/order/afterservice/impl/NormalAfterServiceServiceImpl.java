/*
 * Stores after-sale (return or barter) orders as JSON content in the pigeon flex object store,
 * under ids built from the original order id, and files each one in three sorted lists per order
 * type: one global, one per merchant and one per buyer. addOrder writes the order and an
 * alias-code mapping record, queues the id for search indexing, fires an added event and records
 * an order reference. Changes go through updateOrder, which fires before and after events around
 * the save, while lookups read content back by id or through the alias mapping record. Other
 * methods decide from an order's JSON whether a refund or after-sale applies, or generate ids,
 * refund numbers and alias codes. The injected pigeon engine is the shared state, and every
 * storage, list and id call dereferences it, so setPigeon must run first.
 */
package net.taltevan.isone.modules.order.afterservice.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.AfterServiceIndexingTask;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderRefInfoHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.AfterOrderEventName;
import net.taltevan.isone.modules.order.afterservice.AfterSaleEventBusUtils;
import net.taltevan.isone.modules.order.afterservice.IAfterService;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalAfterServiceServiceImpl implements IAfterService {

    IPigeonEngine pigeon;
    IQueueService queueService;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    //对于中间字段项加入队列信息
    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Called after every save in this class, so the search index is refreshed from the newly
        // written content.
        AfterServiceIndexingTask.addTaskQueue(objId);
    }


    /**
     * @param jAfterOrder
     * @param orderId     原始订单id
     * @param orderType   后台订单中类心
     * @param merchantId
     * @param buyerUserId
     * @return
     * @throws Exception
     */
    @Override
    public String addOrder(JSONObject jAfterOrder, String orderId, String orderType, String merchantId, String buyerUserId) throws Exception {

        // The id is the original order id, then "_refund_", then the next "refund" sequence value,
        // e.g. "O1_refund_42" when the generator returns 42.
        String id = getId(orderId);
        String aliasCode = jAfterOrder.optString("aliasCode");
        // A blank alias code is replaced by getAliasCode, which redraws until no mapping record
        // exists for it.
        if (StringUtils.isBlank(aliasCode)) {
            //增加商户自编码功能
            aliasCode = getAliasCode();
        }
        jAfterOrder.put("id", id);
        jAfterOrder.put("aliasCode", aliasCode);
        // A missing createTime reads as 0 and becomes the current time; it is written back so the
        // stored order and the list sort key use the same value.
        long createTime = jAfterOrder.optLong("createTime");
        if (createTime == 0) {
            createTime = System.currentTimeMillis();
        }
        jAfterOrder.put("createTime", createTime);

        JSONObject jAliasCodeMap = new JSONObject();
        jAliasCodeMap.put("orderId", id);
        jAliasCodeMap.put("aliasCode", aliasCode);
        // The mapping record under "ReturnOrBarter_" plus the alias code holds {orderId,
        // aliasCode}; getOrderByAliasCode and getAliasCode both read it back through getOrder.
        String aliasCodeId = getAliasCodeId(aliasCode);
        pigeon.getFlexObjectFactory().saveContent(aliasCodeId, jAliasCodeMap.toString());

        pigeon.getFlexObjectFactory().saveContent(id, jAfterOrder.toString());
        // The key joins position 100, padded to 5, with createTime in seconds (1700000000123 ms
        // gives 1700000000) passed to getRevertComparableString with width 11.
        String key = getPosKeyRevertCreateTime(createTime, 100);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);
        // The same SortListObject goes into three lists; a null merchantId or buyerUserId still
        // yields a list, named "null_B2C_" plus the type, through string concatenation.
        getListAll(orderType).add(sobj);
        getList(merchantId, orderType).add(sobj);
        getList(buyerUserId, orderType).add(sobj);
        addIndexingQue(id);

        //触发售后生成
        Map afterOrderEventMaps = new ConcurrentHashMapExt();
        // The id is read back from jAfterOrder, which now holds the generated id put above.
        afterOrderEventMaps.put("order_id", jAfterOrder.optString("id"));
        afterOrderEventMaps.put("order_object", jAfterOrder);
        AfterSaleEventBusUtils.doAfterUpdateAfterOrderEvents(AfterOrderEventName.afterOrderAddedEvent.name(), afterOrderEventMaps);

        //记录订单映射关系 begin
        try {
            // This uses the original order id stored in the JSON, not the orderId parameter; a
            // failure here is only printed, so the order stays saved and its id is still returned.
            OrderRefInfoUtils.appendOrderRefInfoByOrderId(jAfterOrder.optString("orderId"), id, aliasCode, OrderRefInfoHelper.changeAfterServiceType2refOrderType(orderType));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //记录订单映射关系 end
        return id;
    }


    @Override
    public void updateOrder(String orderId, JSONObject jOrder) throws Exception {

        // One map serves both events; the before event fires ahead of the save, and the JSON is
        // saved as it stands after its listeners return.
        Map afterOrderEventMaps = new ConcurrentHashMapExt();
        afterOrderEventMaps.put("order_id", jOrder.optString("id"));
        afterOrderEventMaps.put("order_object", jOrder);
        AfterSaleEventBusUtils.doAfterUpdateAfterOrderEvents(AfterOrderEventName.beforeUpdateAfterOrderEvent.name(), afterOrderEventMaps);


        // This overwrites the whole content under orderId; the sorted lists are not touched, so
        // the order keeps its creation-time position.
        pigeon.getFlexObjectFactory().saveContent(orderId, jOrder.toString());
        addIndexingQue(orderId);


        AfterSaleEventBusUtils.doAfterUpdateAfterOrderEvents(AfterOrderEventName.afterUpdateAfterOrderEvent.name(), afterOrderEventMaps);
    }


    @Override
    public void updateToInStorage(String orderId, JSONObject jOrder) throws Exception {
        // The plain update runs first with its own before and after events, then the in-storage
        // event follows, keyed by the orderId parameter rather than jOrder's id.
        updateOrder(orderId, jOrder);
        //增加入库检证相关事件
        Map afterOrderEventMaps = new ConcurrentHashMapExt();
        afterOrderEventMaps.put("order_id", orderId);
        afterOrderEventMaps.put("order_object", jOrder);
        AfterSaleEventBusUtils.doAfterUpdateAfterOrderEvents(AfterOrderEventName.afterOrderInStorageEvent.name(), afterOrderEventMaps);
        //入库检证相关事件
    }


    @Override
    public void updateToCancel(String orderId, JSONObject jOrder) throws Exception {
        //订单取消
        Map afterOrderEventMaps = new ConcurrentHashMapExt();
        afterOrderEventMaps.put("order_id", orderId);
        afterOrderEventMaps.put("order_object", jOrder);
        // Cancel events go through doUpdateAfterOrderCertifyStateEvents; they wrap updateOrder, so
        // the order is before-cancel, before-update, save, after-update, after-cancel.
        AfterSaleEventBusUtils.doUpdateAfterOrderCertifyStateEvents(AfterOrderEventName.beforeOrderCanceledEvent.name(), afterOrderEventMaps);
        //订单取消

        updateOrder(orderId, jOrder);

        //订单取消
        AfterSaleEventBusUtils.doUpdateAfterOrderCertifyStateEvents(AfterOrderEventName.afterOrderCanceledEvent.name(), afterOrderEventMaps);
        //订单取消

    }

    @Override
    public JSONObject getOrder(String orderId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(orderId);
        // Missing or blank content gives null instead of a JSON parse error.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public JSONObject getOrderByAliasCode(String aliasCode) throws Exception {
        return getOrderByAliasCode(aliasCode, false);
    }

    //获取订单
    @Override
    public JSONObject getOrderByAliasCode(String aliasCode, boolean isRelationOrder) throws Exception {
        // With isRelationOrder true the mapping record itself is returned; otherwise its orderId
        // is followed to the after-sale order, and a missing record or blank orderId gives null.
        String id = getAliasCodeId(aliasCode);
        if (isRelationOrder) {
            return getOrder(id);
        }else{
            JSONObject relationOrder = getOrder(id);
            if (relationOrder == null) {
                return null;
            }
            String orderId = relationOrder.optString("orderId");
            if (StringUtils.isBlank(orderId)) {
                return null;
            }
            return getOrder(orderId);
        }
    }

    @Override
    public ISortList getList(String merchantId, String orderType) throws Exception {
        // List names are the owner id, "_B2C_" and the order type, e.g. "m1_B2C_T" for merchant m1
        // and type T.
        return pigeon.getListFactory().getList(merchantId + "_B2C_" + orderType, true);
    }

    @Override
    public ISortList getListAll(String orderType) throws Exception {
        return pigeon.getListFactory().getList("all_B2C_" + orderType, true);
    }

    @Override
    //判断是否退款
    public boolean execRefund(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return false;
        }
        // Only barterProduct orders in sales status "4" qualify; a missing status object leaves ""
        // and so false.
        JSONObject jSalesOrderStatus = jOrder.optJSONObject("salesOrderStatus");
        String strOrderStatus = "";
        if (jSalesOrderStatus != null) {
            strOrderStatus = jSalesOrderStatus.optString("salesOrderStatus");
        }
        if (jOrder.optString("orderType").equals("barterProduct")) {
            if (strOrderStatus.equals("4")) {
                JSONArray jItems = jOrder.optJSONArray("newItems");
                if (jItems != null) {
                    // True on the first new item whose amount exceeds chooseAmount, e.g. amount 3
                    // with chooseAmount 1.
                    for (int i = 0; i < jItems.length(); i++) {
                        JSONObject jItem = jItems.optJSONObject(i);
                        int amount = jItem.optInt("amount");
                        int chooseAmount = jItem.optInt("chooseAmount");
                        if (amount - chooseAmount > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    //判断是否售后
    public boolean execAfterSales(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return false;
        }
        // True as soon as any item other than a virtual combine item is chosen; empty items, or
        // all items at chooseAmount 0, give false.
        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        Iterator it = jItems.keys();
        while (it.hasNext()) {

            String itemId = (String) it.next();
            JSONObject jItem = jItems.optJSONObject(itemId);

            //虚拟组合商品不参与售后判断
            if (OrderItemUtil.checkItemIsVirtual(jItem) && OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine) {
                continue;
            }

            int chooseAmount = jItem.optInt("chooseAmount");
            // A missing or blank chooseAmount counts as chosen, so items without the field always
            // trigger after-sales.
            if (chooseAmount > 0 || StringUtils.isBlank(jItem.optString("chooseAmount"))) {
                return true;
            }
        }
        return false;
    }


    @Override
    //判断是否某件商品售后
    public boolean execAfterSales4Item(JSONObject jItem) throws Exception {
        if (jItem == null) {
            return false;
        }
        // Same rule as execAfterSales applied to one item: positive or blank chooseAmount means
        // true, and null means false.
        int chooseAmount = jItem.optInt("chooseAmount");
        if (chooseAmount > 0 || StringUtils.isBlank(jItem.optString("chooseAmount"))) {
            return true;
        }
        return false;
    }

    /**
     * @param jRefund
     * @param refundId
     * @throws Exception
     */
    @Override
    public void updateRefundOrder(JSONObject jRefund, String refundId) throws Exception {

        // Overwrites the content and requeues indexing, but fires no events, unlike updateOrder.
        pigeon.getFlexObjectFactory().saveContent(refundId, jRefund.toString());
        addIndexingQue(refundId);


    }


    @Override
    //判断换货的新订单未拆单前积分是否赠送
    public boolean checkBarter2NewOrderNotGiveIntegral(JSONObject jOrder) throws Exception {
        long sumIntegral = 0l;
        String sBarterOrderId = jOrder.optString("barterOrderId");
        if (StringUtils.isNotBlank(sBarterOrderId)) {

            // The linked barter order is read through IsoneOrderEngine.afterService, not this
            // instance.
            JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(sBarterOrderId);

            JSONObject jItems = jBarterOrder.optJSONObject("items");
            Iterator it = jItems.keys();
            while (it.hasNext()) {
                String itemId = it.next().toString();
                JSONObject jItem = jItems.optJSONObject(itemId);

                // Each item's amount is looked up by item id and the barter order's original
                // orderId.
                long integral = RefundHelper.getItemAccount(itemId, jBarterOrder.optString("orderId"));


                sumIntegral += integral;
            }

            // True when the summed amounts are zero or less; with no barterOrderId the answer is
            // false.
            if (sumIntegral <= 0)
                return true;
            else return false;
        } else return false;
    }

    /**
     * 换货后生成新订单时，商品明细对象重新生成id
     *
     * @param orderType
     * @return
     * @throws Exception
     */
    @Override
    public String setNewItemId(String orderType) throws Exception {
        // orderType is ignored; every call takes the key from getCartItemKey with three empty
        // strings.
        return ShoppingCartUtil.getCartItemKey("", "", "");
    }


    /**
     * 获取时间的排序id
     *
     * @param createTime
     * @param pos
     * @return
     * @throws Exception
     */
    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        // Milliseconds become whole seconds, so orders created within the same second share a time
        // part.
        long time = createTime / 1000L;
        String key = (CommonTools.getComparableString(pos, 5)) + "_" + (CommonTools.getRevertComparableString(time, 11));
        return key;
    }


    /**
     * 获取订单id
     *
     * @param orderId
     * @return
     * @throws Exception
     */
    public String getId(String orderId) throws Exception {
        return orderId + "_refund_" + pigeon.getIdGenerator().getId("refund");
    }

    /**
     * aliasCode 关联 orderId 存储的key
     *
     * @param aliasCode
     * @return
     * @throws Exception
     */
    public String getAliasCodeId(String aliasCode) throws Exception {
        return "ReturnOrBarter_" + aliasCode;
    }


    @Override
    public String getDeductionId(String orderType) throws Exception {
        return "deduction_" + orderType + "_" + pigeon.getIdGenerator().getId("deductionId");
    }

    @Override
    public String getRefundNumber() throws Exception {
        // The number is a four-digit random value followed by the first eight characters,
        // yyyyMMdd, of the current time, e.g. 4821 then the eight date digits.
        long nowTime = DateUtil.getNowTime();
        String currTime = DateUtil.getStringDate(new Timestamp(nowTime), "yyyyMMddHHmmss");
        String strDate = currTime.substring(0, 8);
        String strRandom = buildRandom(4) + "";
        return strRandom + strDate;
    }


    /**
     * num is 10 to the power length; random values below 0.1 are raised by 0.1, so length 4 gives
     * 1000 to 9999 (0.05 becomes 0.15, giving 1500), with 1000 to 1999 twice as likely.
     */
    public static int buildRandom(int length) {
        int num = 1;
        double random = Math.random();
        if (random < 0.1) {
            random = random + 0.1;
        }
        for (int i = 0; i < length; i++) {
            num = num * 10;
        }
        return (int) (random * num);
    }

    //换货后 第一次同意后更新items信息
    @Override
    public boolean updateAfterSalesItems(String id, JSONObject items) throws Exception {
        // A blank id, null items or a missing order gives false; otherwise the whole items object
        // is replaced and saved without events.
        if (StringUtils.isBlank(id) || null == items)
            return false;

        JSONObject j = getOrder(id);
        if (null == j) {
            return false;
        }

        j.put("items", items);
        updateRefundOrder(j, id);
        return true;
    }


    @Override
    public boolean updateBarterOrderNewItems(String id, JSONArray newItems)
            throws Exception {


        // Same checks and save path as updateAfterSalesItems, replacing newItems instead.
        if (StringUtils.isBlank(id) || null == newItems)
            return false;

        JSONObject j = getOrder(id);
        if (null == j) {
            return false;
        }

        j.put("newItems", newItems);
        updateRefundOrder(j, id);
        return true;


    }


    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // An empty list returns a new empty list before any id extraction or store call.
        if (sortList.size() == 0) {
            return new ArrayList<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }


    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // A blank entry adds null only when keepNull is set, so callers that need one result per
        // id pass true; otherwise blanks are dropped.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    @Override
    public String getAliasCode() throws Exception {
        // Draws again, at most as many times as a day has codes (9000), until it draws a code whose
        // ReturnOrBarter_ mapping record is absent or empty. The more codes a day has used, the
        // more retries this needs.
        String aliasCode = IsoneOrderEngine.afterService.getRefundNumber();
        JSONObject afterRelation = getOrder(getAliasCodeId(aliasCode));
        for (int i = 1; afterRelation != null && afterRelation.length() > 0; i++) {
            // i reaches 9000 after 8999 redraws, 9000 draws in all, and the exception then passes
            // up through addOrder.
            if (i >= 9000) {
                throw new Exception("No free alias code found");
            }
            aliasCode = IsoneOrderEngine.afterService.getRefundNumber();
            afterRelation = getOrder(getAliasCodeId(aliasCode));
        }
        return aliasCode;
    }
}
