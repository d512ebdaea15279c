/*
 * Declares add, delete, update and fetch of merchant open log JSON objects, where add returns a
 * String. It also declares list reads by list name or merchant id and a merchant-wide doByOpenLogs
 * that returns a boolean.
 */
package net.taltevan.isone.modules.merchant;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IMerchantOpenLogsService {
    public String addMerchantOpenLog(
            JSONObject openLog
    ) throws Exception;

    public void deleteMerchantOpenLog(String openLogId) throws Exception;

    public void updateMerchantOpenLog(JSONObject openLog) throws Exception;

    public JSONObject getMerchantOpenLog(String openLogId) throws Exception;

    public ISortList getList(String listName) throws Exception;

    public List<JSONObject> getMerchantOpenLogsList(String merchantId) throws Exception;
    public boolean doByOpenLogs(String merchantId) throws Exception;
}
