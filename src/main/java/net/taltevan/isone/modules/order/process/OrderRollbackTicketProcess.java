/*
 * Works through pending ticket (coupon) rollback tasks. run takes up to 100 tasks from the
 * rollback service's current ticket queue and pairs each with its order. It checks retries and
 * consistency for each task, then calls rollbackTicket, which returns the tickets through
 * CardFunction, updates the order and writes an order log. run uses rollbackTicket's result code
 * to delete the task, keep it for a later run or move it to a failure queue. A static isRunning
 * flag, read and written only while synchronized on LOCK_KEY, stops overlapping scans in the same
 * JVM.
 */
package net.taltevan.isone.modules.order.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderAccountRollbackHelper;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountNumberRollback;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderRollbackTicketProcess {

    /**
     * Filled lazily in rollbackTicket's finally block the first time it is blank, then reused by
     * later calls.
     */
    public static String LOCAL_IP = null;

    public static boolean isRunning = false;

    /**
     * Passed to every rollback-service call so each one works on the ticket queues.
     */
    public static final OrderAccountRollbackType type = OrderAccountRollbackType.ticket;

    public static final String LOCK_KEY = "OrderRollbackTicketProcess";

    private static Log log = LogFactory.getLog(OrderRollbackTicketProcess.class);

    /**
     * Returns at once if a scan is already active; any exception from one task is printed and the
     * loop moves on to the next task.
     */
    @SuppressWarnings("unchecked")
    public static void run(String[] args) throws Exception {
        // The check and the set happen in one synchronized block, so two callers cannot both see
        // false and both start.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                // 扫描正在运行
                return;
            }
            isRunning = true;
        }
        // The finally block at the end resets isRunning, so the early returns below also release
        // the flag.
        try {
            IOrderAccountNumberRollback rollbackService = IsoneOrderEngine.rollbackNumberService;
            ISortList sortList = rollbackService.getCurrentRollbackInfo(type);
            if (sortList == null) {
                return;
            }
            long size = sortList.getSize();
            if (size == 0) {
                return;
            }
            // Caps the batch: with 250 queued tasks, getRange(0, 100) takes the first 100 and the
            // rest wait for later runs.
            if (size > 100) {
                size = 100;
            }
            List<SortListObject> sortListObjectList = sortList.getRange(0, (int) size);
            List<JSONObject> rollbackList = rollbackService.getListData(sortListObjectList, false);
            // Keys are rollback tasks and values are their orders; a value can be null, which is
            // handled further down.
            Map<JSONObject, JSONObject> orderId2OrderObjMap = OrderAccountRollbackHelper
                    .getOrderId2OrderObjMapByRollbackList(rollbackList);
            // One timestamp is shared by every task in this run, both as the ticket rollback time
            // and as the saved result time.
            String curTime = String.valueOf(System.currentTimeMillis());
            JSONObject jRollback = null;
            JSONObject jOrder = null;
            JSONObject jResult = null;
            List<String> orderApplyTicketList = null;
            List<String> rollbackTicketList = null;
            List<String> hadRollbackTicketList = null;
            int tryTimes = 0;
            boolean needSave = true;
            for (Map.Entry<JSONObject, JSONObject> entry : orderId2OrderObjMap.entrySet()) {
                try {
                    // Reset for each entry; the finally block saves jRollback unless a branch
                    // below clears this flag.
                    needSave = true;
                    jRollback = entry.getKey();
                    jOrder = entry.getValue();
                    // 校验回滚任务是否已执行成功,若成功，则从队列中剔除，使本次扫描无需处理该次任务
                    if (rollbackService.checkRollbackResult(jRollback)) {
                        rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type), jRollback, type);
                        // 不需要保存该任务信息
                        needSave = false;
                        continue;
                    } else {
                        // The incremented count is written back before any other check, so the
                        // finally save keeps it even when a later step fails. Example: stored 3
                        // becomes 4, which is over 3, and the message reports 3 attempts.
                        tryTimes = jRollback.optInt("tryTimes");
                        tryTimes++;
                        jRollback.put("tryTimes", tryTimes);
                        // 若尝试次数超过3次，则不再尝试回滚，从当前任务队列中删除，加入到已处理任务队列中
                        if (tryTimes > 3) {
                            jRollback.put("checkFailureInfo", "尝试次数超过" + (tryTimes - 1));
                            // needSave stays true here, so the finally block also saves the task
                            // after it is moved.
                            rollbackService.add2DoneFailureAndDelFromCurList(jRollback, type);
                            continue;
                        }
                        if (jOrder == null) {
                            jRollback.put("checkFailureInfo", "找不到对应的订单信息。");
                            rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
                            continue;
                        }
                        // The tickets still applied to the order; an empty list means nothing is
                        // left to return.
                        orderApplyTicketList = OrderAddHelper.useApplyTicketIdList(jOrder);
                        if (orderApplyTicketList == null || orderApplyTicketList.size() == 0) {
                            jRollback.put("checkFailureInfo", "订单已无应用购物券信息，无需再回退。");
                            rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
                            continue;
                        }
                        rollbackTicketList = rollbackService.getNeedRollbackNumbs(jRollback);
                        hadRollbackTicketList = rollbackService.getHadRollbackNumbs(jRollback);
                        // Tickets already returned in earlier runs are removed from the needed
                        // list; remove drops only the first matching id.
                        if (hadRollbackTicketList != null && hadRollbackTicketList.size() > 0) {
                            // 将已经回退的账户过滤掉
                            for (String hadRollbackTicketId : hadRollbackTicketList) {
                                rollbackTicketList.remove(hadRollbackTicketId);
                            }
                        }
                        // Compares counts only, not ids. Example: the order has 3 tickets and the
                        // task needs 3, 1 of them already returned; that leaves 2, which is not 3,
                        // so the task goes to check failure.
                        if (rollbackTicketList.size() == orderApplyTicketList.size()) {
                            // 该订单要异步撤销的账户与该订单使用到的账户数量相等
                            jResult = rollbackTicket(jOrder, "异步回退用户已支付的购物券，订单号为：" + OrderUtil.getOrderAliasCode(jOrder),
                                    curTime, rollbackTicketList);
                            // Result 1 means every ticket came back, so the result is saved and
                            // the task deleted. Result 2 is partial: the returned ids are saved
                            // and the task stays queued for another try. Result 0 only saves the
                            // task with its new count.
                            int result = jResult.optInt("result");
                            if (result == 1) {
                                rollbackService.saveRollbackResult(jRollback, curTime, rollbackTicketList);
                                rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type), jRollback,
                                        type);
                                needSave = false;
                            } else if (result == 2) {
                                rollbackService.saveRollbackResult(jRollback, curTime,
                                        Helper.changeJSONArray2List(jResult.optJSONArray("cardIds")));
                            }
                            continue;
                        } else {
                            // Builds a failure text with <BR/> separators listing both ticket
                            // sets.
                            StringBuffer sb = new StringBuffer();
                            sb.append("订单需回退的购物券与回退对象需回退的购物券信息不一致。");
                            sb.append("<BR/>");
                            sb.append("订单需回退的购物券信息为：");
                            sb.append(orderApplyTicketList);
                            sb.append("<BR/>");
                            sb.append("回退对象需回退的购物券信息为：");
                            sb.append(rollbackTicketList);
                            sb.append("<BR/>");
                            jRollback.put("checkFailureInfo", sb.toString());
                            rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
                            continue;
                        }
                    }
                } catch (Exception ex) {
                    // The finally block below still runs, so the retry count is saved even after
                    // an exception.
                    ex.printStackTrace();
                } finally {
                    try {
                        if (needSave) {
                            rollbackService.saveRollbackInfo(jRollback.optString("id"), jRollback);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                // Always runs, so the next scheduled call can start even if this run failed.
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Returns a JSON object whose result is 0 (nothing returned), 1 (all) or 2 (partial), plus
     * cardIds. It changes jOrder and the caller's needRollbackList.
     */
    private static JSONObject rollbackTicket(JSONObject jOrder, String rollbackReason, String rollBackTime,
            List<String> needRollbackList) throws Exception {
        String errMsg = null;
        String orderId = OrderUtil.getOrderId(jOrder);
        boolean result = false;
        JSONObject jResult = new JSONObject();
        List<String> unCanceledCardIdList = null;
        try {
            // Default 0 covers an empty list and any exception.
            jResult.put("result", 0);
            if (needRollbackList.size() > 0) {
                // 将购物券回退
                unCanceledCardIdList = CardFunction.modifyCardStatusWithUnCanceled(needRollbackList,
                        rollbackReason, OrderUtil.getOrderAliasCode(jOrder), rollBackTime);
                if (unCanceledCardIdList != null && unCanceledCardIdList.size() > 0) {
                    // 需要回退的购物券中有成功回退的
                    if (unCanceledCardIdList.size() == needRollbackList.size()) {
                        // 全部回退成功
                        OrderAddHelper.setApplyTicketIdList(jOrder, new ArrayList<String>());
                        jResult.put("result", 1);
                        jResult.put("cardIds", unCanceledCardIdList);
                    } else {
                        // 部分回退成功
                        for (String cardId : unCanceledCardIdList) {
                            // Example: need [a,b,c] and returned [a,c] leave [b], which becomes
                            // the order's applied list; the caller's list is shrunk too.
                            needRollbackList.remove(cardId);
                        }
                        OrderAddHelper.setApplyTicketIdList(jOrder, needRollbackList);
                        jResult.put("result", 2);
                        jResult.put("cardIds", unCanceledCardIdList);
                    }
                    // 更新订单信息
                    IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
                    result = true;
                } else {
                    jResult.put("result", 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // errMsg is set only here; when CardFunction returns nothing, the failure log carries
            // a null reason.
            errMsg = ExceptionUtil.getStackMsg(ex);
            jResult.put("result", 0);
        } finally {
            // A log entry is written only when there were tickets to return; after a partial
            // return the list still has the remaining ids.
            if (needRollbackList.size() > 0) {
                if (StringUtils.isBlank(LOCAL_IP)) {
                    LOCAL_IP = OrderHelper.getLocalIP();
                }
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", LOCAL_IP);
                jUpdateLog.put("userId", "u_0");
                jUpdateLog.put("realName", "系统平台");
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", rollBackTime);
                jUpdateLog.put("description", "异步回退用户已使用的购物券。");
                jUpdateLog.put("oldValue", "");
                // Failure is logged as OLT120 with the error text; success as OLT117 with the
                // returned card numbers.
                if (!result) {
                    jUpdateLog.put("newValue", "异步回退用户已使用的购物券失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue",
                            "异步回退用户已使用的购物券成功，券号为：" + OrderCardHelper.getCardNumByCardIdList(unCanceledCardIdList));
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                }
            }
        }
        // run reads only result and cardIds from this object.
        return jResult;
    }
}
