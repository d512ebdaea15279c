/*
 * Contract for storing financial statements: access to the storage engine, a queue service and
 * sorted lists, plus add, update, delete, fetching in bulk by id, and id generation.
 */
package net.taltevan.isone.modules.financials.sales.financialstatement;

import java.util.List;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IFinancialStatementService {
    /**
     * Name of the financial statement list, for callers of getListByName.
     */
    public static String FINANCIAL_STATEMENT_LIST = "financialStatementList";

    public IPigeonEngine getPigeon() throws Exception;

    public IQueueService getQueueService();

    public ISortList getList() throws Exception;

    public ISortList getListByName(String listName) throws Exception;

    public void addFinancialStatement(JSONObject jFinancialStatement);

    public void updateFinancialStatement(JSONObject jFinancialStatement);

    public void deleteFinancialStatement(String id) throws Exception;


    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    public String getNewId() throws Exception;
}
