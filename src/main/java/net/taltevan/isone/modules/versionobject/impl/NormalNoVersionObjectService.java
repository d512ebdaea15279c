/*
 * Keeps one unversioned JSON record per object under the key objId_NoVersionObject in the pigeon
 * engine's flex object store. Reads parse the stored text and return null when nothing is stored.
 * Each update method takes the resource lock on that key, reads the current record, creates it
 * with id and objId when it is absent, merges the new values and saves the whole record. Merges
 * that go through the same lock therefore run one after another instead of overwriting each other.
 */
package net.taltevan.isone.modules.versionobject.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.versionobject.INoVersionObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalNoVersionObjectService implements INoVersionObjectService {

    IPigeonEngine pigeonEngine;

    IResourceLock locker;


    public void setLocker(IResourceLock locker) {
        this.locker = locker;
    }

    public void setPigeonEngine(IPigeonEngine pigeonEngine) {
        this.pigeonEngine = pigeonEngine;
    }

    @Override
    public String getId(String objId) {
        return objId + "_" + "NoVersionObject";
    }


    @Override
    public JSONObject getNoVersionObject(String objId) throws Exception {
        String id = getId(objId);
        String obj = pigeonEngine.getFlexObjectFactory().getContent(id);
        JSONObject jResult = null;
        if (StringUtils.isNotBlank(obj)) {
            jResult = new JSONObject(obj);
        }
        return jResult;
    }

    @Override
    public void updateNoVersionObject(String objId, String key, Object value) throws Exception {
        String id = getId(objId);
        // The lock is taken before the read so that the read, the merge and the save form one
        // step, and the finally block releases it on the early return and on failure.
        locker.Lock(id);
        try {
            JSONObject obj = getNoVersionObject(objId);
            if (obj == null) {
                obj = new JSONObject();
                obj.put("id", id);
                obj.put("objId", objId);
            }
            String tempObjId = obj.optString("id");
            // A stored record whose id field differs from its key is left untouched and nothing is
            // saved, while a freshly created record always passes this check.
            if (!id.equals(tempObjId)) {
                return;
            }
            obj.put(key, value);
            pigeonEngine.getFlexObjectFactory().saveContent(id, obj.toString());
        } finally {
            locker.Unlock(id);
        }
    }

    @Override
    public void updateNoVersionObject(String objId, JSONObject values) throws Exception {

        String id = getId(objId);
        locker.Lock(id);
        try {
            JSONObject obj = getNoVersionObject(objId);
            if (obj == null) {
                obj = new JSONObject();
                obj.put("id", id);
                obj.put("objId", objId);
            }
            String tempObjId = obj.optString("id");
            if (!id.equals(tempObjId)) {
                return;
            }
            // Each entry in values overwrites the same key in the record, and keys absent from
            // values keep their stored values; an empty values object saves the record unchanged,
            // or just creates it.
            Iterator it = values.getObjectMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                obj.put(key, value);
            }
            pigeonEngine.getFlexObjectFactory().saveContent(id, obj.toString());
        } finally {
            locker.Unlock(id);
        }
    }


    @Override
    public List<JSONObject> getNoVersions(List<String> objIds) throws Exception {

        List<String> vids = new Vector<String>();
        List<JSONObject> result = new Vector<JSONObject>();
        for (String id : objIds) {
            vids.add(getId(id));
        }
        // The result relies on getContents returning one entry per key in request order, so result
        // index i matches objIds index i, with null where nothing is stored.
        List<String> noVersions = pigeonEngine.getFlexObjectFactory().getContents(vids);
        String s = null;
        int i, length;
        for (i = 0, length = noVersions.size(); i < length; i++) {
            s = noVersions.get(i);
            if (StringUtils.isBlank(s)) {
                result.add(null);
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }
}
