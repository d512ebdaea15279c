package net.taltevan.isone.modules.orderfinancial;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialSum;

/**
 * 提供每页财务汇总结果
 */
public interface IOrderFinancialSumProvider {

    /**
     * 针对每页，作财务汇总
     */
    public List<FinancialSum> financialSumOnlyPageSearchResult(SearchResults searchResults) throws Exception;

    /**
     * 实时进行财务汇总
     */
    public List<FinancialSum> financialSumByRealTime(OrderFinancialSearchArgs searchArgs) throws Exception;

    /**
     * 根据查询条件，返回财务报表
     */
    public List<FinancialSum> financialSum(OrderFinancialSearchArgs searchArgs) throws Exception;

}
