/*
 * Decides from order financial search arguments whether a query can be answered from cached data.
 */
package net.taltevan.isone.modules.orderfinancial;

import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;

/**
 * 缓存状态监控
 */
public interface IFinancialCacheInspector {

    public boolean checkCanApplyCache(OrderFinancialSearchArgs searchArgs) throws Exception;
}
