/*
 * Single-method contract that turns a SearchResults from the search client into FinancialRecord
 * objects for reports.
 */
package net.taltevan.isone.modules.orderfinancial;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;

/**
 *  根据搜索条件，为报表查询,提供财务记录列表
 */
public interface IOrderFinancialRecordProvider {

    public List<FinancialRecord> getFinancialRecords(SearchResults searchResults) throws Exception;
}
