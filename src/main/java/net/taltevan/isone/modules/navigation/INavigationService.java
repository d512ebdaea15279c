package net.taltevan.isone.modules.navigation;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Navigation storage contract. Each navigation is saved as JSON content under its id, and is
 * listed in a sort list picked by columnId and merchantId.
 */
public interface INavigationService {

    /**
     * These five strings are the only navType values NavigationUtil.validateNavType accepts. The
     * match is exact and case-sensitive, so a new type must also be added there.
     */
    public static final String NAV_TYPE_INFO = "info";
    public static final String NAV_TYPE_INFOLIST = "infoList";
    public static final String NAV_TYPE_LINK = "link";
    public static final String NAV_TYPE_SINGLE_COUPON = "single_coupon";
    public static final String NAV_TYPE_SINGLE_GROUPON = "single_groupon";

    /**
     * 获取一个导航
     *
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getNavigation(String id) throws Exception;

    /**
     * 获取导航的List
     *
     * @param columnId
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getList(String columnId, String merchantId) throws Exception;

    /**
     * @param sortList
     * @param keepNull 是否保留空值。
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    /**
     * @param ids
     * @param keepNull 是否保留空值。
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    /**
     * 添加一个导航
     *
     * @param jNavigation
     * @param userId
     * @param columnId
     * @param merchantId
     * @return
     * @throws Exception
     */
    public String addNavigation(JSONObject jNavigation, String userId, String columnId, String merchantId) throws Exception;

    /**
     * Same as addNavigation, but the list key uses the createTime already in jNavigation, and no
     * create or modify user and time fields are written.
     */
    public String addNavigationTest(JSONObject jNavigation, String userId, String columnId, String merchantId) throws Exception;

    /**
     * 更新一个导航
     *
     * @param jUpdate
     * @param userId
     * @param columnId
     * @param merchantId
     * @return
     * @throws Exception
     */
    public boolean updateNavigation(JSONObject jUpdate, String userId, String columnId, String merchantId) throws Exception;

    /**
     * 更新一个导航的位置
     *
     * @param id
     * @param pos
     * @param userId
     * @param columnId
     * @param merchantId
     * @return
     * @throws Exception
     */
    public boolean updatePos(String id, int pos, String userId, String columnId, String merchantId) throws Exception;

    /**
     * 删除一个导航
     *
     * @param id
     * @param userId
     * @param columnId
     * @param merchantId
     * @return
     * @throws Exception
     */
    public boolean deleteNavigation(String id, String userId, String columnId, String merchantId) throws Exception;

}
