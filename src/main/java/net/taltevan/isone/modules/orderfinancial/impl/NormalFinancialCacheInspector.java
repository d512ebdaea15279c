/*
 * Decides whether a financial search may be answered from the cache: true only when the arguments
 * are flagged cacheable, carry a non-blank seller id, have a begin time other than -1 and an end
 * time not before it.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;
import net.taltevan.isone.modules.orderfinancial.IFinancialCacheInspector;

import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class NormalFinancialCacheInspector implements IFinancialCacheInspector {

    @Override
    public boolean checkCanApplyCache(OrderFinancialSearchArgs searchArgs) throws Exception {
        if (searchArgs.isCanCache()) {
            if (StringUtils.isBlank(searchArgs.getSellerId())) {
                return false;
            }
            long beginTime = searchArgs.getBeginTime();
            if (beginTime == -1) {
                return false;
            }
            long endTime = searchArgs.getEndTime();
            // E.g. begin 1000 and end 999 give false, while an end equal to the begin passes.
            if (endTime < beginTime) {
                return false;
            }
            return beginTime != -1;
        }
        return false;
    }
}
