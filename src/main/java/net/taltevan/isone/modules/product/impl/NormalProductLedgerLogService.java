/*
 * Stores product stock in/out ledger records as JSON content in the pigeon engine, keyed by id,
 * and indexes each record in sorted lists: one global list and one per order alias code. addLog
 * assigns an id when missing, adds the same list entry to the per-order list (if any) and to the
 * global list, saves the JSON, then queues the id for search indexing. deleteLog overwrites the
 * content and queues the id the same way. getListData and getListDataByIds turn list entries back
 * into JSON objects, and the engine must be injected through setPigeon before any of them is
 * called.
 */
package net.taltevan.isone.modules.product.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.ProductLedgerLogIndexingTask;
import net.taltevan.isone.modules.product.IProductLedgerLogService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商品库存进出历史记录
 */
public class NormalProductLedgerLogService implements IProductLedgerLogService {

    /**
     * Injected engine that supplies content storage, sorted lists and id generation; every method
     * except the accessors and addIndexQue depends on it being set.
     */
    IPigeonEngine pigeon;

    public JSONObject getLog(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // A blank id and missing or blank stored content both give null rather than an exception;
        // only non-blank text is parsed.
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);

    }

    public String addLog(JSONObject jLog) throws Exception {
        // Null or empty input yields null and writes nothing.
        if (null == jLog || 0 == jLog.length()) return null;
        String id = jLog.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        String orderAliasCode = jLog.optString("orderAliasCode");

        // 按创建时间（秒）倒序排列
        long createTime = jLog.optLong("createTime");
        // A missing createTime reads as 0 through optLong, so the key is then built from time 0;
        // for example createTime 1700000000123 ms gives time 1700000000 before it becomes an
        // 11-wide key.
        long time = createTime / 1000;
        String key = CommonTools.getRevertComparableString(time, 11);
        SortListObject slo = new SortListObject();
        slo.setObjid(id);
        slo.setKey(key);

        // 添加订单与记录的关系
        if (StringUtils.isNotBlank(orderAliasCode)) {
            ISortList mList = getLogListByOrderAliasCode(orderAliasCode);
            mList.add(slo);
        }

        // The id is written back before saving, so a generated id is stored inside the record and
        // getLog returns it.
        jLog.put("id", id);
        // 添加总的记录队列
        ISortList topList = getLogList();
        topList.add(slo);

        this.pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
        // 产品库存进出商品记录进入索引更新队列
        this.addIndexQue(id);

        return id;
    }


    public void deleteLog(String id) throws Exception {
        if (StringUtils.isNotBlank(id)) {
            // Only the content is overwritten with null; entries in the global and per-order lists
            // stay as they are, so readers of those lists meet blank content (see keepNull).
            this.pigeon.getFlexObjectFactory().saveContent(id, null);
            // 产品库存进出商品记录进入索引更新队列
            this.addIndexQue(id);
        }
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public ISortList getLogList() throws Exception {
        return this.pigeon.getListFactory().getList("product_ledger_log_list", true);
    }

    public ISortList getLogListByOrderAliasCode(String orderAliasCode) throws Exception {
        return this.pigeon.getListFactory().getList(orderAliasCode + "_ledger_log_list", true);
    }

    private String getNewId() throws Exception {
        return "pll_" + this.pigeon.getIdGenerator().getId("productLedgerLog");
    }

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    /**
     * With keepNull true, each blank content yields a null placeholder, so positions follow the
     * returned contents; with false, blanks are dropped and the result can be shorter than ids.
     * Empty ids return an empty list without touching storage.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = this.pigeon.getFlexObjectFactory().getContents(ids);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                JSONObject jLog = new JSONObject(s);
                result.add(jLog);
            }
        }
        return result;
    }


    public void addIndexQue(String objId) throws Exception {
        ProductLedgerLogIndexingTask.addTaskQueue(objId);
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}
