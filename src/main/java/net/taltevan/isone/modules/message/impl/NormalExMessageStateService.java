/*
 * Loads and saves one JSON state record per object id through the pigeon flex object factory,
 * under a storage key made from the object id plus a fixed suffix. setPigeon must be called before
 * either method is used.
 */
package net.taltevan.isone.modules.message.impl;

import net.taltevan.isone.modules.message.IExMessageStateService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalExMessageStateService implements IExMessageStateService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public JSONObject getMessageState(String objId) throws Exception {
        // A blank id or blank stored content both give null, so callers get null rather than an
        // empty record.
        if (StringUtils.isBlank(objId)) {
            return null;
        }
        String id = getId(objId);
        String s = pigeon.getFlexObjectFactory().getContent(id);

        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;

    }

    @Override
    public void saveMessageState(String objId, JSONObject jMessageState) throws Exception {
        String id = getId(objId);
        String tempObjId = jMessageState.optString("objId");
        // Saves only when the record's own objId matches the argument. A record without objId
        // reads as an empty string and is dropped without saving.
        if (!tempObjId.equals(objId)) {
            return;
        }
        // Fills in the storage key as id only when it is missing or empty, changing the passed
        // object in place.
        if (jMessageState.optString("id").equals("")) {
            jMessageState.put("id", id);
        }
        pigeon.getFlexObjectFactory().saveContent(id, jMessageState.toString());
    }

    public String getId(String objId) throws Exception {
        // For example, objId "shop1" maps to "shop1_AllMessageStates".
        return objId + "_AllMessageStates";
    }
}
