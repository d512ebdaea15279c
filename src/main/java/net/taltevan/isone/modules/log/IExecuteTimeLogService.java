/*
 * Service for execution-time log records held as JSON. It creates and saves logs, exposes sorted
 * lists per merchant and log type or per merchant object, removes list entries, and loads log
 * bodies from ids or from list entries.
 */
package net.taltevan.isone.modules.log;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IExecuteTimeLogService {
    public JSONObject getNewInitLog(String merchantId, String userId, String type) throws Exception;

    public JSONObject getLog(String argId) throws Exception;

    public JSONObject saveLog(JSONObject jLog, String loginUserLoc) throws Exception;

    public JSONObject realSaveLog(JSONObject jLog, String loginUserLoc) throws Exception;

    public ISortList getLogList(String merchantId, String logType) throws Exception;

    public void addLog(String merchantId, String objectType, String objectId, JSONObject jLog) throws Exception;

    public ISortList getLogList(String merchantId, String objectType, String objectId) throws Exception;

    public void deleteLog(String merchantId, String objectType, String objectId, SortListObject sobj) throws Exception;

    public void deleteLogs(String merchantId, String objectType, String objectId, List<SortListObject> sobjs) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean realTime) throws Exception;

    /**
     * ExecuteTimeLogUtil.getLogs calls this with a page of entries from getLogList(merchantId,
     * logType) and realTime set to false.
     */
    public List<JSONObject> getListData(List<SortListObject> sobjs, boolean realTime) throws Exception;
}
