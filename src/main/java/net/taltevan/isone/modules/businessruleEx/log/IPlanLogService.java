/*
 * Contract for saving JSON version snapshots with the saving user, reading one back by version id,
 * and listing an object's versions.
 */
package net.taltevan.isone.modules.businessruleEx.log;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IPlanLogService {
    public JSONObject getVersionObject(String vid)throws Exception ;
    public void addVersionObject(JSONObject jVersionObject,String userId)throws Exception ;
    public ISortList getAllVersions(String objId)throws Exception ;
}
