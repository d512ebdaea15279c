/*
 * Totals money amounts per pay interface for a financial search by merging live sums with
 * precomputed cache records. search first builds a map from pay-interface id to amount out of the
 * analyzer's real-time conditions. It then passes that same map through the year, month-of-year,
 * day-of-month and hour-of-day cache steps, each adding into it in place, before converting it to
 * a list of FinancialSum. Every cache step turns its conditions into their string form and fetches
 * the matching cache records from IsoneOrderEngine.financialCacheDataService in batches of at most
 * LIMIT keys. The finer steps read chosen month, day or hour fields out of the coarser record by
 * reflection instead of using its whole total.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderfinancial.ICacheDataSearcher;
import net.taltevan.isone.modules.orderfinancial.bean.DayFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialCacheCondition;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialConditionAnalyzer;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRealTimeCondition;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialSum;
import net.taltevan.isone.modules.orderfinancial.bean.MonthFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.YearFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.util.FinancialSumHelper;
import net.taltevan.isone.modules.orderfinancial.util.OrderFinancialSearchUtil;

public class CacheDataSearcher implements ICacheDataSearcher {

    /**
     * Largest number of condition keys sent to the cache service in one request by each of the
     * four batching loops below.
     */
    public static final int LIMIT = 100;

    @Override
    public List<FinancialSum> search(FinancialConditionAnalyzer analyzer) throws Exception {
        // The real-time sum has to run first because it creates the map; every cache step after it
        // only adds to a map that already exists.
        Map<String/* payInterfaceId */, Long> payInterfaceId2moneyAmount = sumByRealTimeCondition(analyzer
            .getRealTimeConditions());

        // The map is updated in place, so the value returned by sumByCacheCondition is the same
        // map and can be ignored here.
        sumByCacheCondition(analyzer, payInterfaceId2moneyAmount);
        return FinancialSumHelper.change2FinancialSumList(payInterfaceId2moneyAmount);
    }

    /**
     * 通过缓存统计结果状况
     * 
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private Map<String, Long> sumByCacheCondition(FinancialConditionAnalyzer analyzer,
                                                  Map<String/* payInterfaceId */, Long> payInterfaceId2sum)
                                                                                                           throws Exception {
        // Chaining works because each step returns this. Year totals come first, then months
        // picked out of year records, then days picked out of month records, then hours picked out
        // of day records; all of them only add into the shared map.
        sumYearCacheInfo(analyzer, payInterfaceId2sum).sumMonthCacheInfo(analyzer, payInterfaceId2sum);
        sumDayCacheInfo(analyzer, payInterfaceId2sum).sumHourCacheInfo(analyzer, payInterfaceId2sum);
        return payInterfaceId2sum;
    }

    /**
     * 统计年缓存信息
     * 
     * @param analyzer
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private CacheDataSearcher sumYearCacheInfo(FinancialConditionAnalyzer analyzer,
                                               Map<String, Long> payInterfaceId2sum) throws Exception {
        // With no year conditions nothing is fetched and the map is left as it is.
        List<FinancialCacheCondition> conditions = analyzer.getYearCacheConditions();
        if (conditions.isEmpty()) {
            return this;
        }
        // Only the string keys are passed on, since the cache service looks records up by these
        // strings.
        List<String> conditionStrList = new ArrayList<String>(conditions.size());
        for (FinancialCacheCondition cacheCondition : conditions) {
            conditionStrList.add(cacheCondition.getStrCondition());
        }
        this.getYearCacheInfo(conditionStrList, payInterfaceId2sum);
        return this;
    }

    /**
     * 取得年缓存信息
     * 
     * @param conditionStrList
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private Map<String/* payInterfaceId */, Long> getYearCacheInfo(List<String> conditionStrList,
                                                                   Map<String/* payInterfaceId */, Long> payInterfaceId2sum)
                                                                                                                             throws Exception {
        int start = 0;
        /*
         * 分批读取缓存，每批最多LIMIT条
         */
        int limit = CacheDataSearcher.LIMIT;
        int totalSize = conditionStrList.size();
        // With fewer keys than LIMIT the first batch takes them all; for 40 keys limit becomes 40
        // and the loop runs once.
        if (totalSize < limit) {
            limit = totalSize;
        }
        List<YearFinancialCacheData> financialCacheDatas = null;
        // Because this is a do-while, zero keys still make one call with subList(0, 0); the
        // service returns an empty list, start stays 0 and the test 0 < 0 ends the loop.
        do {
            financialCacheDatas = IsoneOrderEngine.financialCacheDataService.getYearCacheDataList(conditionStrList
                .subList(start, start + limit), false);
            // A batch with no stored records must still move the window: continue in a do-while
            // jumps straight to the while test, so without this update the same batch would be
            // requested again and again.
            if (financialCacheDatas.size() == 0) {
                start += limit;
                limit = Math.min(limit, totalSize - start);
                continue;
            }
            String payInterfaceId = null;
            for (YearFinancialCacheData cacheData : financialCacheDatas) {
                // The amount goes to the pay interface named inside the returned record, not to
                // the requested key; records for the same interface add up, e.g. 300 then 200
                // leaves 500.
                payInterfaceId = cacheData.getCondition().getPayInterfaceId();
                Long sum = payInterfaceId2sum.get(payInterfaceId);
                if (null == sum) {
                    payInterfaceId2sum.put(payInterfaceId, cacheData.sum());
                } else {
                    payInterfaceId2sum.put(payInterfaceId, sum + cacheData.sum());
                }
            }
            // Window update: with 250 keys the batches are [0,100) and [100,200); then start +
            // limit = 300 exceeds 250, so limit shrinks to 50 for [200,250), after which start is
            // 250 and the loop stops.
            start += limit;
            if (start + limit > totalSize) {
                limit = totalSize - start;
            }
        } while (start < totalSize);

        return payInterfaceId2sum;
    }

    /**
     * 统计月缓存信息
     * 
     * @param analyzer
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private CacheDataSearcher sumMonthCacheInfo(FinancialConditionAnalyzer analyzer,
                                                Map<String, Long> payInterfaceId2sum) throws Exception {
        // Maps each year cache condition to the month numbers that should be taken from that
        // year's record.
        Map<FinancialCacheCondition, Set<Integer>> year2subMonthMap = analyzer.getYear2subMonthMap();
        if (year2subMonthMap.isEmpty()) {
            return this;
        }
        // Re-keys the month sets by the condition's string form so they can be found again from
        // the condition carried by each returned record.
        Map<String, Set<Integer>> key2monthMap = new ConcurrentHashMapExt<String, Set<Integer>>(year2subMonthMap.size());
        for (FinancialCacheCondition cacheCondition : year2subMonthMap.keySet()) {
            key2monthMap.put(cacheCondition.getStrCondition(), year2subMonthMap.get(cacheCondition));
        }
        this.doYear2SubMonthCacheSum(key2monthMap, payInterfaceId2sum);
        return this;
    }

    /**
     * 统计月缓存信息
     * 
     * @param key2monthMap
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private Map<String/* payInterfaceId */, Long> doYear2SubMonthCacheSum(Map<String, Set<Integer>> key2monthMap,
                                                                          Map<String/* payInterfaceId */, Long> payInterfaceId2sum)
                                                                                                                                   throws Exception {
        int start = 0;
        /*
         * 分批读取缓存，每批最多LIMIT条
         */
        int limit = CacheDataSearcher.LIMIT;
        // The key set is copied into a list so it can be cut into subList batches; the window
        // logic is the same as in getYearCacheInfo.
        List<String> conditionStrList = new ArrayList<String>(key2monthMap.keySet());
        int totalSize = conditionStrList.size();
        if (totalSize < limit) {
            limit = totalSize;
        }
        List<YearFinancialCacheData> financialCacheDatas = null;
        do {
            // Year records are fetched here as well, but only the requested months are read out of
            // them instead of their total.
            financialCacheDatas = IsoneOrderEngine.financialCacheDataService.getYearCacheDataList(conditionStrList
                .subList(start, start + limit), false);
            if (financialCacheDatas.size() == 0) {
                start += limit;
                limit = Math.min(limit, totalSize - start);
                continue;
            }
            String payInterfaceId = null;
            Set<Integer> months = null;
            for (YearFinancialCacheData cacheData : financialCacheDatas) {
                payInterfaceId = cacheData.getCondition().getPayInterfaceId();
                Long sum = payInterfaceId2sum.get(payInterfaceId);
                // The month set is looked up by the record's own condition string; a record whose
                // string matches no key adds nothing.
                months = key2monthMap.get(cacheData.getCondition().getStrCondition());
                if (null == months) {
                    continue;
                }
                long sumTemp = 0;
                for (int month : months) {
                    // Month n is read through a getter named getMonth_n found by reflection, e.g.
                    // months {3, 4} call getMonth_3 and getMonth_4 and add their Long results; a
                    // number with no such getter makes getMethod throw, and the exception leaves
                    // search.
                    Method method = cacheData.getClass().getMethod("getMonth_" + month);
                    sumTemp += (Long) method.invoke(cacheData);
                }
                // The month total either starts the interface's amount or is added to what the
                // real-time and year steps already put there.
                if (null == sum) {
                    payInterfaceId2sum.put(payInterfaceId, sumTemp);
                } else {
                    payInterfaceId2sum.put(payInterfaceId, sum + sumTemp);
                }
            }
            start += limit;
            if (start + limit > totalSize) {
                limit = totalSize - start;
            }
        } while (start < totalSize);
        return payInterfaceId2sum;
    }

    /**
     * 统计天缓存信息
     * 
     * @param analyzer
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private CacheDataSearcher sumDayCacheInfo(FinancialConditionAnalyzer analyzer,
                                              Map<String, Long> payInterfaceId2sum) throws Exception {
        // Maps each month cache condition to the day numbers to take from that month's record; an
        // empty map skips the day step.
        Map<FinancialCacheCondition, Set<Integer>> month2subDayMap = analyzer.getMonth2subDayMap();
        if (month2subDayMap.isEmpty()) {
            return this;
        }
        // Day sets are re-keyed by condition string so each returned month record can find its own
        // days.
        Map<String, Set<Integer>> key2dayMap = new ConcurrentHashMapExt<String, Set<Integer>>(month2subDayMap.size());
        for (FinancialCacheCondition cacheCondition : month2subDayMap.keySet()) {
            key2dayMap.put(cacheCondition.getStrCondition(), month2subDayMap.get(cacheCondition));
        }
        this.doMonth2SubDayCacheSum(key2dayMap, payInterfaceId2sum);
        return this;
    }

    /**
     * 统计天缓存信息
     * 
     * @param key2dayMap
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private Map<String/* payInterfaceId */, Long> doMonth2SubDayCacheSum(Map<String, Set<Integer>> key2dayMap,
                                                                         Map<String/* payInterfaceId */, Long> payInterfaceId2sum)
                                                                                                                                  throws Exception {
        int start = 0;
        /*
         * 分批读取缓存，每批最多LIMIT条
         */
        int limit = CacheDataSearcher.LIMIT;

        List<String> conditionStrList = new ArrayList<String>(key2dayMap.keySet());
        int totalSize = conditionStrList.size();
        if (totalSize < limit) {
            limit = totalSize;
        }
        List<MonthFinancialCacheData> financialCacheDatas = null;
        do {
            // Month records are fetched in batches of at most LIMIT keys with the same window
            // update as the year loop.
            financialCacheDatas = IsoneOrderEngine.financialCacheDataService.getMonthCacheDataList(conditionStrList
                .subList(start, start + limit), false);
            if (financialCacheDatas.size() == 0) {
                start += limit;
                limit = Math.min(limit, totalSize - start);
                continue;
            }
            String payInterfaceId = null;
            Set<Integer> days = null;
            for (MonthFinancialCacheData cacheData : financialCacheDatas) {
                payInterfaceId = cacheData.getCondition().getPayInterfaceId();
                Long sum = payInterfaceId2sum.get(payInterfaceId);
                // A record whose condition string is not among the requested keys is skipped and
                // adds nothing.
                days = key2dayMap.get(cacheData.getCondition().getStrCondition());
                if (null == days) {
                    continue;
                }
                long sumTemp = 0;
                for (int day : days) {
                    // Day n is read through getDay_n by reflection, e.g. days {1, 2, 15} add
                    // getDay_1, getDay_2 and getDay_15.
                    Method method = cacheData.getClass().getMethod("getDay_" + day);
                    sumTemp += (Long) method.invoke(cacheData);
                }
                if (null == sum) {
                    payInterfaceId2sum.put(payInterfaceId, sumTemp);
                } else {
                    payInterfaceId2sum.put(payInterfaceId, sum + sumTemp);
                }
            }
            start += limit;
            if (start + limit > totalSize) {
                limit = totalSize - start;
            }
        } while (start < totalSize);
        return payInterfaceId2sum;
    }

    /**
     * 统计小时信息
     * 
     * @param analyzer
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private CacheDataSearcher sumHourCacheInfo(FinancialConditionAnalyzer analyzer,
                                               Map<String, Long> payInterfaceId2sum) throws Exception {
        // Maps each day cache condition to the hour numbers to take from that day's record; an
        // empty map skips the hour step.
        Map<FinancialCacheCondition, Set<Integer>> day2subHourMap = analyzer.getDay2subHourMap();
        if (day2subHourMap.isEmpty()) {
            return this;
        }
        Map<String, Set<Integer>> key2HourMap = new ConcurrentHashMapExt<String, Set<Integer>>(day2subHourMap.size());
        for (FinancialCacheCondition cacheCondition : day2subHourMap.keySet()) {
            key2HourMap.put(cacheCondition.getStrCondition(), day2subHourMap.get(cacheCondition));
        }
        this.doDay2SubHourCacheSum(key2HourMap, payInterfaceId2sum);
        return this;
    }

    /**
     * 统计小时信息
     * 
     * @param key2HourMap
     * @param payInterfaceId2sum
     * @return
     * @throws Exception
     */
    private Map<String/* payInterfaceId */, Long> doDay2SubHourCacheSum(Map<String, Set<Integer>> key2HourMap,
                                                                        Map<String/* payInterfaceId */, Long> payInterfaceId2sum)
                                                                                                                                 throws Exception {
        int start = 0;
        /*
         * 分批读取缓存，每批最多LIMIT条
         */
        int limit = CacheDataSearcher.LIMIT;
        List<String> conditionStrList = new ArrayList<String>(key2HourMap.keySet());
        int totalSize = conditionStrList.size();
        if (totalSize < limit) {
            limit = totalSize;
        }
        List<DayFinancialCacheData> financialCacheDatas = null;
        do {
            // Day records are fetched here, batched by LIMIT in the same way.
            financialCacheDatas = IsoneOrderEngine.financialCacheDataService.getDayCacheDataList(conditionStrList
                .subList(start, start + limit), false);
            if (financialCacheDatas.size() == 0) {
                start += limit;
                limit = Math.min(limit, totalSize - start);
                continue;
            }
            String payInterfaceId = null;
            Set<Integer> hours = null;
            for (DayFinancialCacheData cacheData : financialCacheDatas) {
                payInterfaceId = cacheData.getCondition().getPayInterfaceId();
                Long sum = payInterfaceId2sum.get(payInterfaceId);
                // Hours are found from the record's own condition string; unmatched records are
                // skipped.
                hours = key2HourMap.get(cacheData.getCondition().getStrCondition());
                if (null == hours) {
                    continue;
                }
                long sumTemp = 0;
                for (int hour : hours) {
                    // Hour n is read through getHour_n by reflection, e.g. hours {0, 23} add
                    // getHour_0 and getHour_23.
                    Method method = cacheData.getClass().getMethod("getHour_" + hour);
                    sumTemp += (Long) method.invoke(cacheData);
                }

                if (null == sum) {
                    payInterfaceId2sum.put(payInterfaceId, sumTemp);
                } else {
                    payInterfaceId2sum.put(payInterfaceId, sum + sumTemp);
                }
            }
            start += limit;
            if (start + limit > totalSize) {
                limit = totalSize - start;
            }
        } while (start < totalSize);
        return payInterfaceId2sum;
    }

    /**
     * 通过实时条件统计结果
     * 
     * @param conditions
     * @return
     * @throws Exception
     */
    private Map<String/* payInterfaceId */, Long> sumByRealTimeCondition(List<FinancialRealTimeCondition> conditions)
                                                                                                                     throws Exception {
        // This is the map every later cache step adds into and that search finally converts.
        Map<String/* payInterfaceId */, Long> payInterfaceId2sum = new ConcurrentHashMapExt<String, Long>(30);
        long tempSum;
        // Each condition is expanded over its pay interface ids; each merchant, interface, begin
        // and end combination is summed by OrderFinancialSearchUtil.sumCacheData and added under
        // the interface id, so two conditions giving interface "A" 100 and 50 leave 150.
        for (FinancialRealTimeCondition condition : conditions) {
            for (String payInterfaceId : condition.getPayInterfaceIds()) {
                tempSum = OrderFinancialSearchUtil.sumCacheData(condition.getMerId(), payInterfaceId, condition
                    .getBeginTime(), condition.getEndTime());

                Long sum = payInterfaceId2sum.get(payInterfaceId);
                if (null == sum) {
                    payInterfaceId2sum.put(payInterfaceId, tempSum);
                } else {
                    payInterfaceId2sum.put(payInterfaceId, tempSum + sum);
                }
            }
        }
        return payInterfaceId2sum;
    }
}
