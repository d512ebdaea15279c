/*
 * Stores movie codes, movie code groups and screens as JSON text in the pigeon engine's flex
 * object store, and keeps each id in a named sort list so lists can be paged and then turned back
 * into full objects. Each add writes a list entry whose key comes from the object's pos or
 * createTime. Each delete must rebuild that same key from the stored object to remove the entry,
 * so those fields have to survive updates. Movie code adds, updates and deletes also queue the id
 * for full-text indexing. The class also keeps per-key number and password strings, a shared
 * record list and a plain HTTP GET helper.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.MovieCodeIndexingTask;
import net.taltevan.isone.modules.movie.IMovieCodeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMovieCodeService implements IMovieCodeService {

    /**
     * Engine that supplies the content store, the list factory and the id generator; it is
     * injected through setPigeon and must be set before any other method is called, since nearly
     * every method dereferences it.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 功能：取得影码的唯一ID
     *
     * @param merchantId 商家ID
     * @param MovieKey   信噪码或唯一影码，根据不同的商家而定
     * @return 影码的唯一ID
     */
    public String getId(String merchantId, String MovieKey) throws Exception {
        // The key comes first, then the merchant: getId("m1", "abc") gives "abc_m1_MovieCode".
        // getMovieCode checks for the "_MovieCode" suffix to tell a full id from a bare key.
        String id = MovieKey + "_" + merchantId+"_MovieCode";
        return id;
    }

    /**
     * 影码增加
     *
     * @param jMovieCode  保存的json对象
     * @param movieGroupId 影码组的ID
     * @param merchantId  商家Id
     * @param userId      创建人用户Id
     * @throws Exception
     */
    @Override
    public void addMovieCode(JSONObject jMovieCode, String movieGroupId, String merchantId, String userId) throws Exception {
        // A null object is ignored without error, so nothing is written to the list, the store or
        // the index queue.
        if (jMovieCode == null)
            return;
        String movieCode = jMovieCode.optString("movieCode");
        String id = getId(merchantId, movieCode);
        jMovieCode.put("id", id);
        // optInt returns 0 when pos is missing or not numeric, so those cases and an explicit 0
        // all become 100; the stored value is the string "100", which getInt in deleteMovieCode
        // still reads as 100.
        int pos = jMovieCode.optInt("pos");
        if (pos == 0) {
            jMovieCode.put("pos", "100");
            pos = 100;
        }

        long createTime = System.currentTimeMillis();
        jMovieCode.put("createUserId", userId);
        jMovieCode.put("createTime", String.valueOf(createTime));
        // 添加到影码列表
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // The list key is pos as a five-wide comparable string, so entries sort by pos;
        // deleteMovieCode rebuilds this key from the stored pos, which is why the stored pos must
        // not change afterwards.
        sObj.setKey(CommonTools.getComparableString(pos, 5));
        String listName = getMovieCodeListName(movieGroupId);
        // The list entry is added before the content is saved; if saving then throws, the list
        // holds an id with blank content, and getListDataByIds removes such entries when it reads
        // them.
        getList(listName).add(sObj);
        // 发布信息到FlexObjectFactory
        pigeon.getFlexObjectFactory().saveContent(id, jMovieCode.toString());
        // 添加索引到全文索引库
        addIndexingQue(id);
    }

    /**
     * Milliseconds are cut to whole seconds (12,345 ms becomes 12) before the 11-wide reversed key
     * is built; group and screen add and delete both call this on the same createTime, so their
     * keys match.
     */
    private String getKeyRevertTime(long dateTime) throws Exception {
        // 倒序
        return CommonTools.getRevertComparableString(dateTime / 1000L, 11);
    }

    /**
     * 影码修改
     *
     * @param jMovieCode  保存的json对象
     * @param userId      最后修改人用户Id
     * @throws Exception
     */
    @Override
    public void updateMovieCode(JSONObject jMovieCode, String userId) throws Exception {
        if (jMovieCode == null)
            return;
        // Only the stored content is replaced; the list entry made at add time keeps its original
        // pos key, so the stored pos is carried over to keep that key rebuildable at delete.
        String id = jMovieCode.optString("id");
        // The previous content is read only to copy pos; if nothing is stored, the caller's own
        // pos, if any, is saved as is.
        String old = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(old)) {
            JSONObject jOld = new JSONObject(old);
            if (jOld.has("pos")) {
                jMovieCode.put("pos", jOld.get("pos"));
            }
        }
        // The whole content is replaced, so createUserId and createTime survive only if the
        // caller's object still carries them.
        jMovieCode.put("lastModifierUserId", userId);
        jMovieCode.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jMovieCode.toString());
        // 添加索引到全文索引库
        addIndexingQue(id);
    }

    /**
     * 影码获取
     *
     * @param movieCode 影码或者信噪码，根据不同商家而定
     * @param merchantId   商家Id
     * @return 影码对象
     * @throws Exception
     */
    @Override
    public JSONObject getMovieCode(String movieCode, String merchantId) throws Exception {
        if (StringUtils.isBlank(movieCode))
            return null;
        // A value that already contains "_MovieCode" is used as the full id and merchantId is
        // ignored; otherwise "abc" with merchant "m1" is looked up as "abc_m1_MovieCode".
        String id = movieCode;
        if (movieCode.indexOf("_MovieCode") == -1) {
            id = getId(merchantId, movieCode);
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Blank content, such as content cleared by a delete, is reported as null rather than as
        // an empty object.
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    /**
     * 影码删除
     *
     * @param merchantId   商家id
     * @param movieCode 影码或者信噪码，根据不同商家而定
     * @return 是否删除成功
     * @throws Exception
     */
    @Override
    public boolean deleteMovieCode(String movieCode, String movieGroupId, String merchantId) throws Exception {
        // The code may be a bare key or a full id; if no content is found the method returns false
        // without touching the list.
        JSONObject jMovieCode = getMovieCode(movieCode, merchantId);
        if (jMovieCode == null)
            return false;
        String id = jMovieCode.optString("id");
        if (StringUtils.isBlank(id)) {
            return false;
        }

        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // getInt throws if pos is missing or not numeric; the key is rebuilt from the stored pos
        // so that it equals the one addMovieCode wrote for this id.
        sObj.setKey(CommonTools.getComparableString(jMovieCode.getInt("pos"), 5));
        String listName = getMovieCodeListName(movieGroupId);
        // The group id is not stored on the code, so the caller must pass the group the code was
        // added under, or a different list is touched.
        getList(listName).delete(sObj);
        // Content is cleared by saving null after the list entry is removed, and the id is then
        // queued for indexing, just as after an add or update.
        pigeon.getFlexObjectFactory().saveContent(id, null);
        // 添加索引到全文索引库
        addIndexingQue(id);
        return true;
    }

    @Override
    public String getMovieCodeListName(String movieGroupId) {
        // Each group has its own code list: group "g1" gives "g1_MovieCodes".
        return movieGroupId+"_MovieCodes";
    }

    @Override
    public ISortList getList(String listName) throws Exception {
        // Every list used in this class comes from the engine's list factory with true as the
        // second argument, either here or in getMovieCodeRecordList.
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public String addMovieCodeGroup(JSONObject jMovieCodeGroup, String merchantId, String columnId, String userId) throws Exception {
        if (jMovieCodeGroup == null)
            return null;

        String id = jMovieCodeGroup.optString("id");
        // A caller-supplied id is kept only when columnId is also non-blank; otherwise a new
        // "mcg_" id replaces it.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(columnId)) {
            id = getNewId();
        }
        jMovieCodeGroup.put("id", id);

        long createTime = System.currentTimeMillis();
        jMovieCodeGroup.put("createUserId", userId);
        jMovieCodeGroup.put("createTime", String.valueOf(createTime));

        // 添加到影码组列表
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // Groups are keyed by their creation time in reverse order, and deleteMovieCodeGroup
        // rebuilds the key from the stored createTime string.
        sObj.setKey(getKeyRevertTime(createTime));
        String listName = getMovieGroupListName(merchantId, columnId);
        getList(listName).add(sObj);

        // 发布信息到FlexObjectFactory
        pigeon.getFlexObjectFactory().saveContent(id, jMovieCodeGroup.toString());
        // Returns the id actually used, which may differ from the one passed in.
        return id;
    }

    @Override
    public void updateMovieCodeGroup(JSONObject jMovieCodeGroup, String userId) throws Exception {
        if (jMovieCodeGroup == null)
            return;
        // Only the content changes; the list entry and its createTime key stay as they are, so
        // createTime must remain in the saved object for a later delete to rebuild the key.
        String id = jMovieCodeGroup.optString("id");
        jMovieCodeGroup.put("lastModifierUserId", userId);
        jMovieCodeGroup.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jMovieCodeGroup.toString());
    }

    @Override
    public JSONObject getMovieCodeGroup(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    @Override
    public boolean deleteMovieCodeGroup(String id, String merchantId, String columnId) throws Exception {
        JSONObject jMovieCodeGroup = getMovieCodeGroup(id);
        if (jMovieCodeGroup == null)
            return false;
        // Nothing is removed unless the group exists and both id and columnId are non-blank.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(columnId)) {
            return false;
        }

        // optLong parses the stored string; a missing createTime gives 0, which produces a key
        // different from the one the add wrote.
        long createTime = jMovieCodeGroup.optLong("createTime");

        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(getKeyRevertTime(createTime));
        String listName = getMovieGroupListName(merchantId, columnId);
        getList(listName).delete(sObj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
        return true;
    }

    @Override
    public String getMovieGroupListName(String merchantId, String columnId) {
        // merchantId and columnId are joined without a separator: "m1" and "c2" give
        // "m1c2_MovieCodeGroup".
        return merchantId + columnId + "_MovieCodeGroup";
    }

    public String getNewId() throws Exception {
        // New group ids are "mcg_" followed by the engine's next id from the "MovieCodeGroup"
        // sequence.
        return "mcg_" + pigeon.getIdGenerator().getId("MovieCodeGroup");
    }
    @Override
    public void addScreen(JSONObject jScreen, String merchantId, String columnId, String userId) throws Exception {
        if (jScreen == null)
            return;

        String id = jScreen.optString("id");
        // Same id rule as for groups: a supplied id is kept only with a non-blank columnId,
        // otherwise a new "mvs_" id is drawn.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(columnId)) {
            id = getScreenNewId();
        }
        jScreen.put("id", id);

        long createTime = System.currentTimeMillis();
        jScreen.put("createUserId", userId);
        jScreen.put("createTime", String.valueOf(createTime));

        // 添加到影厅列表
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // Screens use the same reversed creation-time key as groups, rebuilt in deleteScreen from
        // the stored createTime.
        sObj.setKey(getKeyRevertTime(createTime));
        String listName = getScreenListName(merchantId, columnId);
        getList(listName).add(sObj);

        // 发布信息到FlexObjectFactory
        pigeon.getFlexObjectFactory().saveContent(id, jScreen.toString());
    }

    @Override
    public void updateScreen(JSONObject jScreen, String userId) throws Exception {
        if (jScreen == null)
            return;
        String id = jScreen.optString("id");
        jScreen.put("lastModifierUserId", userId);
        jScreen.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jScreen.toString());
    }

    @Override
    public JSONObject getScreen(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    @Override
    public boolean deleteScreen(String id, String merchantId, String columnId) throws Exception {
        // getMovieCodeGroup is a plain content read by id with no type check, so it returns the
        // screen's stored object as well.
        JSONObject jMovieCodeGroup = getMovieCodeGroup(id);
        if (jMovieCodeGroup == null)
            return false;
        if (StringUtils.isBlank(id) || StringUtils.isBlank(columnId)) {
            return false;
        }

        long createTime = jMovieCodeGroup.optLong("createTime");

        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(getKeyRevertTime(createTime));
        // The list name must come from the same merchantId and columnId that addScreen used.
        String listName = getScreenListName(merchantId, columnId);
        getList(listName).delete(sObj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
        return true;
    }

    @Override
    public String getScreenListName(String merchantId, String columnId) {
        // Screen lists follow the group naming: "m1" and "c2" give "m1c2_MovieScreen".
        return merchantId + columnId + "_MovieScreen";
    }

    public String getScreenNewId() throws Exception {
        return "mvs_" + pigeon.getIdGenerator().getId("MovieScreen");
    }


    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Hands the id to the indexing task's static queue; the same call is made whether the
        // content was added, changed or cleared.
        MovieCodeIndexingTask.addTaskQueue(objId);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, String listName) throws Exception {
        // An empty sortList returns a new empty Vector without touching the store.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        // The ids are taken from sortList in its order, so the overload below can pair content i
        // with sortList entry i.
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(sortList, objIds, listName);
    }

    //移除废影码. 当sortList 中存在无效影码的时候，就从列表中移除
    @Override
    public List<JSONObject> getListDataByIds(List<SortListObject> sortList, List<String> ids, String listName)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // All contents are fetched in one batch, and entry i of the result is treated as belonging
        // to sortList entry i.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) {
                // A blank entry deletes its list row and is skipped, so the result can be shorter
                // than sortList: three ids with the second one blank give two objects and one list
                // deletion.
                getList(listName).delete(sortList.get(i)); // 清除废的影码记录
                continue;
            } else {
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }
        }
        return result;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) {
                // Unlike the list-aware overload, a blank entry becomes a null placeholder so that
                // result index i still matches ids index i, and no list is changed.
                result.add(null);
                continue;
            } else {
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }
        }
        return result;
    }

    /**
     * Ajax Get 请求
     *
     * @param url   URL
     * @param param
     * @return 返回内容
     * @throws Exception
     */
    @Override
    public String ajaxGet(String url, String param) throws Exception {
        // A new client is created for each call; url is used only as the host, always on port 80
        // over http, and param becomes the request URI sent to that host.
        HttpClient client = new HttpClient();
        client.getHostConfiguration().setHost(url, 80, "http");
        HttpMethod method = getGetMethod(param);

        try {
            client.executeMethod(method);
            // When the server declares no charset, the body text is turned back into ISO-8859-1
            // bytes and then decoded with the platform default charset.
            Header contentType = method.getResponseHeader("Content-Type");
            String response;
            if (contentType != null && contentType.getValue() != null
                    && contentType.getValue().toLowerCase().indexOf("charset") != -1) {
                response = method.getResponseBodyAsString();
            } else {
                response = new String(method.getResponseBodyAsString().getBytes("8859_1"));
            }
            return response;
        } finally {
            // The connection is released in finally, whether the call succeeds or executeMethod or
            // the body read throws.
            method.releaseConnection();
        }
    }

    @Override
    public String getKeyNumber(String key) throws Exception {
        // Key numbers are stored under the key plus "_movieKey", apart from the "_moviePassword"
        // entries, so one key can hold one value of each.
        String id = key + "_movieKey";
        return pigeon.getFlexObjectFactory().getContent(id);
    }

    @Override
    public void saveKeyNumber(String key, String number) throws Exception {
        String id = key + "_movieKey";
        pigeon.getFlexObjectFactory().saveContent(id, number);
    }

    @Override
    public void add2MovieCodeRecordList(String objId) {
        // Any exception from getting or adding to the list is caught and dropped, so callers never
        // see a failure from this method.
        try {
            SortListObject sobj = new SortListObject();
            // The object id is always "100" and objId goes into the key, so records are ordered by
            // objId within the one shared list.
            sobj.setObjid("100");
            sobj.setKey(objId);
            getMovieCodeRecordList().add(sobj);
        } catch (Exception e) {
        }
    }

    @Override
    public ISortList getMovieCodeRecordList() throws Exception {
        String listName = getMovieCodeRecordListName();
        return pigeon.getListFactory().getList(listName, true);
    }

    public String getMovieCodeRecordListName() throws Exception {
        // The name is fixed, so a single record list is shared across all merchants and groups.
        return "AllMovieCodeRecords";
    }

    @Override
    public String getPasswordNumber(String key) throws Exception {
        // Password numbers use the "_moviePassword" suffix and the same store as the key numbers
        // above.
        String id = key + "_moviePassword";
        return pigeon.getFlexObjectFactory().getContent(id);
    }

    @Override
    public void savePasswordNumber(String key, String number) throws Exception {
        String id = key + "_moviePassword";
        pigeon.getFlexObjectFactory().saveContent(id, number);
    }

    private static HttpMethod getGetMethod(String param) {
        // Prepare HTTP get method
        HttpMethod method = new GetMethod(param);
        return method;
    }

    private static HttpMethod getPostMethod() {
        // Prepare HTTP post method
        PostMethod post = new PostMethod("/simcard.php");
        NameValuePair simcard = new NameValuePair("simcard", "1330227");
        post.setRequestBody(new NameValuePair[]{simcard});
        return post;
    }

}
