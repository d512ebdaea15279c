/*
 * Declares the info service contract as a set of constants plus operations on info records held as
 * JSONObjects. The operations cover creating, reading, updating and deleting records, and checking
 * them out and back in for editing. They also cover sorted lists selected by list type and key,
 * multi-column and virtual-column lists, item positions, an indexing queue, batch loading, version
 * history, no-version state updates and moving a record between columns. InfoSearchUtil uses
 * getListDataByIds to turn search hit ids into records.
 */
package net.taltevan.isone.modules.info;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IInfoService {

    /**
     * Column id string for the info category column.
     */
    public final static String COLUMNID_INFOCATEGORY = "col_InfoCategory";

    /**
     * Column ids for the pending, failed-certification and unpublished lists, split into system
     * and merchant variants by their suffix.
     */
    public final static String COLUMNID_NEEDCERTIFYINFO_SYS = "col_NeedCertifyInfo_Sys";
    public final static String COLUMNID_NEEDCERTIFYINFO_SYS_MERCHANT = "col_NeedCertifyInfo_Sys_Merchant";
    public final static String COLUMNID_CERTIFYINFO_NOTPASS_SYS = "col_CertifyInfo_NotPass_Sys";
    public final static String COLUMNID_PUBLISH_N_SYS = "col_publishInfo_N_Sys";
    public final static String COLUMNID_CERTIFYINFO_NOTPASS_MERCHANT = "col_CertifyInfo_NotPass_Merchant";
    public final static String COLUMNID_NEEDCERTIFYINFO_MERCHANT = "col_NeedCertifyInfo_Merchant";
    public final static String COLUMNID_PUBLISH_N_MERCHANT = "col_publishInfo_N_Merchant";

    /**
     * Certification states are string codes, not numbers: "0" not yet certified, "1" passed, "2"
     * not passed. They hold the same values as the matching InfoConstants fields, so either set
     * compares equal.
     */
    public final static String CERTIFY_STATE_NOT = "0";
    public final static String CERTIFY_STATE_PASS = "1";
    public final static String CERTIFY_STATE_NOTPASS = "2";

    /**
     * Publish state uses "1"/"0" digits, while the can-publish flag below uses "Y"/"N" letters, so
     * each field must be compared with its own constants.
     */
    public final static String PUBLISH_STATE_Y = "1";
    public final static String PUBLISH_STATE_N = "0";

    public final static String ISCANPUBLISH_N = "N";
    public final static String ISCANPUBLISH_Y = "Y";

    /**
     * Field keys for four title slots in an info JSONObject.
     */
    public static final String Info_Title1 = "title1";
    public static final String Info_Title2 = "title2";
    public static final String Info_Title3 = "title3";
    public static final String Info_Title4 = "title4";

    public String addInfo(JSONObject info, String columnId, String merchantId, String userId) throws Exception;

    /**
     * The saving pair is asymmetric: saveInfoCheckOut takes the full JSONObject, while
     * saveInfoCheckIn identifies the record by infoId alone.
     */
    String saveInfoCheckOut(JSONObject info, String columnId, String merchantId, String userId) throws Exception;

    String saveInfoCheckIn(String infoId, String columnId, String merchantId, String userId) throws Exception;

    public void deleteInfo(String infoId,String merchantId) throws Exception;

    public void updateInfo(String infoId, JSONObject info, String lastModifyUser, String userId, String merchantId) throws Exception;

    public JSONObject getInfo(String infoId) throws Exception;

    /**
     * The boolean overloads let the caller choose whether the checked-out working copy is involved
     * in the read.
     */
    public JSONObject getInfo(String infoId, boolean checkout) throws Exception;

    public JSONObject getInfo(String infoId, String columnId,boolean check) throws Exception;

    public JSONObject getInfo(String infoId, String columnId) throws Exception;

    public JSONObject getInfo(String infoId,String columnId, String merchantId,boolean check) throws Exception;


    /**
     * checkout一个资讯为woring copy，禁止其他用户修改，暂时保存的资讯的修改状态。
     * @param infoId 资讯ID
     * @param merchantId  商家id
     * @param userId 用户id
     * @return true 表示checkout成功，false表示有其他用户已经checkout了
     */
    public boolean checkout(String infoId,String merchantId,String userId) throws Exception;

    /**
     * 放弃当前的编辑状态，取消checkout
     * @param infoId 资讯ID
     * @param userId 用户id
     * @return true表示成功，false表示失败
     * @throws Exception
     */
    public boolean checkin(String infoId,String userId) throws Exception;

    /**
     * isCheckedOut and getCheckoutCopy work with the state that checkout sets and checkin clears.
     */
    public boolean isCheckedOut(String infoId) throws Exception;

    public JSONObject getCheckoutCopy(String infoId) throws Exception;

    public JSONObject getCheckoutCopy(String infoId,String userId,boolean flag) throws Exception;

    /**
     * A list is selected by the pair of listType and key. getList returns the ISortList itself,
     * while getNormalList and getNormalListByPage return loaded JSONObjects, the latter sized by
     * pageSize and pageJump.
     */
    public ISortList getList(String listType, String key) throws Exception;

    public List<JSONObject> getNormalList(String listType,String key) throws Exception;

    public List<JSONObject> getNormalListByPage(String listType,String key,Integer pageSize,Integer pageJump) throws Exception;

    /**
     * pos is passed as a String here and no checked exception is declared, unlike deleteFromList.
     */
    public void add2List(String listType, String infoId, String pos);

    public void deleteFromList(String listType, String key, String id) throws Exception;

    /**
     * Multi-column and virtual-column lists are addressed by key only, with no listType.
     */
    public ISortList getMultiColumnList(String key) throws Exception;

    public void add2MultiColumnList(String key, String pos);

    public void deleteFromMultiColumnList(String key, String pos, String modifyUser);

    public void clearMultiColumnList(String key) throws Exception;

    public ISortList getVirtualColumnList(String key) throws Exception;

    public void add2VirtualColumnList(String key, String pos);

    public void clearVirtualColumnList(String key) throws Exception;

    /**
     * The current position is an int while the new one arrives as a String.
     */
    public void updatePos(String key, int pos, String newPosStr, String modifyUser) throws Exception;

    public int getPos(String key, String infoId, String modifyUser) throws Exception;

    public void addIndexingQue(String infoId) throws Exception;


    /**
     * Turns sort-list entries into records. The four-argument form adds a userId and a
     * fastSafeMode flag.
     */
    public List<JSONObject> getListData(List<SortListObject> sortListObjectList, boolean checkOut) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortListObjectList, String userId, boolean checkOut, boolean fastSafeMode) throws Exception;

    /**
     * InfoSearchUtil.searchInfo calls this with checkout false, passing the ids returned by the
     * full-text search.
     */
    public List<JSONObject> getListDataByIds(List<String> infoIds, boolean checkout) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> infoIds, String userId, boolean checkout, boolean fastSafeMode) throws Exception;

    public List<JSONObject> getCheckoutOrHeadCopies(List<String> infoIds) throws Exception;

    public List<JSONObject> getCheckoutOrHeadCopies(List<String> infoIds,String userId,boolean flag) throws Exception;

    public void setNoVersions(List<String> infoIds,List<JSONObject> infos) throws Exception;

    /**
     * Version history is scoped by host, platform and user as well as infoId.
     */
    public ISortList getAllVersions(String infoId,String hostId,String PlatformId,String userId) throws Exception;

    /**
     * The noversion methods change certify state, publish state or publish time on a record.
     */
    public void noversionUpdateCertifyState(String infoId,JSONObject info,String userId) throws Exception;

    public void noversionUpdatePublishState(String infoId,String hostId,String userId) throws Exception;

    public void noversionUpdatePublishTime(String infoId,JSONObject info,String userId) throws Exception;

    /**
     * Moves a record from the current column id to the target column id.
     */
    void move2Column(String infoId, String columnIdCurrent, String columnIdTarget, String userId, String hostId) throws Exception;
}
