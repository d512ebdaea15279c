/*
 * Declares the contract for account log records. It covers adding a log linked to an object and
 * queueing it for indexing. It also covers fetching logs singly, by user and type, by object or in
 * batches, recording refunds, and managing log fields.
 */
package net.taltevan.isone.modules.account;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IAccountLogsService {
    void addIndexingQue(String logId) throws Exception;

    void addAccountLog(JSONObject log, String objId, String objType) throws Exception;

    JSONObject getAccountLog(String log_id) throws Exception;

    ISortList getAccountLogsList(String user_id, String type, String key) throws Exception;

    ISortList getAccountLogsByObjId(String objId) throws Exception;

    List<JSONObject> getListDataByIds(List<String> ids, boolean isOrdered) throws Exception;

    void refundAccountLogRecord(String accountVecName, String orderId) throws Exception;

    ISortList refundAccountList() throws Exception;

    void addAccountLogField(String fieldName, String fieldValue) throws Exception;

    String judgeAccountLogField(String logName) throws Exception;
}
