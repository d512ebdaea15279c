/*
 * Declares storage for one unversioned JSON object per object id, which can be read singly or in
 * batches and updated by merging one key or a set of keys.
 */
package net.taltevan.isone.modules.versionobject;

import java.util.List;

import org.json.JSONObject;

public interface INoVersionObjectService {

    public String getId(String objId);

    public JSONObject getNoVersionObject(String objId) throws Exception;

    public void updateNoVersionObject(String objId, String key, Object value) throws Exception;

    public void updateNoVersionObject(String objId,JSONObject values) throws Exception;

    public List<JSONObject> getNoVersions(List<String> objIds) throws Exception;
}
