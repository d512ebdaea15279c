/*
 * Implements the CPS service on an injected pigeon engine. Records are JSON strings saved by id in
 * its flex object store. Secondary keys, such as "cpsMemberKey_" plus the lowercased user id, hold
 * only an {"id": ...} pointer to the record. Sorted lists index ids by a key built from a fixed
 * position and the creation time in seconds. Writes save the record, then the pointer, then the
 * list entries; a delete must rebuild the same list key from the stored createTime. The pigeon
 * setter must be called before any data method, while the queue service may stay unset.
 */
package net.taltevan.isone.modules.cps.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.cps.ICpsService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCpsService implements ICpsService {

    /**
     * Supplies the object store, list factory and id generator; every data method dereferences it.
     */
    IPigeonEngine pigeon;
    /**
     * Optional: addIndexingQue does nothing while this is null.
     */
    IQueueService queueService;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IQueueService getQueueService() {
        return queueService;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    //===================================cpsMember==========================================

    @Override
    public String addCpsMember(JSONObject jCpsMember) throws Exception {
        // optString returns "" for an absent key, so the checks below treat a missing field and an
        // empty one alike.
        String id = jCpsMember.optString("id");
        String userId = jCpsMember.optString("userId");// 唯一性
        // An empty userId aborts before any write, because it would become the lookup key.
        if ("".equals(userId)) {
            // 用户名不能为空
            throw new NullPointerException();
        }
        // id
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jCpsMember.put("id", id);

        // 时间
        long currentTime = System.currentTimeMillis();
        // optLong gives 0 when absent, so a supplied createTime is kept and the list key below is
        // derived from it.
        long createTime = jCpsMember.optLong("createTime");
        if (createTime == 0) {
            jCpsMember.put("createTime", currentTime);
        }
        jCpsMember.put("lastModifiedTime", currentTime);
        // The member's own userId is recorded as the last modifier.
        jCpsMember.put("lastModifiedUserId", userId);

        //id及对应值
        pigeon.getFlexObjectFactory().saveContent(id, jCpsMember.toString());
        //userId及对应值,这里存了cpsMember表中的id
        String key = getRealUserIdKey(userId);
        // Pointer record that getCpsMemberByKey follows back to the member id.
        JSONObject juserId = new JSONObject();
        juserId.put("id", id);// 这里存了cpsMember表中的id
        pigeon.getFlexObjectFactory().saveContent(key, juserId.toString());

        // list
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteCpsMember rebuilds exactly this key from the stored createTime to find the list
        // entry, so the two must stay in step.
        sobj.setKey(getPosKeyRevertCreateTime(jCpsMember.optLong("createTime"), 100));
        // List failures are printed and swallowed, so the member stays saved even if indexing
        // fails.
        addCpsMemberList(sobj);
        return id;
    }

    @Override
    public void deleteCpsMember(String CpsMemberId) throws Exception {
        // Missing or blank content ends the delete early, so a second delete of the same id does
        // nothing.
        String content = pigeon.getFlexObjectFactory().getContent(CpsMemberId);
        if (StringUtils.isBlank(content)) {
            return;
        }
        JSONObject jObj = new JSONObject(content);
        // list
        SortListObject sobj = new SortListObject();
        sobj.setObjid(CpsMemberId);
        long currentTime = jObj.optLong("createTime");//注意是创建的时间，不是修改的时间
        // Using the stored createTime rather than the current time reproduces the key written by
        // addCpsMember.
        sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));
        deleteCpsMemberList(sobj);

        // A null content is written over the record and then over the userId pointer; the list
        // entry was removed first while the parsed record was still at hand.
        pigeon.getFlexObjectFactory().saveContent(CpsMemberId, null);
        // The userId is read from the stored record, so the pointer removed is the one made at
        // creation.
        String key = getRealUserIdKey(jObj.optString("userId"));
        pigeon.getFlexObjectFactory().saveContent(key, null);
    }

    @Override
    public void updateCpsMember(JSONObject jCpsMember) throws Exception {
        // Only the record body is overwritten. The userId pointer, list entry and timestamps are
        // left as they were, so a changed userId or createTime is not reflected in them.
        String id = jCpsMember.optString("id");
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jCpsMember.toString());
        }
    }

    @Override
    public JSONObject getCpsMember(String CpsMemberId) throws Exception {
        if (StringUtils.isBlank(CpsMemberId)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(CpsMemberId);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    @Override
    public JSONObject getCpsMemberByKey(String userId) throws Exception {
        // Two reads are made, first the pointer and then the member; null is returned if either
        // step finds nothing. A null userId throws in getRealUserIdKey.
        String s = pigeon.getFlexObjectFactory().getContent(getRealUserIdKey(userId));
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject obj = new JSONObject(s);
        if (StringUtils.isBlank(obj.optString("id"))) {
            return null;
        }
        return this.getCpsMember(obj.optString("id"));
    }

    public String getRealUserIdKey(String fieldValue) throws Exception {
        // Lowercasing makes user lookups case-insensitive: "AbC" and "abc" both map to
        // "cpsMemberKey_abc".
        fieldValue = fieldValue.toLowerCase();//小写
        return "cpsMemberKey_" + fieldValue;
    }

    @Override
    public ISortList getCpsMemberIdList() throws Exception {
        return pigeon.getListFactory().getList("cpsMember", true);
    }

    /**
     * 分布式Id生成器
     */
    public String getNewId() throws Exception {
        // Each record kind draws from its own generator counter, here "cpsMember", and gets the
        // matching prefix.
        String id = "cpsMember_" + pigeon.getIdGenerator().getId("cpsMember");
        return id;
    }

    public void addCpsMemberList(SortListObject sobj) {
        try {
            getCpsMemberIdList().add(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteCpsMemberList(SortListObject sobj) {
        try {
            getCpsMemberIdList().delete(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        // Integer division drops the milliseconds, e.g. 5999 ms becomes 5 s, so records created
        // within the same second share the time part of the key.
        long time = createTime / 1000;
        // Every caller in this class passes pos 100, so the position part is the same for all
        // entries and the time part alone decides their order.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        if (queueService != null) {
            queueService.addQueue(objId);
        }
    }

    @Override
    public List<JSONObject> getCpsMemberListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns an empty Vector without touching the store; a null list throws.
        if (ids.size() == 0) {
            return result;
        }
        // A blank entry becomes null when keepNull is true and is dropped otherwise, so the result
        // may be shorter than ids.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    @Override
    public JSONObject getcpsCommissionRateProportion(String categoryId)
            throws Exception {
        // An empty object is returned when the column is missing or any lookup fails.
        JSONObject result = new JSONObject();
        try {
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(categoryId);
            if (jColumn != null) {
                String cpsCommissionRateBegin = jColumn.optString("head_merchant_cpsCommissionRateBegin");
                String cpsCommissionRateEnd = jColumn.optString("head_merchant_cpsCommissionRateEnd");
                // A level counts as unset when both bounds are blank or both are "-1"; otherwise
                // its pair is returned as is. Example: a child with -1/-1 under a parent with
                // "5"/"10" returns begin "5" and end "10".
                if ((StringUtils.isBlank(cpsCommissionRateBegin) && StringUtils.isBlank(cpsCommissionRateEnd))
                        || (cpsCommissionRateBegin.equals("-1") && cpsCommissionRateEnd.equals("-1"))) {
                    String parentId = jColumn.optString("parentId");
                    // Recursion climbs parentId until a level sets a range or getColumn yields
                    // null; an exception at any depth is printed and gives an empty result for
                    // that level.
                    result = this.getcpsCommissionRateProportion(parentId);
                } else {
                    result.put("cpsCommissionRateBegin", cpsCommissionRateBegin);
                    result.put("cpsCommissionRateEnd", cpsCommissionRateEnd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //===================================cpsLog==========================================

    public String getRealCpsMemberIdAndCpsTypeAndobjIdKey(
            String fieldValue) throws Exception {
        // Lowercasing makes the member/type/object triple case-insensitive as a key.
        fieldValue = fieldValue.toLowerCase();
        return "cpsLogKey_" + fieldValue;
    }

    public String getCpsLogNewId() throws Exception {
        return "cpsLog_" + pigeon.getIdGenerator().getId("cpsLog");
    }

    @Override
    public String checkCpsLog(String tid, String objType, String objId) throws Exception {
        // Only input where all three parts are blank is rejected; a null part becomes the text
        // "null" in the composite key.
        if (StringUtils.isBlank(tid) && StringUtils.isBlank(objType)
                && StringUtils.isBlank(objId)) {
            return null;
        }
        JSONObject jCpsLog = new JSONObject();
        // jCpsLog is newly built and empty, so id is always blank here and a new log id is drawn
        // whenever no log exists.
        String id = jCpsLog.optString("id");
        //cpsMemberId_objType_objId 唯一性
        String fieldValue = tid + "_" + objType + "_" + objId;
        String s = pigeon.getFlexObjectFactory().getContent(getRealCpsMemberIdAndCpsTypeAndobjIdKey(fieldValue));
        if (StringUtils.isBlank(s)) {
            //log 存无则新建
            // id
            if (StringUtils.isBlank(id)) {
                id = getCpsLogNewId();
            }
            jCpsLog.put("id", id);
            jCpsLog.put("tid", tid);
            jCpsLog.put("objType", objType);
            jCpsLog.put("objId", objId);

            // 时间
            long currentTime = System.currentTimeMillis();
            // On the new object this is always 0, so createTime is always the current time.
            long createTime = jCpsLog.optLong("createTime");
            if (createTime == 0) {
                jCpsLog.put("createTime", currentTime);
            }

            // id 及 对应值
            pigeon.getFlexObjectFactory().saveContent(id, jCpsLog.toString());

            // "cpsLogKey_tid_objType_objId"存上cpslog 表的id
            String key = getRealCpsMemberIdAndCpsTypeAndobjIdKey(fieldValue);
            JSONObject jCpsMemberIdAndCpsTypeAndobjId = new JSONObject();
            jCpsMemberIdAndCpsTypeAndobjId.put("id", id);
            pigeon.getFlexObjectFactory().saveContent(key, jCpsMemberIdAndCpsTypeAndobjId.toString());

            // list
            SortListObject sobj = new SortListObject();
            sobj.setObjid(id);
            sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));
            // The entry goes into three lists: all logs, logs of this objType ("cpsLog_goods"),
            // and logs of this member and type ("cpsLog_m1_goods"), the last through the objType
            // overload.
            this.getCpsLogsList().add(sobj);
            this.getCpsLogsList(objType).add(sobj);
            this.getCpsLogsList(tid + "_" + objType).add(sobj);
        } else {
            JSONObject obj = new JSONObject(s);
            //返回cpslog表的id
            id = obj.optString("id");
        }
        return id;
    }

    @Override
    public ISortList getCpsLogsList() throws Exception {
        return pigeon.getListFactory().getList("cpsLog", true);
    }

    @Override
    public ISortList getCpsLogsList(String objType) throws Exception {
        return pigeon.getListFactory().getList("cpsLog_" + objType, true);
    }

    @Override
    public List<JSONObject> getCpsLogsListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        // Same loading rule as getCpsMemberListDataByIds: empty input returns early, and keepNull
        // decides whether blanks become nulls.
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    //===================================cpsStatistics==========================================

    public String getCpsStatisticsNewId() throws Exception {
        return "CpsStatistics_" + pigeon.getIdGenerator().getId("CpsStatistics");
    }

    @Override
    public String addCpsStatistics(JSONObject jCpsStatistics) throws Exception {
        // Statistics without a log id are neither saved nor listed, and null is returned.
        String cpsLogId = jCpsStatistics.optString("cpsLogId");// 推广信息id
        if (StringUtils.isBlank(cpsLogId)) {
            return null;
        }
        String id = jCpsStatistics.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getCpsStatisticsNewId();
        }
        jCpsStatistics.put("id", id);

        // 时间
        long currentTime = System.currentTimeMillis();
        // visitTime plays the role of creation time, but the list key below always uses the
        // current time, even when a visitTime was supplied.
        long createTime = jCpsStatistics.optLong("visitTime");
        if (createTime == 0) {
            jCpsStatistics.put("visitTime", currentTime);
        }

        // id及对应值
        pigeon.getFlexObjectFactory().saveContent(id, jCpsStatistics.toString());

        // list
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));
        // Each log has its own statistics list, named "cpsStatistics_" plus the log id.
        this.getCpsStatisticsList(cpsLogId).add(sobj);
        return id;
    }

    @Override
    public JSONObject getCpsStatistics(String CpsStatisticsId) throws Exception {
        if (StringUtils.isBlank(CpsStatisticsId)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(CpsStatisticsId);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    @Override
    public ISortList getCpsStatisticsList(String cpsLogId) throws Exception {
        // The list name is built from the log id, so passing a log id returned by checkCpsLog
        // selects that log's visits.
        return pigeon.getListFactory().getList("cpsStatistics_" + cpsLogId, true);
    }

    @Override
    public List<JSONObject> getCpsStatisticsListDataByIds(List<String> ids,
                                                          boolean keepNull) throws Exception {
        // Same loading rule as the member and log loaders.
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }
}
