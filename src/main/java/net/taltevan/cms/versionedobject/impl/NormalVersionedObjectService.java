/*
 * Keeps versioned JSON objects in the pigeon engine's flex content store under keys derived from
 * the object id. Each version lives at objId_versionId, one working copy at objId_checkedout, and
 * the version list at objId_versions. checkOut copies a version into the working slot, update
 * overwrites that slot, and checkin saves it under a new version id, adds it to the list and
 * blanks the slot. setPigeonEngine must run before any other method, since every method goes
 * through it.
 */
package net.taltevan.cms.versionedobject.impl;

import java.util.List;

import net.taltevan.cms.versionedobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public  class NormalVersionedObjectService implements IVersionedObjectService{

    IPigeonEngine pigeonEngine;

    public IPigeonEngine getPigeonEngine() {
        return pigeonEngine;
    }

    public void setPigeonEngine(IPigeonEngine pigeonEngine) {
        this.pigeonEngine = pigeonEngine;
    }

    public JSONObject getObject(String objId, String versionId)
            throws Exception {
        
        // head takes whichever entry sorts first in the version list and returns null when the
        // list is empty. Any other id is read directly from objId_versionId.
        if( StringUtils.equalsIgnoreCase(versionId, "head") ){
            ISortList objVersions =getAllVersions(objId);
            if( objVersions.getSize() == 0 )
                return null;
            
            SortListObject headsobj = null;
            List<SortListObject> versions = objVersions.getRange(0, 1);
            headsobj = versions.get(0);
            String vobj = pigeonEngine.getFlexObjectFactory().getContent(headsobj.getObjid());
            return new JSONObject(vobj);
        }else{
            String vid = objId+"_"+versionId;
            String vobj = pigeonEngine.getFlexObjectFactory().getContent(vid);
            return new JSONObject(vobj);
        }
        
    }

    public boolean checkOut(String objId, String userId, String versionId)
            throws Exception {
        // Only one working copy per object exists, so a second checkOut fails until checkin clears
        // the slot.
        if( isCheckedOut(objId) )
            return false;
        String vid = objId + "_" + versionId;
        String cobjstr = pigeonEngine.getFlexObjectFactory().getContent(vid);
        JSONObject jobj = new JSONObject(cobjstr);
        jobj.put("checkoutTime", System.currentTimeMillis() );
        jobj.put("chectoutUserId", userId);
        jobj.put("fromVersionId", versionId);
        jobj.put("id", objId + "_"+"checkedout");
        pigeonEngine.getFlexObjectFactory().saveContent(objId + "_checkedout",  jobj.toString() );
        return true;
    }

    public boolean isCheckedOut(String objId)
            throws Exception {

        String vid = objId + "_checkedout";
        String cstr = pigeonEngine.getFlexObjectFactory().getContent(vid);

        // checkin blanks the slot rather than removing it, so an empty string also means not
        // checked out.
        if( StringUtils.isBlank(cstr) )
            return false;
        else
            return true;
    }

    public JSONObject update(String objId, JSONObject jobj, String userId)
    throws Exception
    {
        // No checkout check happens here, so calling update without checkOut still creates the
        // working copy and makes isCheckedOut true.
        String vid = objId + "_checkedout";
        jobj.put("id", vid );
        jobj.put("lastModifyTime",  System.currentTimeMillis());
        jobj.put("lastModifier", userId);
        pigeonEngine.getFlexObjectFactory().saveContent(vid, jobj.toString());
        return jobj;
    }

    public boolean checkin(String obidId, String userId) throws Exception {

        if( !isCheckedOut(obidId) )
            return false;
        
        String vid = obidId+"_checkedout";
        String cstr = pigeonEngine.getFlexObjectFactory().getContent(vid);
        JSONObject jobj = new JSONObject(cstr);
        // The new version's suffix comes from the versionnumber id sequence, formatted by
        // getRevertComparableString at width 16. The content is saved before it is listed and
        // before the slot is cleared.
        String newVid = obidId+"_"+CommonTools.getRevertComparableString( pigeonEngine.getIdGenerator().getId("versionnumber"),16);
        jobj.put("id", newVid );
        jobj.put("dateTime",  System.currentTimeMillis() );
        jobj.put("checkinUser", userId );
        
        pigeonEngine.getFlexObjectFactory().saveContent(newVid, jobj.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid( newVid );
        sobj.setKey(newVid);

        ISortList objVersions = getAllVersions(obidId);
        objVersions.add(sobj);
        pigeonEngine.getFlexObjectFactory().saveContent(vid, "");
        return true;
    }

    public ISortList getAllVersions(String objId) throws Exception{
        return pigeonEngine.getListFactory().getList(objId+"_versions", true);
    }


}
