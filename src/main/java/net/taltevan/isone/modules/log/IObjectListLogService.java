/*
 * Appends JSON log entries to an object identified by type and id, and reads them back as a List
 * or a JSONArray.
 */
package net.taltevan.isone.modules.log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IObjectListLogService {
    void addLog(String objectType, String objectId, JSONObject jLog) throws Exception;

    List<JSONObject> getLogs(final String objectType, final String objectId) throws Exception;

    JSONArray getLogs2Array(final String objectType, final String objectId) throws Exception;
}
