/*
 * Stores preset reply columns and reply templates as JSON strings in the pigeon engine's content
 * store, keyed by generated ids, and records which items belong where in sorted lists named from
 * the parent id: "<columnId>_children" for sub-columns and "replyTemp_<columnId>" for templates.
 * Writes touch both the content and the list. Reads walk a list and load each entry's content,
 * pruning entries whose content is gone. The engine must be set through setPigeon before any other
 * method runs, since each of them reaches the store, lists or id generator through it.
 */
package net.taltevan.isone.modules.message.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.message.IPresetReplyTempService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPresetReplyService implements IPresetReplyTempService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Builds the root column for the given mid with only an id and an integer pos of 100
     * (addToColumn stores pos as the string "100"), persists it, and returns it.
     */
    private JSONObject addDefaultTempColumn(String mid) throws Exception {
        String id = "presetReply_" + mid;
        JSONObject defaultColumn = new JSONObject();
        defaultColumn.put("id", id);
        defaultColumn.put("pos", 100);
        pigeon.getFlexObjectFactory().saveContent(id, defaultColumn.toString());
        return defaultColumn;
    }

    @Override
    public JSONObject getDefaultTempColumn(String mid) throws Exception {
        String id = "presetReply_" + mid;
        JSONObject fileColumn = getReplyColumn(id);
        if (fileColumn == null) {
            fileColumn = addDefaultTempColumn(mid);
        }
        return fileColumn;
    }

    @Override
    public JSONObject getReplyColumn(String columnId) throws Exception {
        String content = pigeon.getFlexObjectFactory().getContent(columnId);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    @Override
    public JSONObject addToColumn(String parentId, String name) throws Exception {
        String id = getNewColumnId();
        JSONObject col = new JSONObject();
        col.put("name", name);
        col.put("id", id);
        col.put("pos", "100");
        col.put("parentId", parentId);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
        getChildren(parentId).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, col.toString());
        return col;
    }

    @Override
    public ISortList getChildren(String columnId) throws Exception {
        // The children list name is the column id plus "_children", e.g.
        // "replyTemp_col_7_children"; the true flag is passed to the list factory on every lookup.
        String childList = columnId + "_children";
        return pigeon.getListFactory().getList(childList, true);
    }

    @Override
    public List<JSONObject> listChildren(String colId) throws Exception {
        ISortList slist = getChildren(colId);
        List<SortListObject> olist = slist.getRange(0, (int) slist.getSize());
        List<JSONObject> children = new ArrayList<JSONObject>();
        for (SortListObject obj : olist) {
            JSONObject colObj = getReplyColumn(obj.getObjid());
            if (colObj == null) {
                slist.delete(obj);
                continue;
            }
            children.add(colObj);
        }
        return children;
    }

    @Override
    public void updateTempColumn(JSONObject jFileColumn) throws Exception {
        String id = jFileColumn.optString("id");
        pigeon.getFlexObjectFactory().saveContent(id, jFileColumn.toString());
    }

    @Override
    public void deleteTempColumn(String columnId) throws Exception {
        JSONObject column = getReplyColumn(columnId);
        if (column == null) {
            return;
        }
        String parentId = column.optString("parentId");
        if (parentId != null) {
            // Rebuilds an entry with the same id and the fixed key used by addToColumn so the list
            // can match it for deletion, then clears the stored content.
            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
            getChildren(parentId).delete(sobj);
            pigeon.getFlexObjectFactory().saveContent(columnId, null);
        }
    }

    @Override
    public ISortList getTemps(String columnId) throws Exception {
        // Templates of a column live in a list named "replyTemp_" plus the column id, e.g.
        // "replyTemp_replyTemp_col_7".
        String listName = "replyTemp_" + columnId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> listTemps(String colId) throws Exception {
        ISortList iList = getTemps(colId);
        List<SortListObject> olist = iList.getRange(0, (int) iList.getSize());
        List<JSONObject> temps = new ArrayList<JSONObject>();
        for (SortListObject obj : olist) {
            JSONObject colObj = getReplyColumn(obj.getObjid());
            if (colObj == null) {
                iList.delete(obj);
                continue;
            }
            temps.add(colObj);
        }
        return temps;
    }

    @Override
    public String saveTemp(JSONObject temp) throws Exception {
        String colId = temp.optString("columnId");
        String id = temp.optString("id");
        boolean add = false;
        if (id == null || id.length() == 0) {
            id = getNewTempId();
            add = true;
            temp.put("id", id);
        }
        pigeon.getFlexObjectFactory().saveContent(id, temp.toString());
        if (add) {
            SortListObject obj = new SortListObject();
            obj.setObjid(id);
            obj.setKey(CommonTools.getRevertComparableString(100L, 10));
            getTemps(colId).add(obj);
        }
        return id;
    }

    @Override
    public void delTemp(String colId, String tempId) throws Exception {
        // Clears the content first, then removes the list entry matched by id and the same fixed
        // key that saveTemp used.
        pigeon.getFlexObjectFactory().saveContent(tempId, null);
        SortListObject obj = new SortListObject();
        obj.setObjid(tempId);
        obj.setKey(CommonTools.getRevertComparableString(100L, 10));
        getTemps(colId).delete(obj);
    }

    private String getNewTempId() throws Exception {
        // Template ids use the "replyTemp_" prefix, which column ids ("replyTemp_col_") also start
        // with.
        return "replyTemp_" + pigeon.getIdGenerator().getId("replyTemp");
    }

    public String getNewColumnId() throws Exception {
        return "replyTemp_col_" + pigeon.getIdGenerator().getId("replyTempColumn");
    }
}
