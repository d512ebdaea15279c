/*
 * Adds JSON log entries per object type and id, and reads them back as a JSONArray.
 */
package net.taltevan.isone.modules.log;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IObjectLogService {
    public void addLog(String objectType, String objectId, JSONObject jLog)throws Exception ;
    public JSONArray getLogs(String objectType, String objectId) throws Exception;
}
