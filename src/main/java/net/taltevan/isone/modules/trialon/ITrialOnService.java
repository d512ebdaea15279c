/*
 * Contract for managing trial-on items scoped by merchant, and in some methods by column or store.
 * Its methods create, update, delete and position items, move them between named sorted lists,
 * read list contents as JSON, track real and virtual counts, and store limit-buy records,
 * pick-number lists and an advertisement setting. It also exposes the underlying pigeon engine and
 * fixed string codes.
 */
package net.taltevan.isone.modules.trialon;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface ITrialOnService {
    String COLUMNID_TRIALON_COLUMN = "col_m_Promotional_012";

    /**
     * Publish states are the strings '1' and '0', so they must be compared with equals, not as
     * numbers.
     */
    String PUBLISH_STATE_Y = "1";

    String PUBLISH_STATE_N = "0";

    /**
     * Store flags reuse the same '0' and '1' strings as the publish states, so a value alone does
     * not show which kind of flag it is.
     */
    String STROE_NO = "0";

    String STROE_YES = "1";

    /**
     * The validity codes include '-1' for expired, so these three cannot be handled as a yes/no
     * flag.
     */
    public static final String TRIALON_STATE_VALID = "1";

    public static final String TRIALON_STATE_EXPIRED = "-1";

    public static final String TRIALON_STATE_NOTSTART = "0";

    public IPigeonEngine getPigeon();

    public String getNewId() throws Exception;

    public String addTrialOn(JSONObject trialon, String merchantId, String storeId) throws Exception;

    public String addTrialOnByColumn(JSONObject trialon, String merchantId, String columnId, String storeId) throws Exception;

    /**
     * Deleting one item needs both its merchant and its id, while deleteTrialOnFromExpiredList
     * takes only a merchantId.
     */
    public void deleteTrialOn(String merchantId, String id) throws Exception;

    public void deleteTrialOnFromExpiredList(String merchantId) throws Exception;

    public void updateTrialOn(JSONObject trialon, String merchantId, String storeId) throws Exception;

    public void updateTrialOnByColumn(JSONObject trialon, String merchantId, String storeId) throws Exception;

    /**
     * Both position setters take an int position with a merchant and id; getPos returns an int for
     * the same merchant and id pair.
     */
    public void updatePos(String merchantId, int pos, String id) throws Exception;

    public void updatePosByStartTime(String merchantId, int pos, String id) throws Exception;

    public int getPos(String merchantId, String id) throws Exception;

    public JSONObject getTrialOn(String id) throws Exception;

    public JSONObject getOrderTrialOn(String id) throws Exception;

    /**
     * List access comes in pairs: a method returning a list's name and a matching one returning
     * the ISortList itself.
     */
    public String getListName(String merchantId) throws Exception;

    public String getListNameByColumn(String merchantId, String columnId) throws Exception;

    public String getNormalListName(String merchantId) throws Exception;

    public String getNormalListNameByColumn(String merchantId, String storeId) throws Exception;

    public ISortList getList(String merchantId) throws Exception;

    public ISortList getListByColumn(String merchantId, String columnId) throws Exception;

    public ISortList getNormalList(String merchantId) throws Exception;

    public ISortList getNormalListByColumn(String merchantId, String columnId) throws Exception;

    /**
     * Both publish-state updates take the state as a String, the same type as the PUBLISH_STATE
     * constants, and return a String; the second form adds a columnId.
     */
    public String updatePublishState(String merchantId, String id, String storeId, String publishState) throws Exception;

    public String newUpdatePublishState(String merchantId, String columnId, String id, String storeId, String publishState) throws Exception;

    public ISortList getTodayList(String merchantId) throws Exception;

    public ISortList getTodayListByColumn(String merchantId, String columnId) throws Exception;

    public String getTodayListName(String merchantId) throws Exception;

    public String getTodayListNameByColumn(String merchantId, String columnId) throws Exception;

    public String getUnExpiredListName(String merchantId) throws Exception;

    /**
     * Unlike the merchant-scoped names, the global expired list takes no merchant argument.
     */
    public String getExpiredListName() throws Exception;

    public String getMerchantExpiredListName(String merchantId) throws Exception;

    public String getMerchantColumnExpiredListName(String merchantId, String columnId) throws Exception;

    public ISortList getExpiredList() throws Exception;

    public ISortList getMerchantExpiredList(String merchantId) throws Exception;

    public ISortList getMerchantExpiredListByColumn(String merchantId, String columnId) throws Exception;

    public ISortList getUnExpiredList(String merchantId) throws Exception;

    public ISortList getUnStartList(String merchantId) throws Exception;


    public ISortList getUnStartListByColumn(String merchantId, String columnId) throws Exception;

    /**
     * Each normalTo method takes the item as a JSONObject plus its merchant; the ByColumn forms
     * add a columnId.
     */
    public void normalToToday(JSONObject trialOn, String merchantId) throws Exception;

    public void normalToTodayByColumn(JSONObject trialOn, String merchantId, String columnId) throws Exception;

    public void normalToExpiredByColumn(JSONObject trialOn, String merchantId, String columnId) throws Exception;

    public void normalToUnStart(JSONObject trialOn, String merchantId) throws Exception;

    public void normalToUnStartByDay(JSONObject trialOn, String merchantId) throws Exception;

    /**
     * Both readers return JSONObjects: one starts from SortListObject entries, the other from
     * plain id strings, and both take the same isSimple flag.
     */
    public List<JSONObject> getListData(List<SortListObject> resList, boolean isSimple) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> listIds, boolean isSimple) throws Exception;

    /**
     * Counts are longs. The setter and the virtual-count update take the item id, while both count
     * getters take the whole JSONObject.
     */
    public void setTrialOnCount(String trialOnId, long count) throws Exception;

    public long getTrialOnCount(JSONObject trialon) throws Exception;

    public long getTrialOnVirtualCount(JSONObject trialon) throws Exception;

    public void updateTrialOnVirtualCount(String trialonId, long num) throws Exception;

    /**
     * Limit-buy records are addressed by merchant, item id and num, with num passed as a String;
     * saving returns a boolean.
     */
    public JSONObject getTrialOnLimitBuyObject(String merchantId, String trialonId, String num) throws Exception;

    public boolean saveTrialOnLimitBuyObject(String merchantId, String trialonId, String num, JSONObject jsData) throws Exception;

    public String addTrialOnPickNumber(JSONObject data, String merchantId, String trialonId) throws Exception;

    /**
     * These list-name getters and the add2 methods declare no checked exceptions, unlike the other
     * pick-number methods.
     */
    public String getPickNumberAllListName(String merchantId);

    public String getPickNumberValidListName(String merchantId);

    public void add2PickNumberAllList(String trialonId, String pickNumber);

    public void add2PickNumberValidList(String trialonId, String pickNumber);

    public ISortList getPickNumberList(String trialonId) throws Exception;

    public void deleteFormPickNumberList(String trialonId, String pickNumber) throws Exception;

    public void clearPickNumberList(String trialonId) throws Exception;

    public String getPickNumberByNum(String trialonId, int pickNumber) throws Exception;

    /**
     * getPaperType and getTrialonAdv declare no checked exceptions, while setTrialonAdv and
     * trialonAdvGoUpdate do.
     */
    public JSONObject getPaperType();

    public JSONObject getTrialonAdv();

    public void setTrialonAdv(JSONObject adv) throws Exception;

    public void trialonAdvGoUpdate() throws Exception;

    /**
     * The unclosed and closed list methods all take merchantId and storeId together.
     */
    public void normalToUnClosed(JSONObject trialOn, String merchantId,String storeId) throws Exception;

    public ISortList getMerchantClosedList(String merchantId,String storeId) throws Exception;

    public ISortList getUnClosedList(String merchantId,String storeId) throws Exception;

    public String getUnClosedListName(String merchantId,String storeId) throws Exception;

    public String getMerchantClosedListName(String merchantId,String storeId) throws Exception;
}
