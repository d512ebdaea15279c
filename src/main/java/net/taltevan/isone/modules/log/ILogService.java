/*
 * Operation log service: log records an action of a given type for a servlet request and returns a
 * string. The other methods read logs, their lists, and the available types and actions, and queue
 * a log for indexing.
 */
package net.taltevan.isone.modules.log;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ILogService {

    String log(HttpServletRequest request,
               String logType,
               String action,
               String content) throws Exception ;


    ISortList getLogList(String beginLogId) throws Exception;
    List<JSONObject> getLogListData(List<String> ids) throws Exception;

    JSONObject getLog(String argLogId) throws Exception;

    List<JSONObject> getLogTypeList( String rootNode ) throws Exception ;
    List<JSONObject> getLogActionList( String actionRoot ) throws Exception ;

    ISortList getList(String listId) throws Exception;


    public void addIndexingQue(String currentLogId) throws Exception ;
}
