/*
 * Implements the service-store contract on the pigeon engine. Store records are turned into JSON
 * and kept in its flex-object store under their id, while sorted lists named per merchant, per
 * store or per user hold ids for listing. Adding and deleting a store must see the same
 * createTime, because the list entry key is built from it. One JSON object under a fixed key maps
 * pickup codes to store ids, and every edit reads, changes and rewrites it whole. getUserCostPrice
 * pages through a buyer's order list and adds up real price and profit order by order, with
 * countTotalPriceAndProfitPrice working out each order.
 */
package net.taltevan.isone.modules.servicestore.service.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.servicestore.bean.ServiceStoreBean;
import net.taltevan.isone.modules.servicestore.service.IServiceStore;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalServiceStoreImpl implements IServiceStore {

    /**
     * Engine behind every record, list and mapping access. It stays null until setPigeon is
     * called.
     */
    IPigeonEngine pigeon;

    /**
     * Ids are the prefix svs_ followed by the next value of the engine's serviceStore_bd id
     * sequence.
     */
    public String getNewId() throws Exception {
        String id = "svs_" + pigeon.getIdGenerator().getId("serviceStore_bd");
        return id;
    }

    private void addToServiceStoreList(ServiceStoreBean serviceStoreBean , String merchantId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(serviceStoreBean.getId());
        // The key comes from createTime cut to whole seconds (1700000000123 ms gives 1700000000),
        // formatted by CommonTools to 10 characters. deleteFormServiceStoreList rebuilds the same
        // key to find the entry.
        sobj.setKey(CommonTools.getRevertComparableString(serviceStoreBean.getCreateTime() / 1000L, 10));
        getServiceStoreList(merchantId).add(sobj);
    }
    @Override
    public String addServiceStore(ServiceStoreBean serviceStoreBean , String merchantId) throws Exception {
        if (StringUtils.isBlank(serviceStoreBean.getId())) {
            serviceStoreBean.setId(getNewId());
        }
        // -1 marks an unset time. It must be filled in before addToServiceStoreList derives the
        // list key from it.
        if (serviceStoreBean.getCreateTime() == - 1L) {
            serviceStoreBean.setCreateTime(System.currentTimeMillis());
        }
        // The record is stored before its id goes into the merchant list, so if addContent throws,
        // no list entry is created.
        pigeon.getFlexObjectFactory().addContent(serviceStoreBean.getId(), Util.beanToJson(serviceStoreBean));
        addToServiceStoreList(serviceStoreBean , merchantId);
        return serviceStoreBean.getId();
    }
    @Override
    public void updateServiceStore(ServiceStoreBean serviceStoreBean) throws Exception {
        // A bean with a blank id is ignored without error. Otherwise saveBytes replaces the whole
        // stored record with the bean's JSON.
        if (StringUtils.isNotBlank(serviceStoreBean.getId())) {
            pigeon.getFlexObjectFactory().saveBytes(serviceStoreBean.getId(),
                                                    Util.beanToJson(serviceStoreBean));
        }
    }

    private void deleteFormServiceStoreList(ServiceStoreBean serviceStoreBean) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(serviceStoreBean.getId());
        sobj.setKey(CommonTools.getRevertComparableString(serviceStoreBean.getCreateTime() / 1000L, 10));
        // The merchant comes from the bean itself, so the entry is found only if it matches the
        // merchantId that was passed to addServiceStore.
        getServiceStoreList(serviceStoreBean.getMerchantId()).delete(sobj);
    }
    @Override
    public void deleteServiceStore(String id) throws Exception {
        // A blank or unknown id does nothing. Otherwise the record is kept, marked deleted and
        // saved, so getServiceStore still returns it; only its entry in the merchant list goes
        // away.
        ServiceStoreBean storeBean  =  getServiceStore(id);
        if (storeBean != null){
            storeBean.setDelete(true);
            updateServiceStore(storeBean);
            deleteFormServiceStoreList(storeBean);
        }
    }

    @Override
    public ServiceStoreBean getServiceStore(String id) throws Exception {
        if (StringUtils.isBlank(id)){
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        // Missing or empty content gives null instead of an exception.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return (ServiceStoreBean) Util.bytesToBean(bytes, ServiceStoreBean.class);
    }
    @Override
    public List<ServiceStoreBean> getServiceStoreByIds(List<String> ids) throws Exception {
        // Entries without content are skipped, so the result can be shorter than ids and its
        // positions need not match the input.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector<ServiceStoreBean> result = new Vector<ServiceStoreBean>();
        for (int i = 0; i < flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            if (!FlexObjectEntry.isEmpty(flexObject)) {
                ServiceStoreBean serviceStoreBean = (ServiceStoreBean) Util.bytesToBean(
                        flexObject.getBytes(), ServiceStoreBean.class);
                result.add(serviceStoreBean);
            }
        }
        return result;
    }

    @Override
    public ISortList getServiceStoreList(String merchantId) throws Exception {
        String listName = "serviceStoreList_" + merchantId;
        // There is one list per merchant, named serviceStoreList_ followed by the merchant id.
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getStoreLinkedPersonList(String storeId) throws Exception {
        String listName = "storeLinkedPersonList_" + storeId;
        return pigeon.getListFactory().getList(listName, true);
    }
    @Override
    public void addToStoreLinkedPersonList(String storeId, String userId, String pos) throws Exception{
        SortListObject sobj = new SortListObject();
        sobj.setObjid(userId);
        // pos is the sort key, so members are ordered by it and removal must give the same pos.
        sobj.setKey(pos);
        getStoreLinkedPersonList(storeId).add(sobj);
    }
    @Override
    public void removeFromStoreLinkedPersonList(String storeId, String userId, String pos) throws Exception{
        SortListObject sobj = new SortListObject();
        sobj.setObjid(userId);
        sobj.setKey(pos);
        getStoreLinkedPersonList(storeId).delete(sobj);
    }
    @Override
    public void addToRecommendPersonList(String recommendId, String friendId) throws Exception {
        // 可以推荐的玩伴列表
        SortListObject sobj = new SortListObject();
        sobj.setObjid(recommendId);
        // The user id is both object and key, so this single global list is ordered by user id.
        sobj.setKey(recommendId);
        getRecommendPersonList().add(sobj);

        // 增加推荐用户推荐玩伴记录
        sobj = new SortListObject();
        sobj.setObjid(friendId);
        sobj.setKey(friendId);
        // The friend goes into the recommender's own goodFriendList_ list, keyed by the friend id.
        getGoodFriendList(recommendId).add(sobj);
    }

    @Override
    public ISortList getRecommendPersonList() throws Exception {
        String listName = "allRecommendPersonList";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getGoodFriendList(String userId) throws Exception {
        String listName = "goodFriendList_" + userId;
        return pigeon.getListFactory().getList(listName, true);
    }
    /**
     * One fixed key holds the mapping for all merchants and stores.
     */
    private String getLinkedPointKey() {
        return "serviceStoreIdLinkedPoint_key";
    }
    @Override
    public JSONObject getLinkedPointObj() throws Exception {
        // When content is absent or blank, an empty object is returned, so callers never get null.
        String s = pigeon.getFlexObjectFactory().getContent(getLinkedPointKey());
        if (StringUtils.isBlank(s)) {
            return new JSONObject();
        }
        return new JSONObject(s);
    }

    @Override
    public void addToLinkedPointObj(String code, String objId) throws Exception {
        JSONObject jResult = getLinkedPointObj();
        // Both values are trimmed. Putting an existing code replaces its store, so a code maps to
        // one store at most.
        jResult.put(code.trim(), objId.trim());
        pigeon.getFlexObjectFactory().saveContent(getLinkedPointKey(), jResult.toString());
    }

    @Override
    public void removeFromLinkedPointObj(String code) throws Exception {
        JSONObject jResult = getLinkedPointObj();
        // The code is trimmed to match how it was stored. The object is saved again even if the
        // code was not present.
        jResult.remove(code.trim());
        pigeon.getFlexObjectFactory().saveContent(getLinkedPointKey(), jResult.toString());
    }

    @Override
    public List<JSONObject> getLinkedPointByObjId(String objId, String merchantId) throws Exception {
        JSONObject jResult = getLinkedPointObj();
        List<JSONObject> codes = new Vector<JSONObject>();
        // Walks a copy of the code-to-store map and keeps the codes whose store id equals objId.
        // Stale codes are removed from storage during the walk.
        Map resultMap = new HashMap(jResult.getObjectMap());
        Iterator it = resultMap.keySet().iterator();
        while (it.hasNext()) {
            String code = (String) it.next();
            String storeId = (String) resultMap.get(code);
            if (objId.equals(storeId)) {
                JSONObject jPoint = IsoneModulesEngine.deliveryPointService.getDeliveryPointByCode(merchantId , code);
                // A code with no delivery point for this merchant is dropped from the stored
                // mapping and left out of the result.
                if (jPoint == null){
                    removeFromLinkedPointObj(code);
                    continue;
                }
                // Only id, name, code and address are copied, and optString turns a missing field
                // into an empty string.
                JSONObject jTempPoint = new JSONObject();
                jTempPoint.put("id",jPoint.optString("id"));
                jTempPoint.put("name",jPoint.optString("name"));
                jTempPoint.put("code",jPoint.optString("code"));
                jTempPoint.put("address",jPoint.optString("address"));
                codes.add(jTempPoint);
            }
        }
        return codes;
    }

    @Override
    public void removeLinkedPointByObjId(String objId) throws Exception {
        JSONObject jResult = getLinkedPointObj();
        boolean flag = false;
        // Iterating a copy lets jResult.remove run inside the loop without disturbing the
        // iterator.
        Map resultMap = new HashMap(jResult.getObjectMap());
        Iterator it = resultMap.keySet().iterator();
        while (it.hasNext()) {
            String code = (String) it.next();
            String storeId = (String) resultMap.get(code);
            if (objId.equals(storeId)) {
                jResult.remove(code);
                flag = true;
            }
        }
        // Writes back only when at least one code matched, so an unknown objId causes no save.
        if (flag) {
            pigeon.getFlexObjectFactory().saveContent(getLinkedPointKey(), jResult.toString());
        }
    }
    @Override
    public JSONObject getUserCostPrice(String buyerId, long startTime, long endTime) throws Exception {
        // Fetches the buyer's order list from orderService using the two fixed selectors shown.
        ISortList iSortList = IsoneOrderEngine.orderService.getList(buyerId, "c_o_u_1000", "112");
        int size = (int) iSortList.getSize();
        int start = 0;
        int limit = 50;
        BigDecimal totalOrderRealPriceBig = new BigDecimal(0);
        BigDecimal totalProfitPriceBig = new BigDecimal(0);

        // Reads 50 entries per page and advances start by the number actually returned. An empty
        // page ends the loop early. With size 120, pages start at 0, 50 and 100.
        while (start < size) {
            List<SortListObject> lists = iSortList.getRange(start, limit);
            if (lists == null || lists.size() == 0) {
                break;
            }
            start += lists.size();
            List<JSONObject> result = IsoneOrderEngine.orderService.getListData(lists, false);
            for (JSONObject jOrder : result) {
                long createTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
                // -1 leaves that bound open, and both bounds are inclusive. With startTime -1 and
                // endTime 1000, an order at 1200 is skipped and one at 800 is counted.
                if ((startTime != -1 && endTime != -1 && (startTime > createTime || createTime > endTime))
                        || (startTime != -1 && startTime > createTime) || (endTime != -1 && createTime > endTime)) {
                    continue;
                } else {
                    JSONObject jPrice = countTotalPriceAndProfitPrice(jOrder);
                    // Per-order long amounts are added up as BigDecimal and turned back into long
                    // only once the loop is done.
                    totalOrderRealPriceBig = totalOrderRealPriceBig.add(BigDecimal.valueOf(jPrice.optLong("totalOrderRealPrice")));
                    totalProfitPriceBig = totalProfitPriceBig.add(BigDecimal.valueOf(jPrice.optLong("totalProfitPrice")));
                }
            }
        }
        JSONObject jResult = new JSONObject();

        // Both sums pass through PriceUtil.getMoneyValue before being returned.
        jResult.put("totalOrderRealPrice", PriceUtil.getMoneyValue(totalOrderRealPriceBig.longValue()));
        jResult.put("totalProfitPrice", PriceUtil.getMoneyValue(totalProfitPriceBig.longValue()));

        return jResult;
    }

    private JSONObject countTotalPriceAndProfitPrice(JSONObject jOrder) throws Exception {
        JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice);
        long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice);
        long deliveryProductPreferPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice);
        long deliveryCategoryPreferPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryCategoryPreferPrice);
        // Net delivery is the delivery price minus both delivery discounts, and that net amount is
        // taken off the real total. Real 10000, delivery 800 and discounts 200 and 100 give net
        // 500 and a total of 9500.
        totalDeliveryPrice = totalDeliveryPrice - deliveryProductPreferPrice - deliveryCategoryPreferPrice;
        totalOrderRealPrice -= totalDeliveryPrice;

        String merchantId = OrderUtil.getSellerId(jOrder);
        // For an ERP merchant, items come from pack orders and the cost from costTotalPrice.
        // Otherwise they come from the order items and the cost from totalSupplyPrice.
        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        long totalProfitPrice = 0l;
        JSONArray items;

        if(isErp){
            items = PackOrderUtil.getPackOrderListByOrder(jOrder);
        }else{
            items = OrderUtil.getItems(jOrder);
        }
        for (int j = 0; j < items.length(); j++) {
            JSONObject item = items.optJSONObject(j);
            JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(item);
            long totalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.totalPrice);
            long totalSupplyPrice = 0l;
            if(isErp){
                totalSupplyPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.costTotalPrice);
            }else{
                totalSupplyPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.totalSupplyPrice);
            }
            // Each item adds its total price minus its cost, so 3000 and 2200 add 800, and a loss
            // lowers the sum.
            totalProfitPrice += (totalPrice - totalSupplyPrice);
        }
        JSONObject jPrice = new JSONObject();
        jPrice.put("totalOrderRealPrice", totalOrderRealPrice);
        jPrice.put("totalProfitPrice", totalProfitPrice);
        return jPrice;
    }

    /**
     * Sets the engine used by the record, list and mapping methods. It must be called before any
     * of them.
     */
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}
