/*
 * Declares the service for movie purchase orders: adding, reading, updating and deleting an order
 * as a JSONObject, listing and indexing orders, and keeping a separate export list for registered
 * credit. An order has a use state and a booking state, each held as "0" or "1".
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IMoviePurchaseOrderService {
    /**
     * ORDER_STATE_* tells whether an order was used, and ORDER_ORDERSTATE_* tells whether the
     * booking succeeded. Both use "0" and "1", so a value alone does not tell which one is meant.
     */
    String ORDER_STATE_NOTUSE = "0";//未使用
    String ORDER_STATE_USE = "1";//已使用
    String ORDER_ORDERSTATE_FAIL = "0";//订号失败
    String ORDER_ORDERSTATE_SUCCESS = "1";//订号成功

    public String addPurchaseOrder(JSONObject purchaseOrder, String userId, String requestId, String channelInfo) throws Exception;

    public JSONObject getPurchaseOrder(String orderId) throws Exception;

    public void updatePurchaseOrder(JSONObject purchaseOrder, String cUserId) throws Exception;

    public ISortList getList(String columnId, String cUserId) throws Exception;

    public void deletePurchaseOrder(String orderId, String userId, String requestId) throws Exception;

    public void addIndexingQue(String orderId) throws Exception;

    // 导出挂号信用的列表
    public ISortList getExportList(String userId) throws Exception;

    //添加到导出挂号信用的列表
    public void add2ExportList(String movieCodeId, String orderId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean isSimple) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> listId, boolean isSimple) throws Exception;

}
