/*
 * Declares the service for movie exchange codes, their batches (groups) and screen posters. Each
 * of the three has add, update, get and delete methods, and the add and delete methods also name a
 * list and carry an access or user token. A code carries one of the string states "0" to "6",
 * which MovieCodeUtil turns into display names and checks for validity. The service also keeps a
 * key number per code column, a record list of code ids, and a count of password checks.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IMovieCodeService {
    String COLUMNID_EXCHANGECODE = "col_m_Movie_001";//兑换码列表
    String COLUMNID_PASSWORDCHECK = "col_m_Movie_004";//密码验证错误日志

    /**
     * States are the strings "0" to "6", and MovieCodeUtil compares them as exact strings. Any
     * other value shows as unknown there and is never treated as valid.
     */
    String MOVIECODE_STATE_PRODUCE = "0";//生产
    String MOVIECODE_STATE_ENABLE = "1";//启用
    String MOVIECODE_STATE_FREEZE = "2";//冻结
    String MOVIECODE_STATE_ACTIVATION = "3";//激活
    String MOVIECODE_STATE_EXCHANGE = "4";//已兑换
    String MOVIECODE_SHIPPED = "5";//已发货
    String MOVIECODE_STATE_USED = "6";//已使用

    /**
     * Whether a code takes effect at once is stored as "1" or "0".
     */
    String MOVIECODE_ISINSTANT_Y = "1";//即时生效
    String MOVIECODE_ISINSTANT_N = "0";//非即时生效

    String MOVIECODE_PASSWORDNUMBER_98TO99 = "PW98TO99";//密码98到99
    String MOVIECODE_EPAPERNUMBER_98TO99 = "EP98TO99";//电子桌面98到99

    /***** 兑换码Start **********************************************************/

    public void addMovieCode(JSONObject json, String lockUserId, String listId, String accessToken) throws Exception;

    /***保存 修改完毕的movieCode***/
    public void updateMovieCode(JSONObject jMovieCode, String lockUserId) throws Exception;

    /**
     * 取得单个兑换码
     */
    public JSONObject getMovieCode(String merchantId, String code) throws Exception;

    public boolean deleteMovieCode(String code, String listId, String userToken) throws Exception;

    public ISortList getList(String columnId) throws Exception;

    public String getMovieCodeListName(String dpGroupId);

    public List<JSONObject> getListData(List<SortListObject> list, String dpGroupId) throws Exception;

    /**
     * This overload takes the sort-list entries along with the ids and a dpGroupId; the
     * one-argument overload below takes ids only.
     */
    public List<JSONObject> getListDataByIds(List<SortListObject> list, List<String> listId, String dpGroupId)
            throws Exception;

    public List<JSONObject> getListDataByIds(List<String> listId) throws Exception;

    public String ajaxGet(String id, String userToken) throws Exception;
    /***** 兑换码End **********************************************************/


/***** 兑换码批次Start **********************************************************/

    /**获取列表名*/
    public String getMovieGroupListName(String listheadId, String merchantId);

    /**添加兑换码批次group*/
    public String addMovieCodeGroup(JSONObject json, String lockUserId, String listId, String accessToken) throws Exception;

    /***保存 修改完毕的movieCodeGroup***/
    public void updateMovieCodeGroup(JSONObject jMovieCodeGroup, String lockUserId) throws Exception;

    /**
     * 取得单个兑换码批次
     */
    public JSONObject getMovieCodeGroup(String code) throws Exception;

    public boolean deleteMovieCodeGroup(String code, String listId, String userToken) throws Exception;

    /***** 兑换码批次 End **********************************************************/

    /***** ScreenPoster Start ********************************************************/

    public void addScreen(JSONObject jMovieCodeScreen, String lockUserId, String listId, String accessToken) throws Exception;

    public void updateScreen(JSONObject jMovieCodeScreen, String lockUserId) throws Exception;

    public JSONObject getScreen(String code) throws Exception;

    public boolean deleteScreen(String code, String listId, String userToken) throws Exception;

    public String getScreenListName(String listheadId, String merchantId);
    /***** ScreenPoster End ********************************************************/

    public void addIndexingQue(String codeId) throws Exception;

    /**
     * The key number is read and written as a string under one code column id.
     */
    public String getKeyNumber(String movieCodeColumnId) throws Exception;

    public void saveKeyNumber(String movieCodeColumnId, String keyNumber) throws Exception;

    public void add2MovieCodeRecordList(String id);

    public ISortList getMovieCodeRecordList() throws Exception;

    /**密码验证次数*/
    public String getPasswordNumber(String passwordCode) throws Exception;

    /**
     * The check count is read by passwordCode and saved by passwordNumberId, both as strings.
     * COLUMNID_PASSWORDCHECK names the separate list that logs failed checks.
     */
    public void savePasswordNumber(String passwordNumberId, String passwordNumber) throws Exception;
}
