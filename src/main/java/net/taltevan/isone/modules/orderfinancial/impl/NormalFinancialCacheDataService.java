/*
 * Stores and loads financial cache records in a pigeon engine. Each record is saved as JSON
 * content under its condition string and indexed in two sort lists, one for all records and one
 * per merchant, both keyed by that string. Loads turn stored bytes back into day, month or year
 * beans, singly or for a list of condition strings; list loads drop entries that are missing, so a
 * result can be shorter than the request and does not line up with it by position. Clearing walks
 * a sort list in batches, blanking each object's content and removing its entry.
 */
package net.taltevan.isone.modules.orderfinancial.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.orderfinancial.IFinancialCacheDataService;
import net.taltevan.isone.modules.orderfinancial.bean.DayFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.MonthFinancialCacheData;
import net.taltevan.isone.modules.orderfinancial.bean.YearFinancialCacheData;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;

public class NormalFinancialCacheDataService implements IFinancialCacheDataService {

    /**
     * Engine behind every list and content operation; it is set through setPigeon and used without
     * a null check.
     */
    private IPigeonEngine pigeon;

    /**
     * 在PIGEON中保存的缓存信息这些信息包括：<br>
     * BOBJID:orderFinancialCache_{merid}_list<br>
     * KEY:{CacheCondition主要用于排序}<br>
     * OBJID:cacheCondition<br>
     */

    private static final String ALL_FINANCIAL_CACHE_LIST = "orderFinancialCache_all_list";

    /**
     * A merchant's list id is this prefix, the merId and the suffix, e.g. merchant "m1" gives
     * "orderFinancialCache_m1_list".
     */
    private static final String FINANCIAL_CACHE_LIST_PREFIX = "orderFinancialCache_";

    private static final String FINANCIAL_CACHE_LIST_SUFFIX = "_list";

    @Override
    public ISortList getAllFinancialCacheSortList() throws Exception {
        // Single list that indexes every saved record whatever its merchant.
        return pigeon.getListFactory().getList(ALL_FINANCIAL_CACHE_LIST, true);
    }

    @Override
    public boolean clearAllFinancialCacheSortList() throws Exception {
        return this.clearSortList(this.getAllFinancialCacheSortList());
    }

    @Override
    public boolean clearFinancialCacheSortList(String merId) throws Exception {
        return this.clearSortList(getFinancialCacheSortList(merId));
    }

    /**
     * 清除SORTLIST
     * 
     * @param sortList
     * @return
     * @throws Exception
     */
    private boolean clearSortList(ISortList sortList) throws Exception {
        // An empty list returns true at once without reading anything.
        long size = sortList.getSize();
        if (0 == size) {
            return true;
        }
        int start = 0;
        // Entries are removed at most 100 per pass; a smaller list is handled in one pass.
        int limit = 100;
        if (size < limit) {
            limit = (int) size;
        }
        List<SortListObject> sortListObjectList;
        do {
            // Reads always start at index 0 because the entries handled in the previous pass were
            // deleted from the list; start only counts handled entries, and size is read once
            // before the loop, so the pass count is fixed by the size at the start.
            sortListObjectList = sortList.getRange(0, limit);
            if (null == sortListObjectList || sortListObjectList.size() == 0) {
                return true;
            }
            start += limit;
            for (SortListObject sortListObject : sortListObjectList) {
                // The object's stored content is overwritten with null before its list entry is
                // deleted, so both the record and its index entry are cleared.
                pigeon.getFlexObjectFactory().saveContent(sortListObject.getObjid(), null);
                sortList.delete(sortListObject);
            }
        } while (start < size);

        return true;
    }

    @Override
    public ISortList getFinancialCacheSortList(String merId) throws Exception {
        return pigeon.getListFactory().getList(FINANCIAL_CACHE_LIST_PREFIX + merId + FINANCIAL_CACHE_LIST_SUFFIX, true);
    }

    /**
     * 如果有判断用户的需求，可以重写该方法，这个需要修改一下代码
     * 
     * @param condition
     * @return
     * @throws Exception
     */
    public String getPigeonId(String condition) throws Exception {
        // Storage id is the condition string itself; every save and load goes through here, so
        // changing it moves where all records are stored and looked up.
        return condition;
    }

    /**
     * 同上
     * 
     * @param conditions
     * @return
     * @throws Exception
     */
    public List<String> getPigeonIds(List<String> conditions) throws Exception {
        // Returns the same list it was given, so list loads use the condition strings as ids.
        return conditions;
    }

    public void saveCacheData(FinancialCacheData cacheData) throws Exception {
        // Content is written under getPigeonId of the condition, while both sort-list entries
        // below use the raw condition string as objid and key; the two agree as long as
        // getPigeonId returns its argument.
        pigeon.getFlexObjectFactory().addContent(getPigeonId(cacheData.getCondition().getStrCondition()),
                                                 Util.beanToJson(cacheData));
        SortListObject sortListObject = new SortListObject();
        String id = cacheData.getCondition().getStrCondition();
        String merId = cacheData.getCondition().getMerId();
        sortListObject.setObjid(id);
        sortListObject.setKey(id);
        getAllFinancialCacheSortList().add(sortListObject);
        // A record with a blank merId is indexed only in the all-records list; the same
        // SortListObject instance is added to both lists.
        if (StringUtils.isNotBlank(merId)) {
            getFinancialCacheSortList(merId).add(sortListObject);
        }
    }

    public Object getCacheData(String condition, Class financialCacheData) throws Exception {
        byte bytes[] = pigeon.getFlexObjectFactory().getBytes(getPigeonId(condition));
        // Nothing stored or an empty byte array means no record, so null is returned instead of
        // decoding.
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        return Util.bytesToBean(bytes, financialCacheData);
    }

    @Override
    public void saveDayCacheData(DayFinancialCacheData cacheData) throws Exception {
        this.saveCacheData(cacheData);
    }

    @Override
    public void saveMonthCacheData(MonthFinancialCacheData cacheData) throws Exception {
        this.saveCacheData(cacheData);
    }

    @Override
    public void saveYearCacheData(YearFinancialCacheData cacheData) throws Exception {
        this.saveCacheData(cacheData);
    }

    @Override
    public DayFinancialCacheData getDayCacheData(String condition) throws Exception {
        // A null from getCacheData passes straight through; otherwise the decoded object is cast
        // to the requested type.
        Object obj = this.getCacheData(condition, DayFinancialCacheData.class);
        if (null == obj) {
            return null;
        }
        return (DayFinancialCacheData) obj;
    }

    @Override
    public MonthFinancialCacheData getMonthCacheData(String condition) throws Exception {
        Object obj = this.getCacheData(condition, MonthFinancialCacheData.class);
        if (null == obj) {
            return null;
        }
        return (MonthFinancialCacheData) obj;
    }

    @Override
    public YearFinancialCacheData getYearCacheData(String condition) throws Exception {
        Object obj = this.getCacheData(condition, YearFinancialCacheData.class);
        if (null == obj) {
            return null;
        }
        return (YearFinancialCacheData) obj;
    }

    @Override
    public List<YearFinancialCacheData> getYearCacheDataList(List<String> conditions, boolean keepNull)
                                                                                                       throws Exception {
        // An empty key list returns a new empty list without contacting the store; a zero-key
        // batch from CacheDataSearcher ends here.
        if (conditions.size() == 0) {
            return new ArrayList<YearFinancialCacheData>();
        }
        // All keys are fetched in one call; null or empty entries are skipped below, so the list
        // holds only records that exist.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(getPigeonIds(conditions));
        if (null == flexObjects || flexObjects.size() == 0) {
            return new ArrayList<YearFinancialCacheData>();
        }

        List<YearFinancialCacheData> objectList = new ArrayList<YearFinancialCacheData>(flexObjects.size());
        YearFinancialCacheData object = null;

        for (FlexObjectEntry flexObjectEntry : flexObjects) {
            if (null == flexObjectEntry || FlexObjectEntry.isEmpty(flexObjectEntry)) {
                continue;
            }

            object = (YearFinancialCacheData) Util.bytesToBean(flexObjectEntry.getBytes(),
                                                               YearFinancialCacheData.class);
            objectList.add(object);
        }
        return objectList;
    }

    @Override
    public List<DayFinancialCacheData> getDayCacheDataList(List<String> conditions, boolean keepNull) throws Exception {
        if (conditions.size() == 0) {
            return new ArrayList<DayFinancialCacheData>();
        }
        // Same single fetch; missing day records are dropped, so the result can hold fewer items
        // than keys.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(getPigeonIds(conditions));
        if (null == flexObjects || flexObjects.size() == 0) {
            return new ArrayList<DayFinancialCacheData>();
        }

        List<DayFinancialCacheData> objectList = new ArrayList<DayFinancialCacheData>(flexObjects.size());
        DayFinancialCacheData object = null;

        for (FlexObjectEntry flexObjectEntry : flexObjects) {
            if (null == flexObjectEntry || FlexObjectEntry.isEmpty(flexObjectEntry)) {
                continue;
            }

            object = (DayFinancialCacheData) Util.bytesToBean(flexObjectEntry.getBytes(),
                                                              DayFinancialCacheData.class);
            objectList.add(object);
        }
        return objectList;
    }

    @Override
    public List<MonthFinancialCacheData> getMonthCacheDataList(List<String> conditions, boolean keepNull)
                                                                                                         throws Exception {
        if (conditions.size() == 0) {
            return new ArrayList<MonthFinancialCacheData>();
        }
        // Same single fetch; missing month records are dropped, so the result can hold fewer items
        // than keys.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(getPigeonIds(conditions));
        if (null == flexObjects || flexObjects.size() == 0) {
            return new ArrayList<MonthFinancialCacheData>();
        }

        List<MonthFinancialCacheData> objectList = new ArrayList<MonthFinancialCacheData>(flexObjects.size());
        MonthFinancialCacheData object = null;

        for (FlexObjectEntry flexObjectEntry : flexObjects) {
            if (null == flexObjectEntry || FlexObjectEntry.isEmpty(flexObjectEntry)) {
                continue;
            }

            object = (MonthFinancialCacheData) Util.bytesToBean(flexObjectEntry.getBytes(),
                                                                MonthFinancialCacheData.class);
            objectList.add(object);
        }
        return objectList;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    /**
     * Has to be called before any other method, since they all go through this engine.
     */
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}
