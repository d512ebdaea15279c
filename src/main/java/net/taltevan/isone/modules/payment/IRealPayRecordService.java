/*
 * Declares access to real payment records, returned either as RealPayRecord beans or as JSON,
 * fetched by nid or by the outer out_trade_no, and listed per head merchant. Count methods pair
 * with offset-and-limit page fetches: getNumber with getRecords, getNumberByPayInterface with
 * getRecordsByPayInterface, and getPaidRecsCount with getPaidRecs. addIndexingQue puts a single id
 * on an indexing queue.
 */
package net.taltevan.isone.modules.payment;

import java.util.List;

import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 收款流水
 */
public interface IRealPayRecordService {

    public final static String PAY_STATE_PAID = "paid";

    public final static String PAY_STATE_CANCELLED = "cancelled";

    public final static String PAY_STATE_FAILED = "failed";

    public final static String PAY_STATE_UNCERTAIN = "uncertain";

    public RealPayRecord get(String nid) throws Exception;

    public JSONObject getJSONRealPayRec(String nid) throws Exception;

    public RealPayRecord getRealPayRecByOuterId(String out_trade_no)
                                                                    throws Exception;

    public JSONObject getJSONRealPayRecByOuterId(String out_trade_no)
                                                                     throws Exception;

    public ISortList getList(String headMerchantId,
                             String listKey) throws Exception;

    public String addRealPayRecord(RealPayRecord bean) throws Exception;
    
    public void updateRealPayRecord(String nid, RealPayRecord bean) throws Exception;

    /**
     * Takes a listKey where its count partner getNumber takes a headMerchantId.
     */
    public List<RealPayRecord> getRecords(String listKey, int offset, int limit)
                                                                                throws Exception;

    public long getNumber(String headMerchantId) throws Exception;

    /**
     * Takes the pay key before headMerchantId, while getNumberByPayInterface takes headMerchantId
     * first; both are Strings, so a swapped call compiles.
     */
    public List<RealPayRecord> getRecordsByPayInterface(String paymentKey,
                                                        String headMerchantId, int offset, int limit) throws Exception;

    public long getNumberByPayInterface(String headMerchantId, String payKey)
                                                                             throws Exception;

    public long getPaidRecsCount(String headMerchantId, String payInterfaceId) throws Exception;

    public List<RealPayRecord> getPaidRecs(String headMerchantId,
                                            String payInterfaceId, int offset, int limit) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids,
                                             boolean withDetail) throws Exception;
    
    public void addIndexingQue(String mpayId)throws Exception;

}
