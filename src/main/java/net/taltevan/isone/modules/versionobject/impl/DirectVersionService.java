/*
 * Saves and reads explicit version snapshots of objects directly in the pigeon engine's flex
 * object store, keyed as objId_version, with no checkout step. Each added snapshot is also
 * registered in the object's sorted list under objId_versions, the same list key
 * NormalVersionedService uses. Version ids come from the engine's "versions" id generator, which
 * that class's check-in also draws on.
 */
package net.taltevan.isone.modules.versionobject.impl;

import net.taltevan.isone.modules.versionobject.IDirectVersionService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DirectVersionService implements IDirectVersionService {

    /**
     * Both setter pairs, under the pigeon and pigeonEngine names, write this one field.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IPigeonEngine getPigeonEngine() {
        return pigeon;
    }

    public void setPigeonEngine(IPigeonEngine pigeonEngine) {
        this.pigeon = pigeonEngine;
    }

    @Override
    public JSONObject getVersionObject(String vid) throws Exception {

        // Missing or blank content means no snapshot was stored for this id, so null is returned
        // instead of a parse error.
        String vobj = pigeon.getFlexObjectFactory().getContent(vid);
        if (StringUtils.isBlank(vobj)) {
            return null;
        }
        return new JSONObject(vobj);
    }

    @Override
    public void addVersionObject(JSONObject jVersionObject, String userId) throws Exception {

        // optLong yields 0 when dateTime is absent, so a snapshot without one is stamped with the
        // current time, and the value is written back as a string.
        long dateTime = jVersionObject.optLong("dateTime");
        if (dateTime == 0) {
            dateTime = System.currentTimeMillis();
        }
        String objId = jVersionObject.optString("objId");
        String vid = jVersionObject.optString("_v");
        // For objId "a" and _v "7" the snapshot is stored under "a_7", the same key form that
        // NormalVersionedService.getObject reads.
        String id = objId + "_" + vid;
        jVersionObject.put("dateTime", String.valueOf(dateTime));
        //simply mark this the last modify time.
        jVersionObject.put("lastModifyTime", String.valueOf(dateTime));
        jVersionObject.put("lastModifyUserId", userId);
        jVersionObject.put("lastModifier", userId);
        jVersionObject.put("checkinUser", userId);
        jVersionObject.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jVersionObject.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The sort key is built from whole seconds, so 1500000000123 ms becomes 1500000000, and
        // CommonTools formats it to width 11.
        sobj.setKey(CommonTools.getRevertComparableString(dateTime / 1000, 11));
        ISortList objVersions = getAllVersions(objId);
        objVersions.add(sobj);
    }

    @Override
    public ISortList getAllVersions(String objId) throws Exception {

        ISortList objVersions = pigeon.getListFactory().getList(objId + "_versions", true);
        return objVersions;
    }

    @Override
    public String getVersionId() throws Exception {
        return "" + pigeon.getIdGenerator().getId("versions");
    }
}
