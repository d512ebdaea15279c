/*
 * Keeps movie price schedules as JSON content under generated "mpsd_" ids, each listed in a sort
 * list for one merchant and column. It also stores single values per merchant (a time group, a
 * default value, holidays and a price scale), each under the merchant id with a fixed suffix.
 * addPriceSchedule saves the content and then adds the list entry, while deletePriceSchedule
 * removes the entry and then clears the content; updates change only the content. The list readers
 * turn a sort list or an id list into JSON objects and can keep nulls for missing content.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.movie.IMoviePriceScheduleService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 价格日历服务
 */
public class NormalMoviePriceScheduleService implements IMoviePriceScheduleService {
    /**
     * Source of the content store, the list factory and the id generator for everything here; it
     * must be injected before use.
     */
    IPigeonEngine pigeon;
    IQueueService queueService;

    public IQueueService getQueueService() {
        return queueService;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 日历增加保存
     *
     * @param jPriceSchedule
     * @param userId
     * @param merchantId
     * @param columnId
     * @return
     * @throws Exception
     */
    @Override
    public String addPriceSchedule(JSONObject jPriceSchedule, String userId, String merchantId, String columnId) throws Exception {
        String id = jPriceSchedule.optString("id");
        // A blank or missing id gets a new "mpsd_" id; a non-blank one is kept, so adding with an
        // existing id overwrites that content.
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jPriceSchedule.put("id", id);
        // A missing, non-numeric or zero pos is stored as "100"; the list key does not depend on
        // pos at all.
        int pos = jPriceSchedule.optInt("pos");
        if (pos == 0) {
            jPriceSchedule.put("pos", "100");
            pos = 100;
        }
        // Create and last-modify fields share one timestamp, so the two times are equal until the
        // first update.
        long currentTime = System.currentTimeMillis();
        jPriceSchedule.put("createUserId", userId);
        jPriceSchedule.put("createTime", String.valueOf(currentTime));
        jPriceSchedule.put("lastModifyUserId", userId);
        jPriceSchedule.put("lastModifyTime", String.valueOf(currentTime));
        pigeon.getFlexObjectFactory().saveContent(id, jPriceSchedule.toString());
        // Content is saved before the list entry is added. A failure inside add2List is passed on
        // to the caller.
        add2List(id, merchantId, columnId);
        return id;
    }

    /**
     * 日历获取
     *
     * @param id
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject getPriceSchedule(String id) throws Exception {
        // Blank content gives null; the id goes straight to the store without a blank check.
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /**
     * 日历删除
     *
     * @param id
     * @throws Exception
     */
    @Override
    public void deletePriceSchedule(String id, String merchantId, String columnId) throws Exception {
        JSONObject jObj = getPriceSchedule(id);
        // A schedule with no stored content makes the method return without touching the list.
        if (jObj == null) {
            return;
        }
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The key must equal the fixed key add2List wrote, whatever the stored pos, for the entry
        // to be deleted.
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        // merchantId and columnId must match the ones given to addPriceSchedule, because they
        // choose the list.
        getList(merchantId, columnId).delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }


    /**
     * 日历更新保存
     *
     * @param jPriceSchedule
     * @param userId
     * @throws Exception
     */
    @Override
    public void updatePriceSchedule(JSONObject jPriceSchedule, String userId) throws Exception {
        // Only the content is replaced; the list entry keeps its fixed key, and the create fields
        // survive only if the caller's object still carries them.
        String id = jPriceSchedule.optString("id");
        jPriceSchedule.put("lastModifyUserId", userId);
        jPriceSchedule.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jPriceSchedule.toString());
    }

    public String getNewId() throws Exception {
        // New schedule ids are "mpsd_" followed by the engine's next id from the
        // "moviePriceSchedule" sequence.
        return "mpsd_" + pigeon.getIdGenerator().getId("moviePriceSchedule");
    }


    public void add2List(String objId, String merchantId, String columnId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        // Every schedule in a list gets the same key, the comparable form of 100, so neither pos
        // nor time affects its key.
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList(merchantId, columnId).add(sobj);
    }

    @Override
    public ISortList getList(String merchantId, String columnId) throws Exception {
        // The parts are joined with underscores: "m1" and "c2" give "m1_c2_PriceSchedules".
        String listName = merchantId + "_" + columnId + "_PriceSchedules";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public JSONObject getTimeGroup(String merchantId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(merchantId + "_timeGroup");
        // A missing time group gives a new empty object rather than null, so callers can read
        // fields from it directly.
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return new JSONObject();
        }
    }

    @Override
    public void saveTimeGroup(JSONObject jTimeGroup, String merchantId) throws Exception {
        // A null group is ignored and any stored group is kept.
        if (jTimeGroup == null) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(merchantId + "_timeGroup", jTimeGroup.toString());
    }

    public String getDefaultValueName(String merchantId) {
        return merchantId + "_PriceTimeDefaultValue";
    }

    @Override
    public void saveDefaultValue(String value, String merchantId) throws Exception {
        String id = getDefaultValueName(merchantId);
        pigeon.getFlexObjectFactory().saveContent(id, value);
    }

    @Override
    public String getDefaultValue(String merchantId) throws Exception {
        String id = getDefaultValueName(merchantId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Blank content is returned as the empty string, never as null.
        if (StringUtils.isBlank(s)) {
            return "";
        }
        return s;
    }

    public String getHolidayName(String merchantId) {
        return merchantId + "_movieHoliday";
    }

    @Override
    public void saveHoliday(JSONObject jHoliday, String merchantId) throws Exception {
        String name = getHolidayName(merchantId);
        // There is no null check here, so jHoliday must be non-null; each save overwrites the
        // merchant's single holiday object.
        pigeon.getFlexObjectFactory().saveContent(name, jHoliday.toString());
    }

    @Override
    public JSONObject getHoliday(String merchantId) throws Exception {
        String name = getHolidayName(merchantId);
        String s = pigeon.getFlexObjectFactory().getContent(name);
        if (StringUtils.isBlank(s)) {
            // As with the time group, a missing holiday object gives an empty object.
            return new JSONObject();
        }
        return new JSONObject(s);
    }

    public String getMoviePriceScaleId(String merchantId) {
        return merchantId + "_ProductPriceScale";
    }

    @Override
    public void saveMoviePriceScale(JSONObject jMoviePriceScale, String userId, String merchantId) throws Exception {
        String id = getMoviePriceScaleId(merchantId);
        // The modifier fields are set on the caller's object before saving; each merchant has one
        // price scale, overwritten on every save.
        jMoviePriceScale.put("lastModifyUserId", userId);
        jMoviePriceScale.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jMoviePriceScale.toString());
    }

    @Override
    public JSONObject getMoviePriceScale(String merchantId) throws Exception {
        String id = getMoviePriceScaleId(merchantId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Unlike the time group and holiday readers, a missing price scale gives null.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList.size() == 0) {
            return result;
        }
        List<String> objIds = Util.getIds(sortList);
        // The ids are read in one batch in sortList order.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull a missing entry becomes null so that result i lines up with
                // sortList i; without it the entry is dropped, so ids a, b, c with b missing give
                // [a, null, c] or [a, c]. The list itself is never changed.
                if (keepNull) {
                    result.add(null);
                }
                continue;
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // Same handling as getListData, but over a plain id list, so with keepNull the result
        // index matches the ids index.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }
}
