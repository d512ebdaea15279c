/*
 * Contract for storing delivery points as JSON objects, keeping an ordered list of them per column
 * and merchant, and finding a merchant's point by code through a separate code-to-id map.
 * DeliveryPointUtil reaches it through IsoneModulesEngine.deliveryPointService.
 */
package net.taltevan.isone.modules.deliveryPoint;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IDeliveryPointService {

    /**
     * Same value that DeliveryPointUtil's two-argument lookup passes as columnId.
     */
    public static String COLUMN_ID_ROOT = "c_9965";
    /**
     * Matches the "1" that getDeliveryPointByRegionId requires in a point's available field.
     */
    public static String AVAILABLE_Y = "1";
    public static String AVAILABLE_N = "0";

    public ISortList getDeliveryPointList(String columnId, String merchantId) throws Exception;

    @Deprecated
    public ISortList getDeliveryPointListFromERP(String columnId, String merchantId) throws Exception;

    public ISortList getDeliveryPointListFromMall(String columnId, String merchantId) throws Exception;

    public String addDeliveryPoint(String columnId, String merchantId, String userId,
                                   JSONObject jDeliveryPoint) throws Exception;

    public void updateDeliveryPoint(String id, String userId, JSONObject jDeliveryPoint) throws Exception;

    public JSONObject getDeliveryPoint(String id) throws Exception;

    public void deleteDeliveryPoint(String id, String columnId, String merchantId, String userId) throws Exception;

    /**
     * In NormalDeliveryPointService, keepNull decides whether ids with no stored content yield
     * null entries or are dropped.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    public JSONObject getCode2IdMap(String merchantId, String code) throws Exception;

    public JSONObject getDeliveryPointByCode(String merchantId, String code) throws Exception;

    /**
     * 建立code与id的对照，方便按code把地址找出来
     */
    public void saveCode2IdMap(String id, String merchantId, String code) throws Exception;

    public void removeCode2IdMap(String merchantId, String code) throws Exception;

    public boolean repair_deliveryPointFormErpToMall(JSONObject jDeliveryPoint) throws Exception;
}
