/*
 * Declares storage for ledger log entries held as JSON objects, with string ids returned by
 * addLog, a global sorted list and a list per order alias code. The constants name the list keys,
 * the two log types and the Y/N flags that the log entries can carry.
 */
package net.taltevan.isone.modules.product;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IProductLedgerLogService {

    public final static String PRODUCT_LEDGER_LOG_LIST = "product_ledger_log_list";
    /**
     * Unlike PRODUCT_LEDGER_LOG_LIST, this value begins with an underscore.
     */
    public static final String ORDER_LEDGER_LOG_LIST = "_ledger_log_list";
    public static final String LEDGER_LOG_TYPE_RELEASE = "release";
    public static final String LEDGER_LOG_TYPE_FREEZE = "freeze";
    /**
     * The over flag is the one-letter string "Y" or "N", not a boolean.
     */
    public static final String LEDGER_IS_OVER_Y = "Y";
    public static final String LEDGER_IS_OVER_N = "N";

    public JSONObject getLog(String id) throws Exception;

    public String addLog(JSONObject jlog) throws Exception;

    public void deleteLog(String id) throws Exception;

    public IPigeonEngine getPigeon();

    public ISortList getLogList() throws Exception;

    public ISortList getLogListByOrderAliasCode(String orderAliasCode) throws Exception;

    /**
     * getListData reads entries from sorted-list objects, while getListDataByIds takes plain ids;
     * withDetail is passed through in both.
     */
    public List<JSONObject> getListData(List<SortListObject> slos, boolean withDetail) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean withDetail) throws Exception;

}
