/*
 * Stores payment log records as JSON in the pigeon flex-object store, keyed by id, and keeps a
 * sorted list that orders the ids for paging. addLog writes the content and adds a list entry
 * whose key is built from createTime, and deleteLog removes that entry by rebuilding the same key.
 * Every add, update and delete also queues the id for full-text indexing through
 * PaymentLogIndexingTask. Reads fetch ids from the list and then load their contents in one batch.
 * The engine must be set through setPigeon before any call.
 */
package net.taltevan.isone.modules.payment.log;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.PaymentLogIndexingTask;
import net.taltevan.isone.modules.payment.IPaymentLogService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPaymentLogService implements IPaymentLogService
{
    IPigeonEngine pigeon;

    @Override
    public String addLog(JSONObject jLog) throws Exception
    {
        // A caller-supplied id is kept, so addLog with an existing id overwrites that stored
        // content; only a blank id gets a freshly generated one.
        String paymentLogId = jLog.optString("id");
        if (StringUtils.isBlank(paymentLogId)) {
            paymentLogId = getNewId();
        }
        jLog.put("id", paymentLogId);
        // Any createTime already in jLog is overwritten; the same value feeds the stored JSON and
        // the sort key, which lets deleteLog rebuild an identical key later.
        long createTime = System.currentTimeMillis();//注意这里 createTime 是毫秒
        jLog.put("createTime", createTime);
        pigeon.getFlexObjectFactory().saveContent(paymentLogId, jLog.toString());
        SortListObject slo = getSortListObj(paymentLogId, createTime);
        this.getLogList().add(slo);
        this.addIndexQue(paymentLogId);
        return paymentLogId;
    }

    @Override
    public JSONObject getLog(String paymentLogId) throws Exception
    {
        if (StringUtils.isBlank(paymentLogId)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(paymentLogId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public boolean updateLog(String paymentLogId, JSONObject jLog) throws Exception
    {
        // A null or empty object returns false without saving or queuing anything.
        if (jLog == null || jLog.length() == 0) {
            return Boolean.FALSE;
        }
        // The whole object replaces the stored content, and the sorted list is not touched, so
        // jLog must still carry the original createTime for a later deleteLog to find its entry.
        pigeon.getFlexObjectFactory().saveContent(paymentLogId, jLog.toString());
        this.addIndexQue(paymentLogId);
        return Boolean.TRUE;
    }

    @Override
    public boolean deleteLog(JSONObject jLog) throws Exception
    {
        String paymentLogId = jLog.optString("id");
        if (StringUtils.isBlank(paymentLogId)) {
            return Boolean.FALSE;
        }
        // A missing createTime reads as 0 and yields a key that matches no entry added through
        // addLog.
        long createTime = jLog.optLong("createTime");//注意这里 createTime 是毫秒
        SortListObject slo = getSortListObj(paymentLogId, createTime);
        // Only the sorted-list entry is removed here; the stored content is not deleted.
        getLogList().delete(slo);
        this.addIndexQue(paymentLogId);
        return Boolean.TRUE;
    }

    @Override
    public List<JSONObject> getLogs(int startPos, int count) throws Exception
    {
        ISortList sortList = this.getLogList();
        // startPos and count page through the list in its key order, which the sort key sets by
        // reversed createTime.
        List<SortListObject> slo = sortList.getRange(startPos, count);
        List<String> ids = Util.getIds(slo);
        return getListByIds(ids, false);
    }

    @Override
    public List<JSONObject> getListByIds(List<String> ids, boolean isContainNulls) throws Exception
    {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        JSONObject jObj = null;
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With isContainNulls true, a blank content becomes a null placeholder, so the
                // results stay aligned one to one with ids; otherwise it is dropped.
                if (isContainNulls) {
                    result.add(null);
                }
                continue;
            }
            jObj = new JSONObject(s);
            result.add(jObj);
        }
        return result;
    }

    @Override
    public ISortList getLogList() throws Exception
    {
        // The list is fetched by the fixed name "all_paymentLog_List" on each call, so every
        // method shares the same list.
        return pigeon.getListFactory().getList("all_" + "paymentLog" + "_List", true);
    }

    private SortListObject getSortListObj(String objId, long createTime) throws Exception
    {
        SortListObject slo = new SortListObject();
        slo.setObjid(objId);
        slo.setKey(getPosKeyRevertCreateTime(createTime, 100));// 位置 100, 按 createTime 倒序
        return slo;
    }

    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception
    {
        // Integer division drops the milliseconds, so 12345678 ms becomes 12345 s and two logs
        // created within the same second get the same time part of the key.
        long time = createTime / 1000L;
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
    }

    public String getNewId() throws Exception
    {
        // Ids have the form "paymentLog_" followed by the generator's next value for the
        // "paymentLog" sequence.
        return "paymentLog" + "_" + this.pigeon.getIdGenerator().getId("paymentLog");
    }

    /**
     * 添加到 队列中
     *
     * @param paymentLogId
     * @throws Exception
     */
    @Override
    public void addIndexQue(String paymentLogId) throws Exception
    {
        PaymentLogIndexingTask.addTaskQue(paymentLogId);
    }

    public IPigeonEngine getPigeon()
    {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon)
    {
        this.pigeon = pigeon;
    }
}
