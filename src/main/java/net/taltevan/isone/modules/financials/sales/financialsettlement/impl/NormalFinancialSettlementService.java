/*
 * Stores financial settlement records as JSON strings in the pigeon flex-object store under
 * generated "fs_" ids. It also keeps the sorted list "financialSettlementList", whose keys put
 * newer records first. Add, update and delete each write the content first and then push the id
 * onto the queue service, which the indexing process drains to rebuild search documents. Delete
 * rebuilds the list key from the stored createTime, so that value must be the one written at add
 * time. Logs for a settlement go into a separate sorted list named after its id.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.financials.sales.financialsettlement.IFinancialSettlementService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalFinancialSettlementService implements IFinancialSettlementService {
    /**
     * Injected through setters; every storage method dereferences pigeon and queueService, so both
     * must be set before any call.
     */
    IPigeonEngine pigeon;

    IQueueService queueService;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IPigeonEngine getPigeon() throws Exception {
        return pigeon;
    }

    public IQueueService getQueueService() {
        return queueService;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    public ISortList getList() throws Exception {
        String listName = "financialSettlementList";
        return pigeon.getListFactory().getList(listName, false);
    }

    public ISortList getListByName(String listName) throws Exception {
        return pigeon.getListFactory().getList(listName, false);
    }

    public String addFinancialSettlement(JSONObject jFinancialSettlement) throws Exception {
        String id = getNewId();
        // The id and createTime are written into the caller's JSON itself, so the stored content
        // carries the values that delete and indexing read back later.
        jFinancialSettlement.put("id", id);
        long currentTime = System.currentTimeMillis();
        jFinancialSettlement.put("createTime", String.valueOf(currentTime));

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Position is fixed at 100, so only the reversed creation time decides order among
        // settlements.
        sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));
        getList().add(sobj);

        pigeon.getFlexObjectFactory().saveContent(id, jFinancialSettlement.toString());
        // Queueing comes after saving, so the indexer reads the content just written.
        queueService.addQueue(id);
        return id;
    }

    public boolean updateFinancialSettlement(String id, JSONObject jFinancialSettlement, String userId) throws Exception {
        // The method either returns true or rethrows, so callers never see false.
        boolean update = Boolean.FALSE;
        try {
            jFinancialSettlement.put("lastModifyUserId", userId);
            jFinancialSettlement.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

            // The whole content is replaced by the given JSON, so callers must pass the full
            // record; without createTime, delete would build a key from 0 and miss the list entry.
            pigeon.getFlexObjectFactory().saveContent(id, jFinancialSettlement.toString());
            queueService.addQueue(id);

            update = Boolean.TRUE;
            return update;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public JSONObject getFinancialSettlementById(String id) throws Exception {
        // Both a blank id and blank stored content give null rather than an exception.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public void deleteFinancialSettlement(String id) throws Exception {
        JSONObject financialSettlement = getFinancialSettlementById(id);
        if (financialSettlement == null) return;

        // optLong gives 0 when createTime is missing; the key must equal the one built in
        // addFinancialSettlement for the list delete to match.
        long createTime = financialSettlement.optLong("createTime");

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKeyRevertCreateTime(createTime, 100));
        getList().delete(sobj);

        // The content is cleared by saving null, and the id is queued so the indexer revisits it.
        pigeon.getFlexObjectFactory().saveContent(id, null);
        queueService.addQueue(id);
    }


    /**
     * With keepNull, blank contents become null placeholders, so results stay one-to-one with the
     * contents returned; without it they are dropped. Null or empty ids give an empty Vector
     * without touching storage.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) return result;
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    public String getNewId() throws Exception {
        // The "fs_" prefix matters: FinancialSettlementDocumentBuilder skips ids that lack it.
        return "fs_" + pigeon.getIdGenerator().getId("FinancialSettlement");
    }

    // Sort key: padded position followed by the reversed creation time in seconds, so newer entries come first
    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        // Milliseconds become seconds, e.g. 1700000000123 becomes 1700000000, which is then
        // written reversed at width 11 after the 5-wide position.
        long time = createTime / 1000L;
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    public void addLog(String financialSettlementId, JSONObject jLog) throws Exception {
        String financialSettlement = buildListName(financialSettlementId);
        // The log's own "time" field sets its sort key; a missing time gives 0.
        String time = getPosKeyRevertCreateTime(jLog.optLong("time"), 100);
        String longId = buildLogId();
        jLog.put("id", longId);
        jLog.put("pos", time);
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(time);
        sortListObject.setObjid(longId);
        pigeon.getFlexObjectFactory().saveContent(longId, jLog.toString());
        getListByName(financialSettlement).add(sortListObject);
    }

    /**
     * For example, "fs_42" gives the list "fs_42_FinancialSettlementLog".
     */
    String buildListName(String orderId) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(orderId);
        sb.append("_");
        sb.append("FinancialSettlementLog");
        return sb.toString();
    }

    String buildLogId() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("SettlementLog_");
        sb.append(pigeon.getIdGenerator().getId("SettlementLog"));
        return sb.toString();
    }
}
