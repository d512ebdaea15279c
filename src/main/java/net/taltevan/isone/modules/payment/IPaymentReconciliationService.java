/*
 * Declares management of payment reconciliation files as JSON records. Files are added, fetched,
 * updated and deleted by file id, listed for one pay interface or for all of them, and resolved
 * from a batch of ids. getFileByPayInterfaceAndDate looks up a single file by interface, account
 * date, file type and state.
 */
package net.taltevan.isone.modules.payment;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 支付对账文件管理
 */
public interface IPaymentReconciliationService {

    public static final String ALL_PAYMENT_RECONCILIATION_FILE_LIST = "all_account_file_list";

    public static final String PAYMENT_RECONCILIATION_FILE_LIST = "account_file_list";

    /**
     * The FILE_TYPE_ and STATE_ constants both use "1" and "0", so a state value passed where a
     * file type is expected still compiles and can match; keep the two families apart.
     */
    public static final String FILE_TYPE_CLEAR = "1";

    public static final String FILE_TYPE_SETTLE = "0";

    public static final String STATE_CLEARED = "1";

    public static final String STATE_NO_CLEAR = "0";

    /**
     * 添加支付对账报文
     *
     * @param jAccountFile
     * @return
     * @throws Exception
     */
    public String addPaymentAccountFile(JSONObject jAccountFile) throws Exception;

    /**
     * 获得支付对账报文信息
     *
     * @param fileId
     * @return
     * @throws Exception
     */
    public JSONObject getPaymentAccountFile(String fileId) throws Exception;

    /**
     * 删除支付对账报文
     *
     * @param fileId
     * @throws Exception
     */
    public void deletePaymentAccountFile(String fileId) throws Exception;

    /**
     * 更新支付对账报文
     *
     * @param fileId
     * @param jAccountFile
     * @throws Exception
     */
    public void updatePaymentAccountFile(String fileId, JSONObject jAccountFile)
                                                                                throws Exception;

    /**
     * 获得支付接口下所有的对账报文列表
     *
     * @param payInterfaceId
     * @return
     * @throws Exception
     */
    public ISortList getPaymentAccountFileList(String payInterfaceId) throws Exception;

    /**
     * 获得所有支付接口的对账报文
     *
     * @return
     * @throws Exception
     */
    public ISortList getAllPaymentAccountFileList() throws Exception;

    /**
     * All four arguments are Strings in the order payInterfaceId, accountDate, fileType, state;
     * swapping the last two is not caught by the compiler.
     */
    public JSONObject getFileByPayInterfaceAndDate(String payInterfaceId,
                                                   String accountDate, String fileType, String state)
                                                                                                     throws Exception;
    
    
    public List<JSONObject> getListByIds(List<String> ids,boolean isDetail)throws Exception;

}
