/*
 * Stores refund documents as JSON strings in the pigeon flex-object store under generated "r_"
 * ids. It keeps them findable through a search-indexing queue and through sorted lists per list
 * type and merchant, keyed by creation time in seconds. addRefund and updateRefundOrder both save
 * the full JSON, queue it for indexing and then recompute the parent order's total refund state.
 * addRefund also links the refund to the order, while updateRefundOrder syncs return orders,
 * refreshes sales report data and fires refund or cancel events. setPigeon must be called first,
 * since every store, list and id call goes through that engine.
 */
package net.taltevan.isone.modules.orderrefund.impl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.lucene.task.RefundIndexingITask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderRefInfoHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.afterservice.AfterSaleEventBusUtils;
import net.taltevan.isone.modules.order.afterservice.RefundOrderEventName;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.orderrefund.IRefundService;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalRefundService implements IRefundService {

    /**
     * Null until setPigeon is called; every content, list and id-generator access uses it.
     */
    IPigeonEngine pigeon;
    IQueueService queueService;


    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        RefundIndexingITask.addTaskQueue(objId);
    }

    @Override
    public String addRefund(JSONObject jRefund, String userId, String type) throws Exception {
        // The id and createTime are written into the JSON before saving, so the stored content
        // carries its own id and the same time that add2List turns into the list key.
        String id = getNewId();
        long createTime = System.currentTimeMillis();


        jRefund.put("id", id);
        jRefund.put("createTime", createTime);
        jRefund.put("createUserId", userId);

        String merchantId = jRefund.optString("merchantId");

        // Saved before it is queued for indexing and added to the list, so both refer to an id
        // whose content already exists.
        pigeon.getFlexObjectFactory().saveContent(id, jRefund.toString());
        addIndexingQue(id);
        add2List(id, createTime, merchantId, type);
        // Failures in order reference linking or refund-rec linking are printed and swallowed, so
        // the refund stays saved and the recalculation below still runs.
        try {
            //更新orfinfo状态数据
            OrderRefInfoUtils.appendOrderRefInfoByOrderId(jRefund.optString("orderId"), id, jRefund.optString("orderAliasCode"), OrderRefInfoHelper.changeRefundedType2refOrderType(type));
            RefundHelper.addRefundRec2RefundKey(jRefund);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OrderRefInfoUtils.reCalcOrderTotalRefundState(jRefund.optString("orderId"), false);
        return id;
    }


    @Override
    public void updateRefundOrder(String id, JSONObject jRefundOrder, String userId) throws Exception {

        jRefundOrder.put("modifyUserId", userId);
        // modifyTime is stored as a string, unlike createTime in addRefund, which is stored as a
        // number.
        jRefundOrder.put("modifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jRefundOrder.toString());
        addIndexingQue(id);
        //更新退货单
        String refundType = RefundOrderValueUtil.getRefundType(jRefundOrder);
        // Only refunds whose type is "return" are copied onto the return order.
        if (refundType.equals("return")) {
            RefundOrderUpdateUtil.updateRefundInfoToReturnOrder(jRefundOrder);
        }

        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        //退单处理事件
        Map refundOrderEventMaps = new ConcurrentHashMapExt<>();
        refundOrderEventMaps.put("order_id", id);
        refundOrderEventMaps.put("order_object", jRefundOrder);
        refundOrderEventMaps.put("order_type", "refundOrder");
        refundOrderEventMaps.put("userId", StringUtils.isBlank(userId) ? "u_0" : userId);
        refundOrderEventMaps.put("userName", UserUtil.getRealName(jUser));
        refundOrderEventMaps.put("order_update_time", System.currentTimeMillis());
        refundOrderEventMaps.put("order_update_ip", OrderHelper.getLocalIP());

        SalesReportUtil.setRefundReportList(jRefundOrder);

        //判断退款成功
        if (RefundUtil.checkOrderIsRefunded(jRefundOrder)) {
            // Each event runs in its own try, so a failed refund-state event still lets the cancel
            // check and the order recalculation run.
            try {
                AfterSaleEventBusUtils.doUpdateRefundOrderRefundStateEvents(RefundOrderEventName.refundOrderRefundStateEvent.name(), refundOrderEventMaps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundOrder);
        // An approve state of state_2 sends the cancel event; both events can fire for the same
        // update.
        if (AfterSaleState.state_2.equals(approveState)) {
            try {
                AfterSaleEventBusUtils.doUpdateRefundOrderRefundStateEvents(RefundOrderEventName.refundOrderCancelStateEvent.name(), refundOrderEventMaps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        String orderId = jRefundOrder.optString("orderId");
        OrderRefInfoUtils.reCalcOrderTotalRefundState(orderId, false);
    }

    @Override
    public JSONObject getRefund(String id) throws Exception {
        // A blank id and blank stored content both give null rather than an exception.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public void addIsGenerated(String aliasCode, String type) throws Exception {
        JSONObject jIsGeneratedMap = new JSONObject();
        jIsGeneratedMap.put("aliasCode", aliasCode);
        jIsGeneratedMap.put("isGenerated", "1");
        // The marker shares the refund content store under aliasCode + "_" + type, for example
        // "A100_return", and getIsGenerated reads it back through getRefund.
        pigeon.getFlexObjectFactory().saveContent(aliasCode + "_" + type, jIsGeneratedMap.toString());
    }

    @Override
    public String getIsGenerated(String aliasCode, String type) throws Exception {
        JSONObject jIsGeneratedMap = getRefund(aliasCode + "_" + type);
        if (jIsGeneratedMap == null) {
            return null;
        }
        return jIsGeneratedMap.optString("isGenerated");
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns an empty list without calling the store.
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, each blank entry becomes a null in the result; otherwise blank
                // entries are dropped and the result can be shorter than ids.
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
    public ISortList getList(String innerType, String merchantId) throws Exception {
        // The list name joins type and merchant, for example "sale_m1_systemRefund", and the same
        // true flag is passed on every lookup.
        String listName = innerType + "_" + merchantId + "_systemRefund";
        return pigeon.getListFactory().getList(listName, true);
    }

    public void add2List(String objId, long createTime, String merchantId, String listType) {
        try {
            String key = getKey(createTime);
            ISortList isList = this.getList(listType, merchantId);
            // A key/id pair that is already present is skipped, so adding the same refund twice
            // leaves one entry. Errors are printed, not thrown, so addRefund continues.
            if (isList.isExists(key, objId)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);
            isList.add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getRefundDocIdByRefundRecId(String refundRecId) throws Exception {
        return RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
    }


    private String getKey(long useDateTime) {
        // Milliseconds are cut to whole seconds by integer division, for example 5500 becomes 5,
        // and the result is formatted with 11 as the helper's second argument.
        long time = useDateTime / 1000;
        return CommonTools.getRevertComparableString(time, 11);
    }


    public String getNewId() throws Exception {
        // Refund ids come from the "orderRefund" sequence with an "r_" prefix, while refund-rec
        // ids use the separate "refundRec" sequence.
        return "r_" + pigeon.getIdGenerator().getId("orderRefund");
    }

    @Override
    public String getNewRefundRecId() throws Exception {
        return "refundRec_" + pigeon.getIdGenerator().getId("refundRec");
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }
}
