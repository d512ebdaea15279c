/*
 * Stores each cooperation record as JSON text in the pigeon flex-object store under its id and
 * indexes it in a sorted list per merchant. addCooperation and deleteCooperation both build the
 * list entry with getPosKeyRevertCreateTime from the record's createTime, so removal derives the
 * same key. A record for any merchant other than "head_merchant" is also mirrored into the
 * "head_merchant" list. setPigeon must be called before any other method.
 */
package net.taltevan.isone.modules.businessCooperation.impl;

import net.taltevan.isone.modules.businessCooperation.IBusinessCooperationService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalBusinessCooperationService implements IBusinessCooperationService {

    IPigeonEngine pigeon;

    /**
     * Prefixes the generator's next "Cooperation" id with "coo_".
     */
    public String getNewId() throws Exception {
        String id = "coo_" + pigeon.getIdGenerator().getId(
                "Cooperation");
        return id;
    }

    @Override
    public void addCooperation(JSONObject jCooperation, String merchantId) throws Exception {
        String id = jCooperation.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        // A caller-supplied id is kept, and a new one is generated only when it is blank.
        jCooperation.put("id", id);

        pigeon.getFlexObjectFactory().saveContent(id, jCooperation.toString());
        // update list
        long createTime = System.currentTimeMillis();
        if (jCooperation.optString("createTime") != null) {
            createTime = jCooperation.optLong("createTime");
        }
        String key = getPosKeyRevertCreateTime(createTime, 100);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);

        getList(merchantId).add(sobj);
        // 如果不是平台,也要跟平台做结盟
        if (!StringUtils.equals(merchantId, "head_merchant")) {
            getList("head_merchant").add(sobj);
        }
    }

    /**
     * The key joins the position, padded by CommonTools to width 5, with the creation time in
     * whole seconds in reverse-comparable form of width 11. For example, 5999 ms becomes 5 s, so
     * two records created in the same second get the same key.
     */
    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        long time = createTime / 1000;
        String key = CommonTools.getComparableString(pos, 5) + '_'
                + CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    @Override
    public void updateCooperation(JSONObject jCooperation) throws Exception {
        String id = jCooperation.optString("id");
        // A blank id is ignored silently. List entries are never touched here, so a changed
        // createTime does not move the record in the lists.
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jCooperation.toString());
        }
    }

    @Override
    public void deleteCooperation(String id, String merchantId) throws Exception {
        // The stored record is loaded first because its createTime is needed to rebuild the key
        // used when it was added. An unknown id returns without touching any list.
        JSONObject jObj = getCooperation(id);
        if (jObj == null) {
            return;
        }
        long createTime = System.currentTimeMillis();
        if (jObj.optString("createTime") != null) {
            createTime = jObj.optLong("createTime");
        }
        String key = getPosKeyRevertCreateTime(createTime, 100);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);

        getList(merchantId).delete(sobj);
        if (!StringUtils.equals(merchantId, "head_merchant")) {
            getList("head_merchant").delete(sobj);
        }
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public JSONObject getCooperation(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public ISortList getList(String merchantId) throws Exception {
        String listName = "businessCooperation" + "_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


}
