/*
 * Sums a merchant's stored-card payment transaction amounts into a use total (positive amounts)
 * and a refund total (zero or negative amounts). payTransLogStatistics pages through either the
 * merchant's sorted transaction list or the full-text search hits, 200 ids at a time. It hands
 * each page of ids to statisticsRecord, which loads those records and splits their amounts. The
 * page sums are added up as BigDecimal and put into the returned JSON object as longs.
 */
package net.taltevan.isone.modules.storedcard.service.utils;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.storedcard.payTransLog.PayTransLogSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class PayTransLogUtils {

    /**
     * 统计交易记录里面 使用总金额(金额大于0的交易记录总额)，退款总金额(金额不大于0的交易记录总额)
     * 搜索参数为空时统计商家的全部交易记录，否则统计搜索结果中的交易记录
     *
     * @param storedCardSearchArgs 搜索参数，可为空
     * @param merchantId 商家id
     * @return 包含 useTotalAmt 和 refundTotalAmt 的统计结果
     */
    public static JSONObject payTransLogStatistics(PayTransLogSearchArgs storedCardSearchArgs, String merchantId){

        BigDecimal useTotalAmount   = new BigDecimal(0);
        BigDecimal refundTotalAmount   = new BigDecimal(0);

        JSONObject jResult = new JSONObject();
        List<String>  ids =    null;
        int             start = 0;
        try {

            // With no search args, every transaction in the merchant's sorted list is counted;
            // otherwise only the search hits are counted.
            if(storedCardSearchArgs == null){
                int limit = 200;
                ISortList  iSortList = IsoneModulesEngine.sCardPayTransLog.getPayTransactionLogList(merchantId);
                int rowCount = (int) iSortList.getSize();
                // The offset advances by the size actually returned and the loop stops on an empty
                // page, so it ends even if the list holds fewer rows than getSize reported; 450
                // rows give pages at 0, 200 and 400, sized 200, 200 and 50.
                while (start < rowCount){
                    List<SortListObject> lists = iSortList.getRange(start,limit);
                    if( lists == null || lists.size() ==0){
                        break;
                    }
                    start += lists.size();
                    ids = Util.getIds(lists);
                    JSONObject jRecord =  statisticsRecord(ids);
                    useTotalAmount = useTotalAmount.add(BigDecimal.valueOf(jRecord.optLong("useTotalAmt")));
                    refundTotalAmount = refundTotalAmount.add(BigDecimal.valueOf(jRecord.optLong("refundTotalAmt")));
                }
            }else{

                int limit = 200;
                // 先只取一条以获得总数
                storedCardSearchArgs.setFromPath(0);
                // The caller's args object is changed in place, and after return it keeps the
                // offset and count of the last page fetched.
                storedCardSearchArgs.setFetchCount(1);
                SearchResults searchResult = IsoneFulltextSearchEngine.searchServices
                        .search(storedCardSearchArgs);
                int totalCount = searchResult.getTotal();
                while (start < totalCount) {
                    storedCardSearchArgs.setFromPath(start);
                    storedCardSearchArgs.setFetchCount(limit);
                    searchResult = IsoneFulltextSearchEngine.searchServices
                            .search(storedCardSearchArgs);
                    // The offset steps by the full limit whatever the page returned, so 450 hits
                    // mean searches from 0, 200 and 400.
                    start += limit;
                    ids = searchResult.getLists();
                    JSONObject jRecord =  statisticsRecord(ids);
                    useTotalAmount = useTotalAmount.add(BigDecimal.valueOf(jRecord.optLong("useTotalAmt")));
                    refundTotalAmount = refundTotalAmount.add(BigDecimal.valueOf(jRecord.optLong("refundTotalAmt")));
                }
            }

            jResult.put("useTotalAmt",useTotalAmount.longValue());
            jResult.put("refundTotalAmt",refundTotalAmount.longValue());
        }catch (Exception e){
            e.printStackTrace();
        }

        return jResult;

    }

    /**
     * Loads the records for one page of ids and splits their transAmount values: amounts 500, -200
     * and 0 give useTotalAmt 500 and refundTotalAmt -200, so the refund total is zero or negative.
     */
    private static JSONObject  statisticsRecord( List<String> ids) throws  Exception{

        BigDecimal useTotalAmount   = new BigDecimal(0);
        BigDecimal refundTotalAmount   = new BigDecimal(0);

        List<JSONObject> transListRecord = IsoneModulesEngine.sCardPayTransLog.getStoredCardByIds(ids);

        for(JSONObject jTransLog :transListRecord ){

            // A missing transAmount reads as 0 and falls into the refund branch, adding nothing.
            long transAmount = jTransLog.optLong("transAmount");
            if(transAmount > 0){
                useTotalAmount = useTotalAmount.add(BigDecimal.valueOf(transAmount));
            }else{
                refundTotalAmount = refundTotalAmount.add(BigDecimal.valueOf(transAmount));
            }
        }
        JSONObject jResult = new JSONObject();
        jResult.put("useTotalAmt",useTotalAmount.longValue());
        jResult.put("refundTotalAmt",refundTotalAmount.longValue());
        return  jResult;
    }
}
