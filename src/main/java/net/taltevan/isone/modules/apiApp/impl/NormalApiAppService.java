/*
 * Keeps API app records as JSON strings in the pigeon flex-object store under apiAppKey plus
 * "_ApiApp". A single list named "ApiApps" indexes them by a key derived from creation time in
 * seconds. Adding stamps the id, creator and createTime, adds the list entry, then saves the
 * record. Deleting reads the record back, rebuilds the same key from the stored createTime,
 * removes the entry and overwrites the content with null. One bulk loader prunes list entries
 * whose content is blank; the other keeps null placeholders.
 */
package net.taltevan.isone.modules.apiApp.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.apiApp.IApiAppService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalApiAppService implements IApiAppService {

    /**
     * Must be injected through setPigeon before any storage call.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getId(String apiAppKey) throws Exception {
        // Callers pass the bare key; the "_ApiApp" suffix is added only here, including for
        // getApiApp and deleteApiApp.
        String id = apiAppKey + "_ApiApp";
        return id;
    }

    public void addApiApp(String apiAppKey, JSONObject jApiApp, String userId) throws Exception {
        if (StringUtils.isBlank(apiAppKey)) {
            return;
        }
        String id = getId(apiAppKey);
        jApiApp.put("id", id);
        long createTime = System.currentTimeMillis();
        jApiApp.put("createUserId", userId);
        // Stored as a string of milliseconds; deleteApiApp reads it back with optLong, where a
        // missing value gives 0.
        jApiApp.put("createTime", String.valueOf(createTime));
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(getKeyRevertTime(createTime));
        getList().add(sObj);//以时间作为key，降序
        pigeon.getFlexObjectFactory().saveContent(id, jApiApp.toString());
    }

    private String getKeyRevertTime(long dateTime) throws Exception {
        // Milliseconds become whole seconds before the key is built (5,000 ms gives 5). Add and
        // delete must pass the same createTime to produce the same key.
        return CommonTools.getRevertComparableString(dateTime / 1000, 11);
    }

    /**
     * 更新ApiApp
     * 记录最后修改人和最后修改时间后保存
     */
    public void updateApiApp(String apiAppKey, JSONObject jApiApp, String userId) throws Exception {
        if (StringUtils.isBlank(apiAppKey)) {
            return;
        }
        String id = getId(apiAppKey);
        // The whole content is replaced, so the caller's JSON must keep "id" and "createTime".
        // Without "id" deleteApiApp returns false, and a changed createTime yields a list key that
        // no longer matches.
        jApiApp.put("lastModifierUserId", userId);
        jApiApp.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jApiApp.toString());
    }

    public JSONObject getApiApp(String subApiApp) throws Exception {
        if (StringUtils.isBlank(subApiApp)) {
            return null;
        }
        String id = getId(subApiApp);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }


    public boolean deleteApiApp(String subApiApp) throws Exception {
        JSONObject jApiApp = getApiApp(subApiApp);
        if (jApiApp == null) {
            return false;
        }
        // The id is taken from the stored JSON, not recomputed from the key.
        String id = jApiApp.optString("id");
        if (StringUtils.isBlank(id)) {
            return false;
        }
        long createTime = jApiApp.optLong("createTime");
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(getKeyRevertTime(createTime));
        getList().delete(sObj);//以时间作为key，降序
        pigeon.getFlexObjectFactory().saveContent(id, null);
        return true;
    }

    public ISortList getList() throws Exception {
        String listName = "ApiApps";
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<JSONObject> getListData(List<SortListObject> sortList) throws Exception {
        // Returns early on an empty list, so no bulk fetch is made.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);//取所有ID
        return getListDataByIds(sortList, objIds);
    }

    public List<JSONObject> getListDataByIds(List<SortListObject> sortList, List<String> ids) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // Contents come back at the same positions as ids. A blank at position i deletes
        // sortList.get(i), so both lists must share length and order.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) { //删除无效的数据
                //内容为空说明此数据无效，直接从列表删除
                getList().delete(sortList.get(i));
            } else {
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }
        }
        return result;
    }

    public List<JSONObject> getListDataByIds(List<String> ids) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            // Null placeholders keep the result aligned with ids, unlike the other overload, which
            // drops blanks and prunes the list.
            if (StringUtils.isBlank(s)) { //无效的数据以null占位
                result.add(null);
            } else {
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }
        }
        return result;
    }
}
