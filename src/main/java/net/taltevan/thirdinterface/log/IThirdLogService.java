/*
 * Contract for recording third-party interface operations as log entries and reading them back.
 * log writes one entry, the list methods return sorted lists of entry IDs for a module, and the
 * data methods load entries by those IDs.
 */
package net.taltevan.thirdinterface.log;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IThirdLogService {
    /**
     * @return 返回日志ID，返回-1表示未记录日志。
     */
    String log(HttpServletRequest request,String userId, String logModule,String logAction,String merchantId, String logInfo) throws Exception;

    ISortList getLogList(String logModule) throws Exception;
    List<JSONObject> getLogListData(List<String> objIds) throws Exception;
    JSONObject getLog(String logId) throws Exception;
    List<JSONObject> getLogTypeList(String logModule) throws Exception;
    List<JSONObject> getLogActionList(String logActionId) throws Exception;
    
    public ISortList getList(String logModule) throws Exception;
    /**
     * Queues an entry ID for indexing; log calls this after saving each entry.
     */
    public void addIndexingQue(String objId) throws Exception;
}
