/*
 * Contract for querying cached financial data: an analyzed condition goes in and a list of
 * financial sums comes back.
 */
package net.taltevan.isone.modules.orderfinancial;

import java.util.List;

import net.taltevan.isone.modules.orderfinancial.bean.FinancialConditionAnalyzer;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialSum;

/**
 * 缓存数据查询
 */
public interface ICacheDataSearcher {

    public List<FinancialSum> search(FinancialConditionAnalyzer conditionAnalyzer) throws Exception;

}
