/*
 * Declares storage for payment message logs as JSON. It adds, fetches, updates and deletes single
 * entries, pages through entries by offset and limit, and reads the sorted log list. It also
 * resolves ids in bulk and puts a log id on an indexing queue. The PAYMENT_LOG_TYPE_ strings name
 * the message kinds: pay and refund, each with query and notify variants, plus pay return and
 * account-file download.
 */
package net.taltevan.isone.modules.payment;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 来往报文记录服务
 *
 */
public interface IPaymentLogService {

    public static final String ALL_LOG_LIST_NAME = "all_paymentLog_List";

    public static final String PAYMENT_LOG_TYPE_PAY = "pay";

    public static final String PAYMENT_LOG_TYPE_PAY_QUERY = "payQuery";

    public static final String PAYMENT_LOG_TYPE_PAY_RETURN = "payReturn";

    public static final String PAYMENT_LOG_TYPE_PAY_NOTIFY = "payNotify";

    public static final String PAYMENT_LOG_TYPE_REFUND = "refund";

    public static final String PAYMENT_LOG_TYPE_REFUND_QUERY = "refundQuery";

    public static final String PAYMENT_LOG_TYPE_REFUND_NOTIFY = "refundNotify";

    public static final String PAYMENT_LOG_TYPE_ACCOUNT_FILE_DOWNLOAD = "accountFileDownload";

    public String addLog(JSONObject jLog) throws Exception;

    public JSONObject getLog(String id) throws Exception;

    public boolean updateLog(String id, JSONObject jLog) throws Exception;

    /**
     * Takes the whole log JSON rather than an id, unlike getLog and updateLog.
     */
    public boolean deleteLog(JSONObject jLog) throws Exception;

    public List<JSONObject> getLogs(int offset, int limit) throws Exception;

    public ISortList getLogList() throws Exception;

    public List<JSONObject> getListByIds(List<String> ids,boolean isDetail) throws Exception;
    
    public void addIndexQue(String paymentLogId) throws Exception;

}
