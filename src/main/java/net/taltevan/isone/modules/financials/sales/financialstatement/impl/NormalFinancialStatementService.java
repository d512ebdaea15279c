/*
 * Implements the financial statement contract with no behaviour. Every method that returns a value
 * returns null, and add, update and delete do nothing, so code using this service must cope with
 * null lists, engines and ids.
 */
package net.taltevan.isone.modules.financials.sales.financialstatement.impl;

import java.util.List;

import net.taltevan.isone.modules.financials.sales.financialstatement.IFinancialStatementService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public class NormalFinancialStatementService implements IFinancialStatementService {
    /**
     * getPigeon and getQueueService both return null, so no storage or queue work can go through
     * this instance.
     */
    @Override
    public IPigeonEngine getPigeon() throws Exception {
        return null;
    }

    @Override
    public IQueueService getQueueService() {
        return null;
    }

    @Override
    public ISortList getList() throws Exception {
        return null;
    }

    @Override
    public ISortList getListByName(String listName) throws Exception {
        return null;
    }

    /**
     * Records passed here are dropped, and nothing is stored or queued.
     */
    @Override
    public void addFinancialStatement(JSONObject jFinancialStatement) {

    }

    @Override
    public void updateFinancialStatement(JSONObject jFinancialStatement) {

    }

    @Override
    public void deleteFinancialStatement(String id) throws Exception {

    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        return null;
    }

    @Override
    public String getNewId() throws Exception {
        return null;
    }
}
