/*
 * Keeps recommendation records as JSON strings in the pigeon flex object store and indexes them in
 * sorted lists. Each list is named from the merchant, an optional column, the object id and the
 * object type. A parallel set of "ready" records works the same way, with an "rcmd_" id prefix and
 * a "_ReadyCommends" list suffix. Each list key is the record's pos padded to width 5. Adding
 * saves the content and then inserts the entry; deleting reads the stored pos to rebuild the key,
 * removes the entry and then clears the content. The four-argument overloads pass a null columnId,
 * which selects the list name without a column segment.
 */
package net.taltevan.isone.modules.commend.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.commend.ICommendService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCommendService implements ICommendService {

    /**
     * Provides the content store, the list factory and the id generator; it must be set before any
     * other method is called.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String addCommend(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception {
        return addCommend(jCommend, merchantId, null, objId, objType);
    }

    /**
     * A non-blank "id" in the JSON is kept, so adding an existing id overwrites that id's content.
     * A missing, non-numeric or zero pos becomes 100, because optInt yields 0 in those cases. The
     * pos is stored as the string "100", which getInt still reads as a number later.
     */
    public String addCommend(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception {

        String id = jCommend.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jCommend.put("id", id);
        int pos = jCommend.optInt("pos");
        if (pos == 0) {
            jCommend.put("pos", "100");
            pos = 100;
        }

        // Content is saved before the list insert. Insert failures are thrown after the save, so a
        // record can exist without being listed.
        pigeon.getFlexObjectFactory().saveContent(id, jCommend.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The key depends only on pos, so records with equal pos values in one list get equal
        // keys.
        sobj.setKey(getPosKey(pos));

        add2CommendList(sobj, merchantId, columnId, objId, objType);

        return id;
    }

    /**
     * Pads pos to a fixed width of 5. Delete and updatePos must pass the same pos that was used
     * when the entry was added, or the rebuilt key will not match it.
     */
    public String getPosKey(int pos) throws Exception {
        return CommonTools.getComparableString(pos, 5);
    }

    /**
     * Missing or blank content makes this a no-op. The key is rebuilt from the stored pos, not
     * from anything the caller passes. The list entry is removed before the content is cleared, so
     * a failed list removal, thrown as RuntimeException, leaves the content in place.
     */
    public void deleteCommend(String id, String merchantId, String columnId, String objId, String objType) throws Exception {
        JSONObject jObj = getCommend(id);
        if (jObj == null) {
            return;
        }
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // getInt throws if "pos" is absent; addCommend always writes it, but updateCommend can
        // overwrite the record without it.
        sobj.setKey(getPosKey(jObj.getInt("pos")));

        deleteFromCommendList(sobj, merchantId, columnId, objId, objType);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }


    public void deleteCommend(String id, String merchantId, String objId, String objType) throws Exception {
        deleteCommend(id, merchantId, null, objId, objType);
    }

    /**
     * Rewrites only the content. A change of pos must go through updatePos so the list entry moves
     * too, because deleteCommend rebuilds the key from whatever pos is stored.
     */
    public void updateCommend(JSONObject jCommend) throws Exception {
        String id = jCommend.optString("id");
        pigeon.getFlexObjectFactory().saveContent(id, jCommend.toString());
    }

    public void updatePos(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception {
        updatePos(jCommend, merchantId, null, objId, objType);
    }

    /**
     * A null JSON or a blank id does nothing. Both "oldPos" and "pos" are required, and getInt
     * throws before anything changes if either is missing. oldPos must equal the pos the entry was
     * added with. Example: oldPos 100 and pos 5 remove the entry keyed by getPosKey(100) and add
     * one keyed by getPosKey(5). The content, including the oldPos field, is saved last.
     */
    public void updatePos(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception {
        if (jCommend == null) {
            return;
        }

        String id = jCommend.optString("id");
        if (StringUtils.isBlank(id)) {
            return;
        }

        //先删除旧位置的
        SortListObject oldSobj = new SortListObject();
        oldSobj.setObjid(id);
        oldSobj.setKey(getPosKey(jCommend.getInt("oldPos")));
        deleteFromCommendList(oldSobj, merchantId, columnId, objId, objType);
        //再添加新位置的
        SortListObject newSobj = new SortListObject();
        newSobj.setObjid(id);
        newSobj.setKey(getPosKey(jCommend.getInt("pos")));
        add2CommendList(newSobj, merchantId, columnId, objId, objType);
        pigeon.getFlexObjectFactory().saveContent(id, jCommend.toString());
    }

    /**
     * Returns null when the stored content is blank; otherwise the string is parsed, and malformed
     * JSON throws.
     */
    public JSONObject getCommend(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /**
     * Used by addCommend and updatePos. The column rule here matches deleteFromCommendList, so an
     * entry is removed from the same list name it was added to.
     */
    private void add2CommendList(SortListObject sobj, String merchantId, String columnId, String objId, String objType) {
        try {
            // A blank columnId selects the list name without a column segment. Any exception is
            // passed on to the caller.
            if (StringUtils.isBlank(columnId)) {
                getList(merchantId, objId, objType).add(sobj);
            } else {
                getList(merchantId, columnId, objId, objType).add(sobj);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both null and "" as columnId select the list name without the column segment.
     */
    private void deleteFromCommendList(SortListObject sobj, String merchantId, String columnId, String objId, String objType) {
        try {
            if (StringUtils.isBlank(columnId)) {
                getList(merchantId, objId, objType).delete(sobj);
            } else {
                getList(merchantId, columnId, objId, objType).delete(sobj);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ISortList getList(String merchantId, String objId, String objType) throws Exception {
        // Example: merchant "m1", object "o1" and type "p" give "m1_o1_p_Commends"; the
        // five-argument form with column "c1" gives "m1_c1_o1_p_Commends". A null part is joined
        // as the text "null".
        String listName = merchantId + "_" + objId + "_" + objType + "_Commends";
        return pigeon.getListFactory().getList(listName, true);
    }

    public ISortList getList(String merchantId, String columnId, String objId, String objType) throws Exception {
        String listName = merchantId + "_" + columnId + "_" + objId + "_" + objType + "_Commends";
        return pigeon.getListFactory().getList(listName, true);
    }

    public String getNewId() throws Exception {
        // Generated ids start with "cmd_" and use the "Commend" counter. Ready ids start with
        // "rcmd_", so a generated id of one kind never equals one of the other.
        return "cmd_" + pigeon.getIdGenerator().getId("Commend");
    }

    /**
     * Mirrors addCommend, including the id reuse and the default pos of 100, but uses a ready id
     * and the ready lists.
     */
    public String addReadyCommend(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception {

        String id = jCommend.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getReadyNewId();
        }
        jCommend.put("id", id);
        int pos = jCommend.optInt("pos");
        if (pos == 0) {
            jCommend.put("pos", "100");
            pos = 100;
        }

        pigeon.getFlexObjectFactory().saveContent(id, jCommend.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKey(pos));

        add2ReadyList(sobj, merchantId, columnId, objId, objType);

        return id;
    }

    public String addReadyCommend(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception {
        return addReadyCommend(jCommend, merchantId, null, objId, objType);
    }

    public void deleteReadyCommend(String id, String merchantId, String objId, String objType) throws Exception {
        deleteReadyCommend(id, merchantId, null, objId, objType);
    }

    /**
     * Mirrors deleteCommend: the key comes from the stored pos, and the ready-list entry is
     * removed before the content is cleared.
     */
    public void deleteReadyCommend(String id, String merchantId, String columnId, String objId, String objType) throws Exception {
        JSONObject jObj = getReadyCommend(id);
        if (jObj == null) {
            return;
        }
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKey(jObj.getInt("pos")));

        deleteFromReadyList(sobj, merchantId, columnId, objId, objType);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }


    public void updateReadyCommend(JSONObject jCommend) throws Exception {
        String id = jCommend.optString("id");
        pigeon.getFlexObjectFactory().saveContent(id, jCommend.toString());
    }

    /**
     * Reads the same content store as getCommend; the two differ only in which ids callers pass.
     */
    public JSONObject getReadyCommend(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public void updatePosByReady(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception {
        updatePosByReady(jCommend, merchantId, null, objId, objType);
    }

    /**
     * Follows the same oldPos and pos rules as updatePos, applied to the ready lists.
     */
    public void updatePosByReady(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception {
        if (jCommend == null) {
            return;
        }

        String id = jCommend.optString("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        //先删除旧位置的
        SortListObject oldSobj = new SortListObject();
        oldSobj.setObjid(id);
        oldSobj.setKey(getPosKey(jCommend.getInt("oldPos")));
        deleteFromReadyList(oldSobj, merchantId, columnId, objId, objType);
        //再添加新位置的
        SortListObject newSobj = new SortListObject();
        newSobj.setObjid(id);
        newSobj.setKey(getPosKey(jCommend.getInt("pos")));
        add2ReadyList(newSobj, merchantId, columnId, objId, objType);
        pigeon.getFlexObjectFactory().saveContent(id, jCommend.toString());
    }

    public ISortList getReadyList(String merchantId, String objId, String objType) throws Exception {
        // Example: "m1", "o1" and "p" give "m1_o1_p_ReadyCommends".
        String listName = merchantId + "_" + objId + "_" + objType + "_ReadyCommends";
        return pigeon.getListFactory().getList(listName, true);

    }

    public ISortList getReadyList(String merchantId, String columnId, String objId, String objType) throws Exception {
        String listName = merchantId + "_" + columnId + "_" + objId + "_" + objType + "_ReadyCommends";
        return pigeon.getListFactory().getList(listName, true);
    }

    private void add2ReadyList(SortListObject sobj, String merchantId, String columnId, String objId, String objType) {
        try {
            if (StringUtils.isBlank(columnId)) {
                getReadyList(merchantId, objId, objType).add(sobj);
            } else {
                getReadyList(merchantId, columnId, objId, objType).add(sobj);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void deleteFromReadyList(SortListObject sobj, String merchantId, String columnId, String objId, String objType) {
        try {
            if (StringUtils.isBlank(columnId)) {
                getReadyList(merchantId, objId, objType).delete(sobj);
            } else {
                getReadyList(merchantId, columnId, objId, objType).delete(sobj);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public String getReadyNewId() throws Exception {
        return "rcmd_" + pigeon.getIdGenerator().getId("ReadyCommend");
    }

    /**
     * Ids are taken from the entries with Util.getIds and loaded with one getContents call. A
     * blank string is either kept as a null placeholder or dropped, depending on keepNull; every
     * other string is parsed. Example: if three entries come back as content, blank, content, then
     * keepNull true gives [obj, null, obj] and false gives [obj, obj].
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        //如果keepNull为true，那么当出现了null的时候，会继续在lists这个list里add(null),目的是为了保持数量的一致性，不然数量会少一点

        List<JSONObject> result = new Vector<JSONObject>();
        // An empty list returns an empty Vector without reading the store.
        if (sortList.size() == 0) {
            return result;
        }
        List<String> objIds = Util.getIds(sortList);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }
}
