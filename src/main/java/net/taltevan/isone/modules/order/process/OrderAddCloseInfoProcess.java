/*
 * Closes orders that wait in a date-bucketed queue named "OrderAddCloseInfo". run walks the index
 * of buckets and passes each bucket's entries to doCheckAndUpdate. An index entry is removed only
 * when its bucket is missing or empty. doCheckAndUpdate drops entries that no longer qualify and
 * leaves an entry queued while its refund documents are not all in Refund_1. Otherwise it writes
 * close info onto the order, saves it, may queue it for ERP sync, removes the entry and fires an
 * "orderCloseAfter" event. A static running flag locked on LOCK_KEY stops overlapping runs.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderEventBusUtils;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderRefundRecUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.SalesOrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderAddCloseInfoProcess {
    public static boolean isRunning = false;
    /**
     * Filled lazily the first time an order reaches the close step, then reused by all later calls
     * as the closeIP value.
     */
    public static String LOCAL_IP = null;
    public static final String LOCK_KEY = "OrderAddCloseInfoProcess";
    private static Log log = LogFactory.getLog(OrderAddCloseInfoProcess.class);
    /**
     * Passed as one comma-separated string to SalesOrderUtil to choose which refund document types
     * are gathered.
     */
    private static String refundTypes = "change,cancel,reason";

    public static void run(String[] args)
            throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {
            // Each index entry's objid names one time bucket, which is then fetched with getList.
            ISortList allList = IsoneModulesEngine.dateQueueService.getQueueRecordList("OrderAddCloseInfo");
            if (allList == null) {
                return;
            }
            List<SortListObject> alst = allList.getRange(0, (int) allList.getSize());

            ISortList sList = null;
            List<SortListObject> lst = null;
            for (SortListObject allQueObj : alst) {
                String strQueTime = allQueObj.getObjid();
                sList = IsoneModulesEngine.dateQueueService.getList("OrderAddCloseInfo", strQueTime);
                // A bucket that still holds entries stays in the index even after all of them are
                // handled in this pass; it is removed on a later run, once it is found empty.
                if ((sList != null) && (sList.getSize() != 0L)) {
                    lst = sList.getRange(0, -1);
                    for (SortListObject sObj : lst) {
                        // doCheckAndUpdate catches its own exceptions, so a failing order does not
                        // stop the rest of the bucket.
                        doCheckAndUpdate(sList, sObj);
                    }
                } else {
                    allList.delete(allQueObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decides for one queued order id whether to drop it, keep it for a later run, or close it. An
     * entry is kept only by the refund check; the other early exits delete it. Any exception is
     * logged and also leaves the entry queued.
     */
    private static void doCheckAndUpdate(ISortList sList, SortListObject sObj) {
        try {
            String orderId = sObj.getObjid();
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null) {
                sList.delete(sObj);
                return;
            }
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);

            // Only orders in process state p111 or p112 can be closed here; any other state
            // removes the entry for good.
            if ((processState != OrderState.p111) && (processState != OrderState.p112)) {
                sList.delete(sObj);
                return;
            }
            int closeState;
            JSONObject jCloseInfo = OrderUtil.getOrderCloseInfo(jOrder);
            if ((jCloseInfo != null) && (jCloseInfo.length() > 0)) {
                closeState = jCloseInfo.optInt("closeState");
                // closeState 1 is the value this method writes at the end, so an order already
                // closed this way is dropped without being updated again.
                if (closeState == 1) {
                    sList.delete(sObj);
                    return;
                }
            }

            List<JSONObject> allRefundDocList = SalesOrderUtil.getAllRefundDocSameStateForSalesOrder(OrderUtil.getOrderAliasCode(jOrder),
                    refundTypes);
            boolean checkOK = SalesOrderUtil.checkAllRefundDocSameStateForSalesOrder(allRefundDocList,
                    AfterSaleState.Refund_1);
            // Returning without deleting keeps the entry, so the order is checked again on the
            // next run until its refunds agree.
            if (!checkOK) return;
            if (StringUtils.isBlank(LOCAL_IP)) {
                LOCAL_IP = OrderHelper.getLocalIP();
            }
            JSONObject jProcessState = OrderUtil.getProcessState(jStates);
            String modifyUserId = null;
            String modifyTime = null;
            JSONObject jOneState = null;
            // processState can only be p111 or p112 here, so one branch always runs. If the order
            // has no state object under that key, the next line throws, and the outer catch leaves
            // the entry queued.
            switch (processState) {
                case p111:
                    jOneState = jProcessState.optJSONObject(OrderState.p111.name());
                    break;
                case p112:
                    jOneState = jProcessState.optJSONObject(OrderState.p112.name());
            }

            modifyUserId = jOneState.optString("lastModifyUserId");
            modifyTime = jOneState.optString("lastModifyTime");

            // For p112 the pay state must be p201. The later of the process and pay modify times
            // becomes the close time, and the user comes from the same record. Example: process
            // time 1000 and pay time 1500 give closeTime "1500" with the pay state's user.
            if (processState == OrderState.p112) {
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                if (payState != OrderState.p201) {
                    sList.delete(sObj);
                    return;
                }
                JSONObject jPayState = OrderUtil.getPayState(jStates);
                long payModifyTime = jPayState.optLong("lastModifyTime");
                if (payModifyTime > Long.valueOf(modifyTime)) {
                    modifyTime = String.valueOf(payModifyTime);
                    modifyUserId = jPayState.optString("lastModifyUserId");
                }
            }

            if ((allRefundDocList != null) && (allRefundDocList.size() > 0)) {
                long refundTime = SalesOrderUtil.getLastRefundTimeByAllRefundDocList(allRefundDocList, "1");
                // A later refund time moves only the close time, not the user. Example: modifyTime
                // 1500 and refundTime 2000 give "2000".
                if ((refundTime > 0L) && (Long.valueOf(modifyTime) < refundTime)) {
                    modifyTime = String.valueOf(refundTime);
                }
            }

            JSONObject jUser = IsoneModulesEngine.userService.getUser(modifyUserId);
            // These defaults are used when no user is found for modifyUserId.
            String modifyLoginId = "root";
            String modifyRealName = "系统平台";
            if (jUser != null) {
                modifyRealName = UserUtil.getRealName(jUser);
                modifyLoginId = UserUtil.getLoginId(jUser);
            }
            // Builds a new object, so any earlier close info on the order is fully replaced.
            jCloseInfo = new JSONObject();
            jCloseInfo.put("closeTime", modifyTime);
            jCloseInfo.put("closeUserId", modifyUserId);
            jCloseInfo.put("closeLoginId", modifyLoginId);
            jCloseInfo.put("closeRealName", modifyRealName);
            jCloseInfo.put("closeIP", LOCAL_IP);
            jCloseInfo.put("closeState", 1);
            OrderUtil.setOrderCloseInfo(jOrder, jCloseInfo);

            // The order is saved before the entry is deleted. If the save throws, the entry stays
            // for a retry. If only the delete fails, the next run sees closeState 1 and drops the
            // entry.
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, modifyUserId == null ? "u_0" : modifyUserId);
            sendOrder2ERP(jOrder);
            sList.delete(sObj);

            // Event errors are caught on their own, so they cannot undo the saved order or the
            // queue removal.
            try {
                Map orderEventMaps = new ConcurrentHashMapExt();
                orderEventMaps.put("order_id", orderId);
                orderEventMaps.put("order_object", jOrder);
                orderEventMaps.put("order_update_userId", modifyUserId == null ? "u_0" : modifyUserId);
                orderEventMaps.put("order_update_userName", modifyRealName);
                orderEventMaps.put("order_update_time", modifyTime);
                orderEventMaps.put("order_update_ip", LOCAL_IP);

                OrderEventBusUtils.doCloseOrderEvents("orderCloseAfter", orderEventMaps);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            log.error(ee);
        }
    }

    /**
     * Adds the order to the interaction service's record queue only when the seller works with ERP
     * and the order is not on hold. A p111 order is added only if it has refund records, a p112
     * order is always added, and any other state is never added.
     */
    public static void sendOrder2ERP(JSONObject jOrder) {
        try {
            if (!OrderHelper.checkWorkWithERP(OrderUtil.getSellerId(jOrder))) return;
            if (OrderSignUtil.isOrderHoldOn(jOrder)) return;
            OrderState processState = OrderUtil.getProcessStateValue(OrderUtil.getStates(jOrder));
            boolean needSend2ERP = Boolean.FALSE;
            switch (processState) {
                case p111:
                    JSONObject jRefundRecInfo = OrderRefundRecUtil.getOrderRefundRecs(jOrder);
                    if ((jRefundRecInfo != null) && (jRefundRecInfo.length() > 0)) {
                        needSend2ERP = Boolean.TRUE;
                    }
                    break;
                case p112:
                    needSend2ERP = Boolean.TRUE;
            }

            if (needSend2ERP) {
                IsoneInteractionEngine.interactionService.addRecordOrder(OrderUtil.getOrderId(jOrder));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures are logged at info level and never reach the caller.
            log.info(ex);
        }
    }
}
