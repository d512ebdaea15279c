/*
 * Totals the pay amounts of financial records matching a seller, pay interface and time range. It
 * pages through full-text search hits and loads the records behind each page of IDs.
 */
package net.taltevan.isone.modules.orderfinancial.util;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialSearchArgs;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;

public class OrderFinancialSearchUtil {
    public static long sumCacheData(String merId, String payInterfaceId,long beginTime,long endTime) throws Exception{
        int start = 0;
        int limit = 100;
        OrderFinancialSearchArgs searchArgs = new OrderFinancialSearchArgs();
            searchArgs.setFetchCount(limit);
            searchArgs.setFromPath(start);
            searchArgs.setBeginTime(beginTime);
            searchArgs.setEndTime(endTime);
            searchArgs.setSellerId(merId);
            searchArgs.setPayInterfaceId(payInterfaceId);
        // The first query also supplies the total hit count, which bounds the paging loop below.
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int totalSize = searchResults.getTotal();
        long sum = sumPayMoneyAmountFromSearchResults(searchResults);
        start = start + limit;
        // Offsets advance by 100: with 250 hits the searches start at 0, 100 and 200, giving three
        // pages, while with 100 hits or fewer only the first search runs.
        while (totalSize > start ){
            searchArgs.setFromPath(start);
            searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            start = start + limit;
            sum += sumPayMoneyAmountFromSearchResults(searchResults);
        }
        searchArgs = null;
        return sum;
    }

    /**
     * Treats the result list as record IDs. A null or empty list returns 0 without a service call;
     * otherwise the sum adds every record the service returns for those IDs.
     */
    public static long sumPayMoneyAmountFromSearchResults(SearchResults searchResults) throws Exception {
        long sum = 0L;
        List<String> ids = searchResults.getLists();
        if ( null == ids  || ids.size() == 0){
            return sum;
        }
        List< FinancialRecord > financialRecords = IsoneOrderEngine.orderFinancialService.getOrderFinancials( ids );
        for ( FinancialRecord financialRecord : financialRecords ){
            sum += financialRecord.getPayMoneyAmount();
        }
        ids = null;
        financialRecords = null;
        return sum;
    }
}
