/*
 * Contract for a service that keeps financial settlement records as JSONObjects, addressed by
 * string ids, with access to a pigeon engine, sort lists and a queue service. The constants are
 * the list name, the JSON keys used inside a record, and the string codes stored under the status
 * and notification keys.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement;

import java.util.List;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IFinancialSettlementService {
    /**
     * Candidate argument for getListByName.
     */
    public static final String FINANCIAL_SETTLEMENT_LIST = "financialSettlementList";
    public static final String FINANCIAL_SETTLEMENT_NOTIFICATION = "notification";
    public static final String NOTIFICATION_YES = "1";
    public static final String NOTIFICATION_NONE = "0";
    public static final String FINANCIAL_SETTLEMENT_STATUS = "financialSettlementStatus";
    /**
     * Codes stored under FINANCIAL_SETTLEMENT_STATUS; like the notification flags, they are
     * strings, not integers.
     */
    public static final String STATUS_WAITE = "0";
    public static final String STATUS_YET = "1";
    public static final String STATUS_ADJUSTMENT = "2";
    public static final String STATUS_CLOSE = "3";
    public static final String PAYMENT_TIME = "paymentTime";
    public static final String FINANCIAL_SETTLEMENT_PERIOD = "financialSettlementPeriod";
    /**
     * Key names inside a settlement record, kept separate from the constant names.
     */
    public static final String FINANCIAL_SETTLEMENT_TOTAL_PAY_PRICE = "totalPayPrice";
    public static final String FINANCIAL_SETTLEMENT_BY_FEE_RATE = "isFeeRate";
    public static final String FINANCIAL_SETTLEMENT_BY_COST_PRICE = "isCostPrice";


    public IPigeonEngine getPigeon() throws Exception;

    public IQueueService getQueueService();

    public ISortList getList() throws Exception;
    public ISortList getListByName(String listName) throws Exception;

    public String addFinancialSettlement(JSONObject financialSettlement) throws Exception;

    /**
     * Takes the acting user along with the new data and reports the outcome as a boolean rather
     * than returning the record.
     */
    public boolean updateFinancialSettlement(String fsId, JSONObject newFinancialSettlement, String operatedBy) throws Exception;

    public JSONObject getFinancialSettlementById(String fsId) throws Exception;

    public void deleteFinancialSettlement(String fsId) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean reverse) throws Exception;

    /**
     * Supplies the string id for a new record; addFinancialSettlement also returns a string.
     */
    public String getNewId() throws Exception;

    public void addLog(String id, JSONObject financialSettlement) throws Exception;

}
