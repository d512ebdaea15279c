/*
 * Stores style sheet records as JSON strings in the pigeon content store under ids of the form
 * "css_<n>", and indexes them in sorted lists. Each index entry pairs the id with a key built from
 * the record's createTime. Delete rebuilds that key from the stored createTime to find the entry,
 * so createTime must not change after adding. addCascadingStyleSheet indexes a record in the
 * default list and in its named list if it has one, while addCascadingStyle indexes only in the
 * given named list.
 */
package net.taltevan.isone.modules.printtemplate.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.printtemplate.ICascadingStyleSheetService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCascadingStyleSheetService implements ICascadingStyleSheetService {
    IPigeonEngine pigeon;

    @Override
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addCascadingStyleSheet(JSONObject jCascadingStyleSheet) throws Exception {
        String id = jCascadingStyleSheet.optString("id");
        // A blank id and "0" both count as new, so callers can pass either to get a fresh id.
        if (StringUtils.isBlank(id) || id.equals("0")) {
            id = getNewId();
        }
        jCascadingStyleSheet.put("id", id);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        long time = System.currentTimeMillis();
        jCascadingStyleSheet.put("createTime", String.valueOf(time));
        sobj.setKey(getPosKeyRevertCreateTime(time, 100));
        if (StringUtils.isNotBlank(jCascadingStyleSheet.optString("listName"))) {
            getListByName(jCascadingStyleSheet.optString("listName")).add(sobj);
        }
        // The record goes into the default list in every case, after the optional named list.
        getList().add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jCascadingStyleSheet.toString());
        return id;

    }

    @Override
    public ISortList getList() throws Exception {
        String listName = "cascadingstylesheet_defaultlist";
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public ISortList getListByName(String listName) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns at once without a store call.
        if (ids.size() == 0) return result;
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, blank content becomes a null entry instead of being dropped, so
                // the result has one entry per returned content.
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    /**
     * Overwrites the content under the record's "id" without touching either list, so the sort
     * keys stay tied to the original createTime. A missing "id" makes getString throw.
     */
    public void updateaddCascadingStyleSheet(JSONObject jaddCascadingStyleSheet) throws Exception {
        pigeon.getFlexObjectFactory().saveContent(
                jaddCascadingStyleSheet.getString("id"),
                jaddCascadingStyleSheet.toString());
    }

    @Override
    public JSONObject getCascadingStyleSheet(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        } else {
            return new JSONObject(s);
        }
    }


    @Override
    public void addCascadingStyle(JSONObject object, String listName) throws Exception {
        String id = getNewId();
        object.put("id", id);
        long currentTime = System.currentTimeMillis();

        object.put("createTime", String.valueOf(currentTime));
        // listName is saved on the record so that delete can find the named list. This path never
        // adds to the default list.
        object.put("listName", listName);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));
        getListByName(listName).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, object.toString());
    }

    @Override
    public void deleteaddCascadingStyleSheet(String id) throws Exception {
        JSONObject jObj = getCascadingStyleSheet(id);
        if (jObj == null) {
            return;
        }

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);

        long currentTime = jObj.optLong("createTime");
        sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));

        if (StringUtils.isNotBlank(jObj.optString("listName"))) {
            getListByName(jObj.optString("listName")).delete(sobj);
        }
        // The default list is asked to delete the entry even for records that were added only to a
        // named list.
        getList().delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, null);

    }

    @Override
    public String getNewId() throws Exception {
        String id = "css_" + pigeon.getIdGenerator().getId("cascadingstylesheet");
        return id;
    }

    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        // Milliseconds are cut to whole seconds, so 5999 becomes 5. Two records added within the
        // same second with pos 100 therefore get equal keys and differ only by id.
        long time = createTime / 1000;
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
        return key;

    }

}
