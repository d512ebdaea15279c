/*
 * Stores each domain as a JSON string in the pigeon flex-object store under the id domainKey +
 * "_domain". It indexes each record in the sort list named "Domains", keyed by creation time in
 * seconds. addDomain writes both the list entry and the content, deleteDomain removes both, and
 * updateDomain rewrites the content only. List reads fetch contents by id, then either drop list
 * entries whose content is blank or return null in their place. setPigeon must be called before
 * any storage method.
 */
package net.taltevan.isone.modules.domain.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDomainService extends AbstractDomain {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Example: "shop" gives "shop_domain". getDomain and deleteDomain apply the same suffix to a
     * sub-domain, so the sub-domain must equal the domain key for a record to be found.
     */
    public String getId(String domainKey) throws Exception {
        return domainKey + "_domain";
    }

    public void addDomain(String domainKey, JSONObject jDomain, String userId) throws Exception {
        // A blank key is ignored silently and nothing is written.
        if (StringUtils.isBlank(domainKey)) {
            return;
        }

        String id = getId(domainKey);
        // The caller's jDomain is modified in place, gaining id, createUserId and createTime.
        jDomain.put("id", id);
        long createTime = System.currentTimeMillis();
        jDomain.put("createUserId", userId);
        // createTime is kept so deleteDomain can rebuild the same list key from it.
        jDomain.put("createTime", String.valueOf(createTime));

        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // The list entry is added before the content is saved. A list entry without content is
        // pruned later by getListDataByIds(sortList, ids).
        sObj.setKey(getKeyRevertTime(createTime));
        getList().add(sObj);

        pigeon.getFlexObjectFactory().saveContent(id, jDomain.toString());
    }

    private String getKeyRevertTime(long dateTime) throws Exception {
        // Milliseconds are cut to whole seconds, so two adds in the same second get the same key
        // and differ only by objid.
        return CommonTools.getRevertComparableString(dateTime/1000, 11);
    }

    public void updateDomain(String domainKey, JSONObject jDomain, String userId) throws Exception {
        if (StringUtils.isBlank(domainKey)) {
            return;
        }
        // Neither the list nor createTime is touched. Nothing here merges jDomain with the
        // existing record, so the caller should pass the whole record.
        String id = getId(domainKey);
        jDomain.put("lastModifierUserId", userId);
        jDomain.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

        pigeon.getFlexObjectFactory().saveContent(id, jDomain.toString());
    }

    public JSONObject getDomain(String subDomain) throws Exception {
        // A blank sub-domain and blank stored content both give null.
        if (StringUtils.isBlank(subDomain)) {
            return null;
        }
        String id = getId(subDomain);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    public boolean deleteDomain(String subDomain) throws Exception {
        JSONObject jDomain = getDomain(subDomain);
        if (jDomain == null) {
            return false;
        }

        // The stored id is used rather than recomputed, so a record without an id is not deleted.
        String id = jDomain.optString("id");
        if (StringUtils.isBlank(id)) {
            return false;
        }

        // optLong parses the stored string. A missing createTime gives 0, which builds a key
        // different from the one added.
        long createTime = jDomain.optLong("createTime");
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(getKeyRevertTime(createTime));
        getList().delete(sObj);

        // The list entry is removed first, then the content is cleared by saving null.
        pigeon.getFlexObjectFactory().saveContent(id, null);
        return true;
    }

    public ISortList getList() throws Exception {
        String listName = "Domains";
        // The list is fetched by name on each call; nothing is cached here.
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<JSONObject> getListData(List<SortListObject> sortList) throws Exception {
        // An empty sortList returns an empty Vector without touching the store.
        if (sortList.size() == 0) return new Vector<JSONObject>();

        List<String> objIds = Util.getIds(sortList);

        return getListDataByIds(sortList, objIds);
    }

    public List<JSONObject> getListDataByIds(List<SortListObject> sortList, List<String> ids) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) return result;

        // Index i is used for both contents and sortList, so this relies on getContents returning
        // one entry per id in the same order, with ids aligned to sortList.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) {
                //the object does not exist. may be deleted. then delete the sort list record.same as sort list.
                getList().delete(sortList.get(i));
            } else {
                //add into the result.
                JSONObject jObj = new JSONObject(s);
                // When entries are pruned the result is shorter than ids.
                result.add(jObj);
            }
        }
        return result;
    }

    public List<JSONObject> getListDataByIds(List<String> ids) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) return result;

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) {
                //the object does not exist. may be deleted.
                result.add(null);
            } else {
                // Because null is kept for missing records, result.get(i) always matches
                // ids.get(i).
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }
        }
        return result;
    }
}
