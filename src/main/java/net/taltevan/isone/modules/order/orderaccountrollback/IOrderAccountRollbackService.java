/*
 * Declares storage of rollback records as JSON by id and their grouping into sorted lists per
 * OrderAccountRollbackType: all records, current ones, check failures, done failures and those of
 * one order. The add2...AndDelFromCurList methods are named for adding a record to a failure list
 * and deleting it from the current one. getListData and getListDataByIds turn list entries or ids
 * into JSON objects.
 */
package net.taltevan.isone.modules.order.orderaccountrollback;

import java.util.List;

import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IOrderAccountRollbackService {

    /**
     * 订单收款成功后增加到待回滚订单表里
     * @param orderId
     * @param rollbackInfo
     * @return
     */
    boolean addRollbackInfo(String orderId, JSONObject rollbackInfo, OrderAccountRollbackType type) throws Exception;

    boolean saveRollbackInfo( String rollbackId, JSONObject rollbackInfo) throws Exception;

    JSONObject getRollbackInfo(String rollbackId) throws Exception;

    ISortList getAllRollbackInfo(OrderAccountRollbackType type) throws Exception;

    ISortList getCurrentRollbackInfo(OrderAccountRollbackType type) throws Exception;

    ISortList getCheckFailureRollbackInfo(OrderAccountRollbackType type) throws Exception;

    ISortList getDoneFailureRollbackInfo(OrderAccountRollbackType type) throws Exception;

    ISortList getOrderRollbackInfo(String orderId, OrderAccountRollbackType type) throws Exception;

    /**
     * Same shape as NormalOrderVersionService.getListData, where the flag keeps blank contents as
     * null entries.
     */
    List<JSONObject> getListData(List<SortListObject> lst, boolean fillNullObject)throws Exception;

    List<JSONObject> getListDataByIds(List<String> ids, boolean fillNullObject) throws Exception;

    boolean add2CheckFailureAndDelFromCurList(JSONObject jRollbackInfo, OrderAccountRollbackType type) throws Exception;

    boolean add2DoneFailureAndDelFromCurList(JSONObject rollbackId, OrderAccountRollbackType type) throws Exception;

    boolean delObjFromList(ISortList curList, JSONObject jRollbackInfo, OrderAccountRollbackType type) throws Exception;
}
