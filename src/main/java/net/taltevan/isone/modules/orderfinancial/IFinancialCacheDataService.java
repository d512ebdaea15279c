/*
 * Storage contract for financial cache data at day, month and year granularity. Single entries are
 * saved and fetched by id, and batches are fetched by a list of ids with a keepNull flag. Sorted
 * lists mark which cache entries exist, either all of them or per query key, and each list kind
 * has its own clear method.
 */
package net.taltevan.isone.modules.orderfinancial;

import java.util.List;

import net.taltevan.isone.modules.orderfinancial.bean.DayFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.MonthFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.YearFinancialCacheData;
import net.taltevan.pigeon.list.ISortList;

public interface IFinancialCacheDataService {

    /**
     * Each save method has matching single and list getters of the same granularity.
     */
    public void saveDayCacheData(DayFinancialCacheData dayCacheData) throws Exception;

    public void saveMonthCacheData(MonthFinancialCacheData monthCacheData) throws Exception;

    public void saveYearCacheData(YearFinancialCacheData yearCacheData) throws Exception;

    public DayFinancialCacheData getDayCacheData(String id) throws Exception;

    public MonthFinancialCacheData getMonthCacheData(String id) throws Exception;

    public YearFinancialCacheData getYearCacheData(String id) throws Exception;

    public List<YearFinancialCacheData> getYearCacheDataList(List<String> ids, boolean keepNull) throws Exception;

    public List<MonthFinancialCacheData> getMonthCacheDataList(List<String> ids, boolean keepNull) throws Exception;

    public List<DayFinancialCacheData> getDayCacheDataList(List<String> ids, boolean keepNull) throws Exception;

    /**
     * 获取List,用来标识存在的所有缓存记录
     */
    public ISortList getAllFinancialCacheSortList() throws Exception;

    /**
     * 清空所有缓存记录List
     */
    public boolean clearAllFinancialCacheSortList() throws Exception;

    /**
     * 获取一个List,用来标识页面垂直查询条件的缓存记录
     */
    public ISortList getFinancialCacheSortList(String key) throws Exception;

    /**
     * 清空List
     */
    public boolean clearFinancialCacheSortList(String key) throws Exception;
}
