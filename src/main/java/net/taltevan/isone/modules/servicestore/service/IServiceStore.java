/*
 * Declares the service-store operations: store records kept per merchant, sorted id lists kept per
 * store and per user, one shared mapping from pickup codes to store ids, and a sum of a buyer's
 * order totals over a time window.
 */
package net.taltevan.isone.modules.servicestore.service;

import java.util.List;

import net.taltevan.isone.modules.servicestore.bean.ServiceStoreBean;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IServiceStore {
    /**
     * Returns the id the record was stored under. The implementation generates one when the bean
     * has none.
     */
    public String addServiceStore(ServiceStoreBean serviceStoreBean , String merchantId) throws Exception;

    public void updateServiceStore(ServiceStoreBean serviceStoreBean) throws Exception;

    public void deleteServiceStore(String serviceId) throws Exception;

    public ServiceStoreBean getServiceStore(String storeId) throws Exception;

    public List<ServiceStoreBean> getServiceStoreByIds(List<String> serviceId) throws Exception;

    public ISortList getServiceStoreList(String merchantId) throws Exception;

    public ISortList getStoreLinkedPersonList(String merchantId) throws Exception;

    /**
     * The third argument becomes the sort key of the list entry. Removal must pass the same value
     * that was used when adding.
     */
    public void addToStoreLinkedPersonList(String storeId, String userId, String keytype) throws Exception;

    public void removeFromStoreLinkedPersonList(String storeId, String userId, String keytype) throws Exception;

    public void addToRecommendPersonList(String userId, String goodFriendId) throws Exception ;

    public ISortList getRecommendPersonList() throws Exception;

    public ISortList getGoodFriendList(String userId) throws Exception;

    public JSONObject getLinkedPointObj() throws Exception;

    public void addToLinkedPointObj(String pointCode, String storeId) throws Exception;

    public void removeFromLinkedPointObj(String pointCode) throws Exception;

    public List<JSONObject> getLinkedPointByObjId(String storeId, String merchantId) throws Exception;

    public void removeLinkedPointByObjId(String storeId) throws Exception;

    public JSONObject getUserCostPrice(String buyerId, long startTime, long endTime) throws Exception;
}
