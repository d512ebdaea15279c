/*
 * Implements checkout and check-in versioning over the pigeon engine's flex object store, with
 * keys built from the object id: objId_cko for the single checkout copy, objId_hd for the head,
 * objId_<versionId> for older versions and objId_versions for the sorted version list. checkOut
 * copies a version into the checkout slot, update rewrites that slot, and checkin archives the old
 * head, promotes the checkout copy to head under a newly generated version id and clears the slot.
 * Checkin does nothing unless a checkout copy exists.
 */
package net.taltevan.isone.modules.versionobject.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalVersionedService implements IVersionedObjectService {

    IPigeonEngine pigeonEngine;

    IResourceLock locker;

    public IResourceLock getLocker() {
        return locker;
    }

    public void setLocker(IResourceLock locker) {
        this.locker = locker;
    }


    public IPigeonEngine getPigeonEngine() {
        return pigeonEngine;
    }

    public void setPigeonEngine(IPigeonEngine pigeonEngine) {
        this.pigeonEngine = pigeonEngine;
    }


    @Override
    public JSONObject getObject(String objId, String versionId) throws Exception {

        // The head is returned as stored, without the _v check below, because its _v holds the id
        // of the version it currently is.
        if (StringUtils.equalsIgnoreCase(versionId, HEAD)) {
            String vid = objId + "_" + versionId;
            String vobj = pigeonEngine.getFlexObjectFactory().getContent(vid);
            JSONObject jvobj = null;
            if (StringUtils.isNotBlank(vobj)) {
                jvobj = new JSONObject(vobj);
            }
            return jvobj;
        }
        String vid = objId + "_" + versionId;
        String vobj = pigeonEngine.getFlexObjectFactory().getContent(vid);
        if (StringUtils.isBlank(vobj)) {
            //mark it null, maybe the object not exists yet,and not created yet
            return null;
        }
        JSONObject jvobj = new JSONObject(vobj);
        //the returned actual object must be version compatible aligned
        //so we must make sure that it's actually the object it gonna be
        String _ver = jvobj.getString("_v");
        //if the copy version the one you want, just get it, otherwise make deeper search by that version
        if (StringUtils.equals(_ver, versionId)) {
            return jvobj;
        }
        // A version that is the current head is stored only as a marker whose _v is "hd", so the
        // lookup follows _v. After check-in of version 7, "a_7" holds {_v:"hd"}, which differs
        // from "7", so the recursion reads "a_hd". Once a later check-in moves that head into
        // "a_7", its _v is "7" and the lookup returns at the check above.
        return getObject(objId, _ver);
    }

    @Override
    public boolean checkOut(String objId, String userId, String versionId) throws Exception {

        //there maybe other check outs in process,so lock, and wait for it to finished
        locker.Lock(objId);
        try {
            // Each object has only one checkout copy, so a second checkout returns false instead
            // of overwriting the first user's copy.
            if (isCheckedOut(objId)) {
                return false;
            }
            JSONObject jobj = getObject(objId, versionId);
            if (jobj == null) {
                return false;
            }
            JSONObject checkoutLog = new JSONObject();
            checkoutLog.put("checkoutTime", String.valueOf(System.currentTimeMillis()));
            checkoutLog.put("chectoutUserId", userId);
            checkoutLog.put("fromVersionId", versionId);
            jobj.put("checkoutLog", checkoutLog);
            // The copy is relabelled so that its id and _v both point at the checkout key, and
            // checkoutLog records which version it came from.
            String realId = objId + "_" + CHECK_OUT;
            jobj.put("id", realId);
            jobj.put("_v",objId + "_" + CHECK_OUT);
            pigeonEngine.getFlexObjectFactory().saveContent(realId, jobj.toString());
            return true;
        } finally {
            locker.Unlock(objId);
        }
    }

    @Override
    public boolean isCheckedOut(String objId) throws Exception {

        String vid = objId + "_" + CHECK_OUT;
        String cstr = pigeonEngine.getFlexObjectFactory().getContent(vid);
        if (StringUtils.isBlank(cstr)) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject update(String objId, JSONObject jobj, String userId) throws Exception {

        // There is no isCheckedOut test here, and saving to the checkout key is itself what makes
        // isCheckedOut report true afterwards.
        locker.Lock(objId);
        try {
            String vid = objId + "_" + CHECK_OUT;
            jobj.put("id", vid);
            jobj.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
            jobj.put("lastModifier", userId);
            pigeonEngine.getFlexObjectFactory().saveContent(vid, jobj.toString());
            return jobj;
        } finally {
            locker.Unlock(objId);
        }
    }

    private void saveOldHead(String objId) throws Exception {

        //get the old head and save it to the history
        String headId = objId + "_" + HEAD;
        // Nothing is archived on the first check-in, when no head exists yet.
        JSONObject oldHead = CommonTools.getObject(headId, pigeonEngine.getFlexObjectFactory());
        if (oldHead != null) {
            String _ver = oldHead.getString("_v");
            // The head keeps the _v assigned at its check-in, so saving it under objId_<_v>
            // replaces the marker that setAsHeadObject left there with the full content.
            String headObjId = objId + "_" + _ver;
            oldHead.put("id", headObjId);
            oldHead.put("objId", objId);
            pigeonEngine.getFlexObjectFactory().saveContent(headObjId, oldHead.toString());
        }
    }

    private void setAsHeadObject(String objId, String versionId, String userId, JSONObject jobj) throws Exception {

        //then replce the head by the checkout version
        String headId = objId + "_" + HEAD;
        jobj.put("_v", versionId);
        jobj.put("id", headId);
        jobj.put("objId", objId);
        long dateTime = System.currentTimeMillis();
        jobj.put("dateTime", String.valueOf(dateTime));
        jobj.put("checkinUser", userId);
        pigeonEngine.getFlexObjectFactory().saveContent(headId, jobj.toString());
        //save an object to mark the checkin meta data
        String versionObjId = objId + "_" + versionId;
        JSONObject relObj = new JSONObject();
        relObj.put("id", versionObjId);
        relObj.put("_v", HEAD);
        // This marker lets getObject(objId, versionId) resolve to the head while this version is
        // current.
        pigeonEngine.getFlexObjectFactory().saveContent(objId + "_" + versionId, relObj.toString());
        dateTime = dateTime / 1000;
        //put the version to the sorted list of versions
        SortListObject sobj = new SortListObject();
        sobj.setObjid(versionObjId);
        // The sort key uses the whole seconds of the check-in time, formatted to width 11 by
        // CommonTools.
        sobj.setKey(CommonTools.getRevertComparableString(dateTime, 11));
        ISortList objVersions = getAllVersions(objId);
        objVersions.add(sobj);
    }

    private void deleteCheckoutCopy(String objId) throws Exception {

        //delete the check out copy
        String vid = objId + "_" + CHECK_OUT;
        // Clears the checkout slot by saving null content under its key.
        pigeonEngine.getFlexObjectFactory().saveContent(vid, null);
    }

    @Override
    public boolean checkin(String objId, String userId) throws Exception {

        locker.Lock(objId);
        try {
            if (!isCheckedOut(objId)) {
                return false;
            }
            // Order matters: the old head must be archived before setAsHeadObject overwrites
            // objId_hd, and the checkout copy is cleared only after the new head and version entry
            // are saved, so a failure midway leaves the checkout in place.
            saveOldHead(objId);
            String vid = objId + "_" + CHECK_OUT;
            JSONObject jobj = CommonTools.getObject(vid, pigeonEngine.getFlexObjectFactory());
            // Version ids come from the shared "versions" generator, the same one that
            // DirectVersionService.getVersionId uses.
            String versionId = "" + pigeonEngine.getIdGenerator().getId("versions");
            setAsHeadObject(objId, versionId, userId, jobj);
            deleteCheckoutCopy(objId);
            return true;
        } finally {
            locker.Unlock(objId);
        }
    }


    @Override
    public ISortList getAllVersions(String objId) throws Exception {

        ISortList objVersions = pigeonEngine.getListFactory().getList(objId + "_versions", true);
        return objVersions;
    }

    @Override
    public JSONObject getCheckedOutCopy(String objId) throws Exception {

        locker.Lock(objId);
        try {
            if (!isCheckedOut(objId)) {
                return null;
            }
            String vid = objId + "_" + CHECK_OUT;
            return CommonTools.getObject(vid, pigeonEngine.getFlexObjectFactory());
        } finally {
            locker.Unlock(objId);
        }
    }

    @Override
    public JSONObject getHeadCopy(String objId) throws Exception {
        return getObject(objId, HEAD);
    }

    @Override
    public void addObject(JSONObject jobj, String id, String userId, boolean initialCheckOut) throws Exception {

        locker.Lock(id);
        try {
            String vid = id + "_" + CHECK_OUT;
            // A new object starts as a checkout copy with an empty fromVersionId and is written
            // straight to the slot without the isCheckedOut test, so any existing checkout copy
            // under this id is replaced.
            jobj.put("checkoutTime", String.valueOf(System.currentTimeMillis()));
            jobj.put("chectoutUserId", userId);
            jobj.put("fromVersionId", "");
            jobj.put("id", vid);
            jobj.put("_v",id + "_" + CHECK_OUT);
            pigeonEngine.getFlexObjectFactory().saveContent(vid, jobj.toString());
            //unless it should stay checked out, check it in right away
            if (!initialCheckOut) {
                // With initialCheckOut false the copy becomes the first head at once, with no old
                // head to archive.
                checkin(id, userId);
            }
        } finally {
            locker.Unlock(id);
        }
    }

    @Override
    public void deleteCheckOutObject(String id, String userId) throws Exception {

        String vid = id + "_" + CHECK_OUT;
        pigeonEngine.getFlexObjectFactory().saveContent(vid, null);
    }

    @Override
    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids) throws Exception {

        List<String> vids = new Vector<String>();
        List<JSONObject> result = new Vector<JSONObject>();
        String vid = null;
        String hid = null;
        for (String id : ids) {
            // Keys go in pairs, checkout then head, so ids ["a","b"] request
            // ["a_cko","a_hd","b_cko","b_hd"], and the loop below steps by 2.
            vid = id + "_" + CHECK_OUT;
            hid = id + "_" + HEAD;
            vids.add(vid);
            vids.add(hid);
        }
        List<String> checkoutCopies = pigeonEngine.getFlexObjectFactory().getContents(vids);
        String s = null;
        int i, length;
        boolean checkedout;
        JSONObject obj;
        for (i = 0, length = checkoutCopies.size(); i < length; i = i + 2) {
            checkedout = true;
            s = checkoutCopies.get(i);
            // A blank checkout entry falls back to the head at i+1 and sets checkedout to false;
            // if both are blank the entry is null, so the result stays aligned with ids.
            if (StringUtils.isBlank(s)) {
                checkedout = false;
                s = checkoutCopies.get(i + 1);
            }
            if (StringUtils.isBlank(s)) {
                result.add(null);
            } else {
                obj = new JSONObject(s);
                obj.put("checkedout", checkedout);
                result.add(obj);
            }
        }
        return result;
    }
}
