/*
 * Stores order account rollback records as JSON text in the pigeon engine and indexes them in
 * sorted lists per rollback type. addRollbackInfo assigns each record a generated id and creation
 * time, saves it, then adds one entry to the type's all list, current list and per-order list.
 * Later processing moves entries from the current list to a check-failure or done-failure list,
 * locating each one by rebuilding the same entry from the record's id and createTime. getListData
 * and getListDataByIds turn list entries back into JSON records through a batched content read.
 */
package net.taltevan.isone.modules.order.orderaccountrollback.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountRollbackService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderAccountRollbackService implements IOrderAccountRollbackService {

    /**
     * List name prefixes, each completed with the rollback type name; the per-order prefix also
     * takes the order id, e.g. orderAccountRollbackList_A1_T for order A1 and type T.
     */
    private static final String ALL_ROLLBACK_LIST_NAME = "allOrderAccountRollbackList_";

    private static final String CURRENT_ROLLBACK_LIST_NAME = "curOrderAccountRollbackList_";

    private static final String CHECK_FAILURE_ROLLBACK_LIST_NAME = "cFailureOrderAccountRollbackList_";

    private static final String DONE_FAILURE_ROLLBACK_LIST_NAME = "doneFailureOrderAccountRollbackList_";

    private static final String ORDER_ROLLBACK_LIST_NAME = "orderAccountRollbackList_";

    /**
     * Engine behind all content storage, id generation and lists; it is injected through setPigeon
     * and must be set before any other method is used.
     */
    IPigeonEngine pigeon;

    public boolean savePigeonContent(String key, JSONObject jContent) throws Exception {
        pigeon.getFlexObjectFactory().saveContent(key, jContent.toString());
        return Boolean.TRUE;
    }

    /**
     * Missing or blank content gives an empty object instead of null, so getRollbackInfo of an
     * unknown key returns an empty object.
     */
    public JSONObject getPigeonObject(String key) throws Exception {
        String content = pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isBlank(content)) {
            return new JSONObject();
        }
        return new JSONObject(content);
    }

    //生成账户回退类型主键(订单号@回退类型@自增ID)
    private String getAccountRollbackKey(String orderId, OrderAccountRollbackType type) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(orderId);
        sb.append("@");
        sb.append(type.name());
        // The counter is fetched per order and type prefix, so for order A1 and type T a returned
        // 5 gives the key A1@T@5.
        long newId = pigeon.getIdGenerator().getId(sb.toString());
        sb.append("@");
        sb.append(newId);
        return sb.toString();
    }

    // 得到使用时间key
    private String getKey(long useDateTime) {
        // createTime is in milliseconds and is cut to whole seconds before
        // CommonTools.getRevertComparableString builds the sort key, so records created in the
        // same second get equal keys and differ only by object id.
        long time = useDateTime / 1000;
        return CommonTools.getRevertComparableString(time, 11);
    }

    private SortListObject buildRollbackSortListObject(JSONObject jRollbackInfo) throws Exception {
        SortListObject slo = new SortListObject();
        // Deletion depends on this entry matching the one that was added, so the record must still
        // carry the id and createTime written by addRollbackInfo; a record lacking them yields a
        // key built from 0 and an empty id.
        slo.setKey(getKey(jRollbackInfo.optLong("createTime")));
        slo.setObjid(jRollbackInfo.optString("id"));
        return slo;
    }

    //获取回退队列名称
    private String getAllRollbackListName(OrderAccountRollbackType type) throws Exception {
        return ALL_ROLLBACK_LIST_NAME + type.name();
    }

    private String getCurrentRollbackListName(OrderAccountRollbackType type) throws Exception {
        return CURRENT_ROLLBACK_LIST_NAME + type.name();
    }

    public String getCheckFailureRollbackListName(OrderAccountRollbackType type) throws Exception {
        return CHECK_FAILURE_ROLLBACK_LIST_NAME + type.name();
    }

    public String getDoneFailureRollbackListName(OrderAccountRollbackType type) throws Exception {
        return DONE_FAILURE_ROLLBACK_LIST_NAME + type.name();
    }

    public String getOrderRollbackListName(String orderId, OrderAccountRollbackType type) throws Exception {
        return ORDER_ROLLBACK_LIST_NAME + orderId + "_" + type.name();
    }


    //获取回退队列
    public ISortList getISortList(String sortListName) throws Exception {
        return pigeon.getListFactory().getList(sortListName, Boolean.TRUE);
    }


    @Override
    public boolean addRollbackInfo(String orderId, JSONObject jRollbackInfo, OrderAccountRollbackType type) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            throw new IllegalArgumentException("订单号不允许为空。");
        }
        String arKey = getAccountRollbackKey(orderId, type);
        long lCurTime = System.currentTimeMillis();
        // These fields are written into the caller's object, so after the call it carries its id
        // and can be passed to saveRollbackInfo or the list-moving methods. Any orderId already in
        // the object is replaced.
        jRollbackInfo.put("id", arKey);
        jRollbackInfo.put("createTime", lCurTime);
        jRollbackInfo.put("orderId", orderId);

        // Content is saved before any list entry is added, so if saving throws, no list refers to
        // the id.
        boolean save = savePigeonContent(arKey, jRollbackInfo);
        if (save) {
            SortListObject slo = buildRollbackSortListObject(jRollbackInfo);
            //1.保存到所有账户回退队列
            getISortList(getAllRollbackListName(type)).add(slo);
            //2.保存到当前账户回退队列
            getISortList(getCurrentRollbackListName(type)).add(slo);
            //3.保存到指定订单的账户回退信息
            getISortList(getOrderRollbackListName(orderId, type)).add(slo);
        }
        return save;
    }

    @Override
    public boolean saveRollbackInfo(String accountId, JSONObject jRollbackInfo) throws Exception {
        // accountId is the record key set by addRollbackInfo. No list is touched, so a changed
        // createTime would not move the record's list entries.
        return savePigeonContent(accountId, jRollbackInfo);
    }

    @Override
    public JSONObject getRollbackInfo(String accountId) throws Exception {
        return getPigeonObject(accountId);
    }

    @Override
    public ISortList getAllRollbackInfo(OrderAccountRollbackType type) throws Exception {
        return getISortList(getAllRollbackListName(type));
    }

    @Override
    public ISortList getCurrentRollbackInfo(OrderAccountRollbackType type) throws Exception {
        return getISortList(getCurrentRollbackListName(type));
    }

    @Override
    public ISortList getCheckFailureRollbackInfo(OrderAccountRollbackType type) throws Exception {
        return getISortList(getCheckFailureRollbackListName(type));
    }

    @Override
    public ISortList getDoneFailureRollbackInfo(OrderAccountRollbackType type) throws Exception {
        return getISortList(getDoneFailureRollbackListName(type));
    }

    @Override
    public ISortList getOrderRollbackInfo(String orderId, OrderAccountRollbackType type) throws Exception {
        return getISortList(getOrderRollbackListName(orderId, type));
    }


    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // Only object ids are taken from the entries; keys are ignored and list order is kept.
        if (sortList == null || sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getListDataByIds(objIds, keepNull);
    }


    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }

        // With keepNull true, a blank content adds null so each returned content keeps its
        // position; with false it is skipped. For example, ids [a, b, c] with b missing give [a,
        // null, c] or just two objects.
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

    @Override
    public boolean add2CheckFailureAndDelFromCurList(JSONObject jRollback, OrderAccountRollbackType type) throws Exception {
        if (jRollback == null || type == null) {
            throw new IllegalArgumentException("回退对象或者回退类型不允许为空。");
        }
        SortListObject sortListObject = buildRollbackSortListObject(jRollback);
        // The entry is removed from the current list only; the all list and per-order list keep
        // it, so the record stays findable by type and by order.
        getCurrentRollbackInfo(type).delete(sortListObject);
        getCheckFailureRollbackInfo(type).add(sortListObject);
        return Boolean.TRUE;
    }


    @Override
    public boolean add2DoneFailureAndDelFromCurList(JSONObject jRollback, OrderAccountRollbackType type) throws Exception {
        if (jRollback == null || type == null) {
            throw new IllegalArgumentException("回退对象或者回退类型不允许为空。");
        }
        SortListObject sortListObject = buildRollbackSortListObject(jRollback);
        getCurrentRollbackInfo(type).delete(sortListObject);
        getDoneFailureRollbackInfo(type).add(sortListObject);
        return Boolean.TRUE;
    }

    @Override
    public boolean delObjFromList(ISortList sortList, JSONObject jRollback, OrderAccountRollbackType type) throws Exception {
        if (jRollback == null || type == null) {
            throw new IllegalArgumentException("回退对象或者回退类型不允许为空。");
        }
        // Works on whatever list is given, matching the entry rebuilt from the record's createTime
        // and id.
        sortList.delete(buildRollbackSortListObject(jRollback));
        return Boolean.TRUE;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}
