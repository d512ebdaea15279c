/*
 * Turns search results into financial records: null results or a zero total give a new empty list,
 * and otherwise the result lists are handed to
 * IsoneOrderEngine.orderFinancialService.getOrderFinancials.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderfinancial.IOrderFinancialRecordProvider;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;

public class NormalOrderFinancialRecordProvider implements IOrderFinancialRecordProvider {

    @Override
    public List<FinancialRecord> getFinancialRecords(SearchResults searchResults) throws Exception {
        if (null == searchResults) {
            return new ArrayList<FinancialRecord>();
        }
        // Emptiness is judged by getTotal, not by the size of what getLists returns.
        int totalSize = searchResults.getTotal();
        if (totalSize == 0) {
            return new ArrayList<FinancialRecord>();
        }
        return IsoneOrderEngine.orderFinancialService.getOrderFinancials(searchResults.getLists());
    }

}
