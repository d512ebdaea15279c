/*
 * Builds a FinancialConditionAnalyzer from the search arguments and returns what its doAnalysis
 * step gives back, the type whose condition lists CacheDataSearcher.search consumes.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;
import net.taltevan.isone.modules.orderfinancial.IConditionAnalysisService;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialConditionAnalyzer;

public class NormalConditionAnalysisService implements IConditionAnalysisService {

    @Override
    public FinancialConditionAnalyzer analysis(OrderFinancialSearchArgs searchArgs) throws Exception {
        FinancialConditionAnalyzer analyzer = new FinancialConditionAnalyzer(searchArgs);
        return analyzer.doAnalysis();
    }
}
