package net.taltevan.isone.modules.adv;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Ad places and the ads in them. Ad places are listed per column. Ordinary ads are listed per ad
 * place and merchant, while a default ad is only named in its ad place.
 */
public interface IAdvService {

    /**
     * 新建一个广告位
     * @param jAdvPlace
     * @param columnId
     * @return
     */
    public String addAdvPlace(JSONObject jAdvPlace,String columnId)throws Exception;

    /**
     * 删除这个广告位
     * @param advPlaceId
     */
    public void deleteAdvPlace(String advPlaceId)throws Exception;

    /**
     * 更新广告位的信息
     * @param jAdvPlace
     */
    public void updateAdvPlace(JSONObject jAdvPlace)throws Exception;

    /**
     * 获得广告位信息
     * @param advPlaceId
     * @return
     */
    public JSONObject getAdvPlace(String advPlaceId)throws Exception;

    /**
     * 获取该栏目下的所有广告位
     * @param columnId
     * @return
     */
    public List<JSONObject> getAdvPlaceList(String columnId)throws Exception;
    
    /**
     * 获取根据栏目ID分页获取广告位列表
     * 
     * @param userId
     * @param columnId
     * @param merchantId
     * @param begin
     * @param number
     * @param orderBy
     * @return
     * @throws Exception
     */
    public List<SortListObject> getAdvPlaceListByPage(String userId, String columnId, String merchantId,int begin,int number,String orderBy) throws Exception;

    /**
     * 添加广告，如果选择是默认广告，那么就记录为广告位的默认广告
     * @param jAdvertising
     * @param advPlaceId
     * @param isDefault
     * @param merchantId
     * @return
     */
    public String addAdvertising(JSONObject jAdvertising,String advPlaceId,String isDefault,String merchantId)throws Exception;

    /**
     * 删除广告
     * @param advertisingId
     * @param advpid
     * @param mid
     */
    public void deleteAdvertising(String advertisingId,String advpid,String mid)throws Exception;

    /**
     * 更新广告信息
     * @param jAdvertising
     * @param listName
     * @param userId
     * @param columnId
     * @param merchantId
     * @param isUpdateDefault
     */
    public void updateAdvertising(JSONObject jAdvertising,String listName,String userId,String columnId,String merchantId,String isUpdateDefault)throws Exception;
    
    /**
     * Moves one ad to a new pos within the list named listName. That name should be the one
     * getAdvertisingListName gives for the same ad place and merchant.
     */
    public void updatePosAdvertising(String advtisingId,String pos,String listName,String userId,String columnId,String merchantId)throws Exception;

    /**
     * 获取广告信息
     * @param advertisingId
     * @return
     */
    public JSONObject getAdvertising(String advertisingId)throws Exception;

    /**
     * 获取广告列表
     * @param advPlaceId
     * @param mid
     * @return
     */
    public List<JSONObject> getAdvertisingList(String advPlaceId,String mid)throws Exception;

    /**
     * 判断这个广告位是否有默认广告
     * @param advPlaceId
     * @return
     */
    public String hasDefaultAdvertising(String advPlaceId)throws Exception;

    public ISortList getList(String columnId)throws Exception;

    /**
     * Lists the ad places of a column, like getList(columnId).
     */
    public ISortList getList(String userId, String columnId, String merchantId) throws Exception;
    
    /**
     * Ordinary ads of one ad place for one merchant mid.
     */
    public ISortList getList(String advPlaceId, String mid) throws Exception;
    
    /**
     * Name of the ad list for an ad place and merchant. Pass it as listName to updateAdvertising
     * and updatePosAdvertising.
     */
    public String getAdvertisingListName(String advPlaceId, String userId, String columnId, String merchantId) throws Exception;
    /**
     * 分页获取广告列表
     * 
     * @param advPlaceId
     * @param userId
     * @param columnId
     * @param merchantId
     * @param begin
     * @param number
     * @param orderBy
     * @return
     * @throws Exception
     */
    public List<SortListObject> getAdvertisingListByPage(String advPlaceId, String userId, String columnId, String merchantId,int begin,int number,String orderBy) throws Exception;

    public ISortList getAdvertisingList(String advPlaceId, String userId, String columnId, String merchantId) throws Exception;

    public String getNewAdvplaceId() throws Exception;

    /**
     * With keepNull, missing or deleted objects become null entries so the results line up with
     * the ids. Without it, missing ones are dropped.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;
}
