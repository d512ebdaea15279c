/*
 * Manages a tree of file columns. Each column is a JSON object saved as content under its id in
 * the pigeon flex object store. Each parent keeps its children in a sorted list named after it
 * with a _children suffix, and each entry holds the child id and a key derived from the child's
 * pos. Content and list entries are written separately, so adds, deletes and moves must keep the
 * two in step. Merchant roots, library roots and year, month and day columns are created lazily
 * the first time they are requested.
 */
package net.taltevan.isone.modules.filemanagement.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.filemanagement.IFileColumnService;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalFileColumnService implements IFileColumnService {
    IPigeonEngine pigeon;
    public IPigeonEngine getPigeon() {
        return pigeon;
    }
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
    /**
     * Id of a merchant's top column: m1 gives m1_FileColumnRoot. The same id names its content
     * and, with _children appended, its child list.
     */
    public String getDefaultFileColumnRootId(String merchantId) throws Exception {
        return merchantId + "_FileColumnRoot";
    }
    public ISortList getChildren(String fileColumnId) throws Exception {
        String childList = fileColumnId + "_children";
        return pigeon.getListFactory().getList(childList, true);
    }
    /**
     * Reads the children in list order with one bulk content fetch, which drops entries whose
     * content is blank. Each remaining child then costs one more list lookup to set hasChildren,
     * and a blank merchantId is filled with head_merchant. The id field must be a string or the
     * cast fails.
     */
    public List<JSONObject> getChildrenObjects(String fileColumnId) throws Exception {
        ISortList sortList = getChildren(fileColumnId);
        List<SortListObject> list = sortList.getRange(0, -1);
        List<JSONObject> children = getListData(list, false);
        List records = new ArrayList();
        for (JSONObject jColumn : children) {
            String id = (String) jColumn.get("id");
            ISortList hasChildren = getChildren(id);
            if (hasChildren.getSize() > 0) {
                jColumn.put("hasChildren", true);
            } else {
                jColumn.put("hasChildren", false);
            }
            String mid = jColumn.optString("merchantId");
            if (StringUtils.isBlank(mid)) {
                jColumn.put("merchantId", "head_merchant");
            }
            records.add(jColumn);
        }

        return records;
    }

    /**
     * Fetches each child's content one at a time, so dangling entries can be found and pruned.
     */
    public List<JSONObject> getAllColumnChildren(String fileColumnId) throws Exception {
        ISortList slist = getChildren(fileColumnId);
        List<SortListObject> lst = slist.getRange(0, -1);
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getFileColumn(colId);
            // List entries whose column content no longer exists are pruned from the parent list
            // while reading, except the shared column, whose content head_merchant writes later.
            if (jcolumn == null) {
                if (!"head_merchant_FilePublicColumnRoot".equals(colId)) {
                    slist.delete(sobj);
                }
                continue;
            }
            result.add(jcolumn);
        }
        return result;
    }

    public JSONObject getFileColumn(String fileColumnId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(fileColumnId);
        // Blank or absent content returns null, and the rest of this class uses that as the test
        // for whether a column exists.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public String addFileColumn(String parentId, String name) throws Exception {
        JSONObject jFileColumn = new JSONObject();
        jFileColumn.put("name", name);
        return addFileColumn(parentId, jFileColumn);
    }

    /**
     * Fills in the passed object itself: a blank id gets a new fc_ id, a missing or zero pos
     * becomes 100, and parentId is set, so callers can read the id from their own object
     * afterwards. For example, {name: a} added under p becomes {name: a, id: fc_<n>, pos: 100,
     * parentId: p}.
     */
    public String addFileColumn(String parentId, JSONObject jFileColumn) throws Exception {
        String id = jFileColumn.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewFileColumnId();
        }
        jFileColumn.put("id", id);

        int pos = jFileColumn.optInt("pos");
        if (pos == 0) {
            jFileColumn.put("pos", 100);
            pos = 100;
        }
        jFileColumn.put("parentId", parentId);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteFileColumn and moveFileColumn rebuild this key from the stored pos, so it has to
        // be derived the same way here.
        sobj.setKey(CommonTools.getComparableString(pos, 10));
        getChildren(parentId).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jFileColumn.toString());
        return id;
    }



    /**
     * Saves a root with only an id and pos, then adds head_merchant_FilePublicColumnRoot to its
     * children with a key built from pos 1. The shared column's content is written only for
     * head_merchant. Other merchants get just the list entry, which getAllColumnChildren does not
     * prune.
     */
    private JSONObject addDefaultFileColumn(String merchantId) throws Exception {
        String id = getDefaultFileColumnRootId(merchantId);
        JSONObject defaultColumn = new JSONObject();
        defaultColumn.put("id", id);
        defaultColumn.put("pos", 100);
        pigeon.getFlexObjectFactory().saveContent(id, defaultColumn.toString());
        String publicColumnId = "head_merchant_FilePublicColumnRoot";
        if(merchantId.equals("head_merchant")){
            JSONObject publicColumn = new JSONObject();
            publicColumn.put("id", publicColumnId);
            publicColumn.put("merchantId", "head_merchant");
            publicColumn.put("pos", 1);
            publicColumn.put("name", "共享文件");
            pigeon.getFlexObjectFactory().saveContent(publicColumnId, publicColumn.toString());
            SortListObject sobj = new SortListObject();
            sobj.setObjid(publicColumnId);
            sobj.setKey(CommonTools.getComparableString(1, 10));
            getChildren(id).add(sobj);
        }else{
            SortListObject sobj = new SortListObject();
            sobj.setObjid(publicColumnId);
            sobj.setKey(CommonTools.getComparableString(1, 10));
            getChildren(id).add(sobj);
        }
        return defaultColumn;
    }

    public JSONObject getDefaultFileColumn(String merchantId) throws Exception {
        String id = getDefaultFileColumnRootId(merchantId);
        JSONObject fileColumn = getFileColumn(id);
        if (fileColumn == null) {
            fileColumn = addDefaultFileColumn(merchantId);
        }
        return fileColumn;

    }

    /**
     * Returns today's day column under a library root for the type: m1 and localImport give
     * m1_localImport_FileColumnRoot. That root is created on first use with the type's label as
     * its name and pos 100, and is listed under the merchant root id. The date chain below it is
     * found or created on every call.
     */
    public JSONObject getFileColumnByCurrentTime(String merchantId, String type) throws Exception {
        String defaultFileColumnRootId = getDefaultFileColumnRootId(merchantId);
        String id = merchantId + "_" + type + "_FileColumnRoot";
        JSONObject fileColumn = getFileColumn(id);
        if (fileColumn == null) {
            // valueOf throws IllegalArgumentException when type does not exactly match a constant
            // name (case matters), and NullPointerException when type is null.
            FileColumnType fileColumnType = FileColumnType.valueOf(type);
            if (fileColumnType == null) {
                throw new Exception("对接文件库类型不存在");
            } else {
                fileColumn = new JSONObject();
                fileColumn.put("id", id);
                fileColumn.put("name", fileColumnType.getDesc());
                fileColumn.put("pos", 100);
                pigeon.getFlexObjectFactory().saveContent(id, fileColumn.toString());
                SortListObject sobj = new SortListObject();
                sobj.setObjid(id);
                sobj.setKey(CommonTools.getComparableString(100, 10));
                getChildren(defaultFileColumnRootId).add(sobj);
            }
        }

        return checkAndAddFileColumn(id);
    }

    /**
     * Uses the current time in the JVM default zone. The month is shifted up from Calendar's
     * 0-based value, and neither month nor day is zero-padded, so day nine is named 9. Each level
     * is looked up by name under the one before it.
     */
    private JSONObject checkAndAddFileColumn(String parentId) throws Exception {

        // 当前年月日
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

        JSONObject yearColumn = autoAddFileColumn(parentId, year);
        JSONObject monthColumn = autoAddFileColumn(yearColumn.optString("id"), month);
        return autoAddFileColumn(monthColumn.optString("id"), day);
    }

    /**
     * Returns the first child whose name matches exactly; otherwise it adds a child with a
     * generated fc_ id and pos 100. The new object already carries id and parentId, because
     * addFileColumn writes them into it, and checkAndAddFileColumn needs that id to go one level
     * down.
     */
    private JSONObject autoAddFileColumn(String parentId, String name) throws Exception {
        ISortList list = getChildren(parentId);
        List<SortListObject> sortList = list.getRange(0, -1);
        List<JSONObject> children = getListData(sortList, false);
        for (JSONObject jColumn : children) {
            if (jColumn.optString("name").equals(name)) {
                return jColumn;
            }
        }
        JSONObject jFileColumn = new JSONObject();
        jFileColumn.put("name", name);
        addFileColumn(parentId, jFileColumn);
        return jFileColumn;
    }

    /**
     * The loco root id for m1 is m1_LocoFileColumnRoot. It is added under the merchant root, which
     * getDefaultFileColumn creates first if needed.
     */
    private JSONObject addDefaultLocoFileColumn(String merchantId) throws Exception {
        String id = merchantId + "_LocoFileColumnRoot";
        JSONObject defaultColumn = new JSONObject();
        defaultColumn.put("id", id);
        defaultColumn.put("name", "火车信息采集");
        defaultColumn.put("pos", 100);
        JSONObject jRoot = getDefaultFileColumn(merchantId);
        String rootId = jRoot.optString("id");
        addFileColumn(rootId, defaultColumn);
        return defaultColumn;
    }

    public JSONObject getDefaultLocoFileColumn(String merchantId) throws Exception {
        String id = merchantId + "_LocoFileColumnRoot";
        JSONObject fileColumn = getFileColumn(id);
        if (fileColumn == null) {
            fileColumn = addDefaultLocoFileColumn(merchantId);
        }
        return fileColumn;
    }

    /**
     * Builds the date chain from the given time using fixed ids instead of name lookup: columnId c
     * gives c_<year>, then c_<year>_<month>, then c_<year>_<month>_<day>, with month and day
     * unpadded. Each level is created only when its content is missing, and the day id is returned
     * whether it was found or created.
     */
    public String getLocoFileDateColumnId(long time, String columnId) throws Exception {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String returnId = null;
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        String yearId = columnId + "_" + year;
        String monthId = yearId + "_" + month;
        String dayId = monthId + "_" + day;
        JSONObject jYear = getFileColumn(yearId);
        if (jYear == null) {
            JSONObject tempJSON = new JSONObject();
            tempJSON.put("id", yearId);
            tempJSON.put("name", year);
            addFileColumn(columnId, tempJSON);
        }
        JSONObject jMonth = getFileColumn(monthId);
        if (jMonth == null) {
            JSONObject tempJSON = new JSONObject();
            tempJSON.put("id", monthId);
            tempJSON.put("name", month);
            addFileColumn(yearId, tempJSON);
        }
        JSONObject jDay = getFileColumn(dayId);
        if (jDay == null) {
            JSONObject tempJSON = new JSONObject();
            tempJSON.put("id", dayId);
            tempJSON.put("name", day);
            returnId = addFileColumn(monthId, tempJSON);
        } else {
            returnId = jDay.optString("id");
        }
        return returnId;

    }

    /**
     * New column ids are fc_ followed by the next value of the FileColumn sequence.
     */
    public String getNewFileColumnId() throws Exception {
        return "fc_" + pigeon.getIdGenerator().getId("FileColumn");
    }

    /**
     * A missing column is left alone. Otherwise the parent's entry is removed using a key rebuilt
     * from the stored pos, which getInt requires to be present, and the column's content is saved
     * as null. The column's own children list is not touched.
     */
    public void deleteFileColumn(String columnId) throws Exception {
        JSONObject fileColumn = getFileColumn(columnId);
        if (fileColumn == null) {
            return;
        }
        String parentId = fileColumn.optString("parentId");
        if (parentId != null) {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(CommonTools.getComparableString(fileColumn.getInt("pos"), 10));
            getChildren(parentId).delete(sobj);
            pigeon.getFlexObjectFactory().saveContent(columnId,null);
        }
    }

    /**
     * Overwrites the content only. The parent's list entry keeps its old key, so changing pos or
     * parentId here neither reorders nor moves the entry.
     */
    public void updateFileColumn(JSONObject jFileColumn) throws Exception {
        String id = jFileColumn.optString("id");
        pigeon.getFlexObjectFactory().saveContent(id, jFileColumn.toString());
    }

    /**
     * Returns the moved column as a JSON string, or null when it has no content. getString throws
     * when the column has no parentId, as with the roots this class saves.
     */
    public String moveFileColumn(String columnId, String toColunmId) throws Exception {
        JSONObject column = getFileColumn(columnId);
        if (column == null) {
            return null;
        }
        String parentId = column.getString("parentId");
        SortListObject sobj = new SortListObject();
        sobj.setKey(CommonTools.getComparableString(column.getInt("pos"), 10));
        sobj.setObjid(columnId);
        ISortList fromList = getChildren(parentId);
        ISortList toList = getChildren(toColunmId);
        // The key built from the current pos is used for the target list, so the column keeps its
        // pos order under the new parent. Its content is saved between the delete and the add.
        SortListObject oldEntry = null;
        // The real entry is found by id, so it is deleted even if its stored key differs from the
        // rebuilt one. The rebuilt entry is the fallback.
        for (SortListObject entry : fromList.getRange(0, -1)) {
            if (columnId.equals(entry.getObjid())) {
                oldEntry = entry;
                break;
            }
        }
        fromList.delete(oldEntry != null ? oldEntry : sobj);
        column.put("parentId", toColunmId);
        pigeon.getFlexObjectFactory().saveContent(columnId, column.toString());
        toList.add(sobj);
        return column.toString();
    }

    /**
     * Movie column, for example m1_MovieFile, created once with pos 1000. The merchant root is
     * ensured first because its id becomes the parent.
     */
    public JSONObject getMovieColumn(String merchantId) throws Exception {
        JSONObject jDefaultFileColumn = getDefaultFileColumn(merchantId);
        String movieColumnId = merchantId + "_MovieFile";
        JSONObject jFileColumn =getFileColumn(movieColumnId);
        if(jFileColumn==null){
            jFileColumn  = new JSONObject();
            jFileColumn.put("id",movieColumnId);
            jFileColumn.put("name", "影院文件");
            jFileColumn.put("pos",1000);
            addFileColumn(jDefaultFileColumn.optString("id"), jFileColumn);

        }
        return jFileColumn;

    }

    /**
     * Video column, for example m1_VideoFile, created once with pos 1000 under the merchant root.
     */
    public JSONObject getVideoColumn(String merchantId) throws Exception {
        JSONObject jDefaultFileColumn = getDefaultFileColumn(merchantId);
        String videoColumnId = merchantId + "_VideoFile";
        JSONObject jFileColumn =getFileColumn(videoColumnId);
        if(jFileColumn==null){
            jFileColumn  = new JSONObject();
            jFileColumn.put("id",videoColumnId);
            jFileColumn.put("name", "视频文件");
            jFileColumn.put("pos",1000);
            addFileColumn(jDefaultFileColumn.optString("id"), jFileColumn);

        }
        return jFileColumn;

    }
    /**
     * Fetches all contents in one call. With keepNull there is one slot per id, null for blank
     * content. Without it blanks are dropped, so positions no longer line up with the ids.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        JSONObject jObj = null;
        for (String s : lists) {
            if (StringUtils.isBlank(s)){
                if(keepNull){
                    result.add(null);
                }
                continue;
            }

            jObj = new JSONObject(s);
            result.add(jObj);
        }
        return result;
    }

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // An empty list returns a new empty result without calling the store.
        if (sortList.size() == 0) {
            return new ArrayList<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);

        return getListDataByIds(objIds, keepNull);
    }
}
