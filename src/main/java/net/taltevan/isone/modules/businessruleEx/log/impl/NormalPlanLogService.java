/*
 * Keeps version snapshots in the pigeon engine. Each snapshot's JSON is saved as flex content
 * under the key "<id>_<vid>", and that key is then added to a sort list named "<id>_versions".
 * Reads go through the same engine, so the engine must be set through either setter pair before
 * any call.
 */
package net.taltevan.isone.modules.businessruleEx.log.impl;

import net.taltevan.isone.modules.businessruleEx.log.IPlanLogService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPlanLogService implements IPlanLogService {

    /**
     * Both getter/setter pairs read and write this one field.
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
        String vobj = pigeon.getFlexObjectFactory().getContent(vid);
        // Missing or blank content returns null instead of a JSON parse error.
        if(StringUtils.isBlank(vobj)){
            return null;
        }
        return new JSONObject(vobj);
    }

    @Override
    public void addVersionObject(JSONObject jVersionObject,String userId) throws Exception {
        long curTime = System.currentTimeMillis();
        String objId = jVersionObject.optString("id");
        String vid = jVersionObject.optString("vid");
        // The caller's object is changed in place, and the time is stored as a string of
        // milliseconds.
        jVersionObject.put("lastModifyTime",String.valueOf(curTime));
        jVersionObject.put("lastModifier",userId);
        String id = objId+"_"+vid;
        pigeon.getFlexObjectFactory().saveContent(id, jVersionObject.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The list key is built from the save time in whole seconds (1500 ms gives 1), passed to
        // the CommonTools helper with width 11.
        sobj.setKey(CommonTools.getRevertComparableString(curTime/1000, 11));
        ISortList objVersions = getAllVersions(objId);
        objVersions.add(sobj);
    }

    @Override
    public ISortList getAllVersions(String objId)throws Exception {
        return pigeon.getListFactory().getList(objId+"_versions",true);
    }
}
