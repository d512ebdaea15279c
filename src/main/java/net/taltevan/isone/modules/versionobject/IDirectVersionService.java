package net.taltevan.isone.modules.versionobject;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * The interface for a service that can access to specific version
 * of an object directly.
 */
public interface IDirectVersionService {

    /**
     * Returns null when nothing is stored under vid.
     */
    public JSONObject getVersionObject(String vid) throws Exception;

    /**
     * The object must carry "objId" and "_v"; together they form the stored id, objId + "_" + _v.
     */
    public void addVersionObject(JSONObject jVersionObject,String userId) throws Exception;

    public ISortList getAllVersions(String objId) throws Exception;

    public String getVersionId() throws Exception;
}
