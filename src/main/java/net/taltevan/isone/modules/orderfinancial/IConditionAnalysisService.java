/*
 * Turns order financial search arguments into a FinancialConditionAnalyzer, the input type that
 * ICacheDataSearcher.search takes.
 */
package net.taltevan.isone.modules.orderfinancial;

import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialConditionAnalyzer;

/**
 * 拆分查询
 */
public interface IConditionAnalysisService {

    public FinancialConditionAnalyzer analysis(OrderFinancialSearchArgs searchArgs) throws Exception;
}
