/*
 * Declares the group-buy service contract: adding, updating and deleting entries held as
 * JSONObject, moving them between lists whose getters are named today, unstarted, expired and
 * closed, per-entry counters, pick-number lists and advertising data. Most lookups come in pairs:
 * one returns a list's name as a String, the other returns the ISortList itself. Many also have a
 * ByColumn variant that takes an extra columnId. getPigeon exposes the storage engine that helpers
 * such as UserGroupOnHelper use to reach the list and flex-object factories. Most methods declare
 * throws Exception, so callers must handle it or pass it on.
 */
package net.taltevan.isone.modules.groupon;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IGroupOnService {

    /**
     * A public static final String set from a literal is a compile-time constant and is inlined
     * into callers, so changing it means recompiling those callers.
     */
    public static final String COLUMNID_GROUPON_COLUMN = "col_m_Promotional_002";

    /**
     * Publish and store flags are string codes, not booleans or ints. Stored values must be
     * compared with equals against these strings, for example "1" against "0".
     */
    public static final String PUBLISH_STATE_Y = "1"; // 发布
    public static final String PUBLISH_STATE_N = "0"; // 草稿
    public static final String STROE_NO = "0"; // 门店可买-否
    public static final String STROE_YES = "1"; // 门店可买-是
    /**
     * The sale-state codes are strings too, and expired is "-1". Since "1" and "0" also serve as
     * the publish and store flags above, the constant used must match the field being checked.
     */
    public static final String GROUPON_STATE_VALID = "1"; // 有效
    public static final String GROUPON_STATE_EXPIRED = "-1"; // 过期
    public static final String GROUPON_STATE_NOTSTART = "0"; // 未开卖

    /**
     * UserGroupOnHelper calls this through IsoneModulesEngine.groupOnService and at once asks the
     * result for its factories, so implementations must return a non-null engine.
     */
    IPigeonEngine getPigeon();

    public String getNewId() throws Exception;

    public String addGroupOn(JSONObject jGroupOn, String userId, String previousId) throws Exception;

    public String addGroupOnByColumn(JSONObject jGroupOn, String userId, String previousId, String columnId)
            throws Exception;

    public void deleteGroupOn(String userid, String goodsId) throws Exception;

    public void deleteGroupOnFromExpiredList(String groupOnId) throws Exception;

    public void updateGroupOn(JSONObject jGroupOn, String userId, String goodsId) throws Exception;

    public void updateGroupOnByColumn(JSONObject jGroupOn, String previousId, String groupOnid) throws Exception;

    public void updatePos(String column, int pos, String groupOnId) throws Exception;

    /**
     * Takes an int difference, dif, where updatePos takes an absolute pos.
     */
    public void updatePosByStartTime(String merchantId, int dif, String groupId) throws Exception;

    public int getPos(String column, String groupOnId) throws Exception;

    /**
     * checkCanBeJoinMovement in UserGroupOnHelper passes its movementId here and reads purchase
     * limits from the returned object through GroupOnUtil.
     */
    public JSONObject getGroupOn(String goodsId) throws Exception;

    public JSONObject getOrderGroupOn(String orderId) throws Exception;

    public String getListName(String userid) throws Exception;

    public String getListNameByColumn(String userid, String columnId) throws Exception;

    public String getNormalListName(String userid) throws Exception;

    public String getNormalListNameByColumn(String userid, String columnId) throws Exception;

    public ISortList getList(String userid) throws Exception;

    public ISortList getListByColumn(String userid, String columnId) throws Exception;

    public ISortList getNormalList(String userid) throws Exception;

    public ISortList getNormalListByColumn(String userid, String columnId) throws Exception;

    public String updatePublishState(String goodsId, String state, String oldPublishStorage, String newPublishStorage)
            throws Exception;

    /**
     * Reorders the arguments of updatePublishState: the entry id comes after the two storage
     * arguments instead of first, and a fourth state string is added.
     */
    public String newUpdatePublishState(String state, String oldPublishStorage, String newPublishStorage, String groupOnId, String fourState)
            throws Exception;

    public ISortList getTodayList(String merchantId) throws Exception;

    public ISortList getTodayListByColumn(String userid, String columnId) throws Exception;

    public String getTodayListName(String userid) throws Exception;

    public String getTodayListNameByColumn(String userid, String columnId) throws Exception;

    public String getUnExpiredListName(String merchantId) throws Exception;

    public String getExpiredListName() throws Exception;

    public String getMerchantExpiredListName(String merchantId) throws Exception;

    public String getMerchantColumnExpiredListName(String merchantId, String columnId) throws Exception;

    public ISortList getExpiredList() throws Exception;

    public ISortList getMerchantExpiredList(String merchantId) throws Exception;

    public ISortList getMerchantExpiredListByColumn(String merchantId, String columnId) throws Exception;

    public ISortList getUnExpiredList(String merchantId) throws Exception;

    public ISortList getUnStartList(String merchantId) throws Exception;

    public ISortList getUnStartListByColumn(String merchantId, String columnId) throws Exception;

    public void normalToToday(JSONObject groupOnObject, String merchantId) throws Exception;

    public void normalToTodayByColumn(JSONObject groupOnObject, String merchantId, String columnId) throws Exception;

    public void normalToExpiredByColumn(JSONObject groupOnObject, String merchantId, String columnId) throws Exception;

    public void normalToUnStart(JSONObject groupOnObject, String merchantId) throws Exception;

    public void normalToUnStartByDay(JSONObject jDataObject, String merchantId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> goodslist, boolean keepNull) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> goodsIds, boolean keepNull) throws Exception;

    /**
     * The setter is keyed by id while the getter below takes the whole entry object. Both counts
     * are long.
     */
    public void setGroupOnCount(String groupOnId, long count) throws Exception;

    public long getGroupOnCount(JSONObject jGroupOn) throws Exception;

    /**
     * 通过商品Object获取该团购商品虚拟已售数量
     *
     * @param jGroupOn
     * @return
     */
    public long getGroupOnVirtualCount(JSONObject jGroupOn) throws Exception;

    /**
     * 团购商品已下单数量加上传入的count数量
     *
     * @param groupOnId
     * @param count
     * @throws Exception
     */
    public void updateGroupOnVirtualCount(String groupOnId, long count) throws Exception;

    /**
     * 获得当前在线团购活动用户可以购买团购商品的详细信息
     *
     * @param goodsId
     * @param userId
     * @param couponId
     * @return
     * @throws Exception
     */
    public JSONObject getGroupOnLimitBuyObject(String goodsId, String userId, String couponId) throws Exception;

    /**
     * 保存用户得团购秒杀记录
     *
     * @param goodsId
     * @param userId
     * @param couponId
     * @param jLimitBuy
     * @return
     * @throws Exception
     */
    public boolean saveGroupOnLimitBuyObject(String goodsId, String userId, String couponId, JSONObject jLimitBuy)
            throws Exception;

    public String addGroupOnPickNumber(JSONObject jGroupOn, String previousId, String groupOnId) throws Exception;

    /**
     * Each group-buy id has two pick-number lists, one named all and one named valid. These four
     * methods declare no checked exceptions, so implementations cannot throw any.
     */
    public String getPickNumberAllListName(String groupOnId);

    public String getPickNumberValidListName(String groupOnId);

    public void add2PickNumberAllList(String groupOnId, String number);

    public void add2PickNumberValidList(String groupOnId, String number);

    public ISortList getPickNumberList(String groupOnId) throws Exception;

    public void deleteFormPickNumberList(String groupOnId, String number) throws Exception;

    public void clearPickNumberList(String groupOnId) throws Exception;

    public String getPickNumberByNum(String groupOnId, int num) throws Exception;

    /**
     * 获得团购票种信息
     *
     * @return
     */
    public JSONObject getPaperType();

    /**
     * The getter declares no exception, while its setter below declares throws Exception.
     */
    public JSONObject getGrouponAdv();


    public void setGrouponAdv(JSONObject data) throws Exception;

    /**
     * 从活动队列跳转到普通队列
     *
     * @throws Exception
     */
    public void grouponAdvGoUpdate() throws Exception;

    /**
     * The closed-list methods take previousId as well as merchantId. The expired and unstarted
     * list methods take only merchantId, with columnId added in their ByColumn forms.
     */
    public void normalToUnClosed(JSONObject groupOnObject, String merchantId, String previousId) throws Exception;

    public ISortList getMerchantClosedList(String merchantId, String previousId) throws Exception;

    public ISortList getUnClosedList(String merchantId, String previousId) throws Exception;

    public String getUnClosedListName(String merchantId, String previousId) throws Exception;

    public String getMerchantClosedListName(String merchantId, String previousId) throws Exception;
}
