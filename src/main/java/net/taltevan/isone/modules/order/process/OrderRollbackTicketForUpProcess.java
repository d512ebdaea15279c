/*
 * Works through a batch of pending coupon ("ticket") rollback records for orders. run reads up to
 * 100 entries from the current ticketForUp rollback list and pairs each with its order. It passes
 * the coupon ids still owed to rollbackTicket, which calls the card function and writes an order
 * log entry. A static flag, guarded by a lock on LOCK_KEY, stops run from overlapping itself. Each
 * record is removed, moved to a failure list, or saved back with an incremented try count.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderAccountRollbackHelper;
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

public class OrderRollbackTicketForUpProcess {

    /**
     * Cached address for order log entries, filled lazily by rollbackTicket the first time it
     * finds the value blank.
     */
    public static String LOCAL_IP = null;

    /**
     * Re-entry guard for run; it is read and written only while holding the LOCK_KEY monitor.
     */
    public static boolean isRunning = false;

    public final static OrderAccountRollbackType type = OrderAccountRollbackType.ticketForUp;

    /**
     * A string literal is interned, so any other code that synchronizes on the same literal shares
     * this monitor.
     */
    public final static String LOCK_KEY = "OrderRollbackTicketForUpProcess";


    private static Log log = LogFactory.getLog(OrderRollbackTicketForUpProcess.class);

    public static void run(String[] args) throws Exception {
        // Check and set happen in one synchronized block so two threads cannot both pass. A second
        // caller returns at once instead of waiting, and that return sits outside the try, so it
        // leaves the flag untouched.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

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
            // Caps one pass at 100 entries; the rest wait for a later run.
            if (size > 100) {
                size = 100;
            }
            List<SortListObject> sortListObjectList = sortList.getRange(0, (int) size);
            List<JSONObject> rollbackList = rollbackService.getListData(sortListObjectList, Boolean.FALSE);
            // Maps each rollback record to its order. A record can map to null, which the loop
            // sends to the check-failure list.
            Map<JSONObject, JSONObject> orderId2OrderObjMap = OrderAccountRollbackHelper.getOrderId2OrderObjMapByRollbackList(
                    rollbackList);
            // One timestamp serves the whole batch, as the rollback time, the saved result time
            // and the log time.
            String curTime = String.valueOf(System.currentTimeMillis());
            /**下面代码是回退已使用的购物券代码**/
            JSONObject jRollback = null;
            JSONObject jOrder = null;
            JSONObject jResult = null;
            List<String> rollbackTicketList = null;
            List<String> hadRollbackTicketList = null;
            int tryTimes = 0;
            boolean needSave = true;
            for (Map.Entry<JSONObject, JSONObject> entry : orderId2OrderObjMap.entrySet()) {
                // Reset per record. The finally block saves the record back unless a branch
                // deleted it from the current list.
                needSave = true;
                try {
                    jRollback = entry.getKey();
                    jOrder = entry.getValue();
                    //检查购物券是否已经处理完毕
                    if (rollbackService.checkRollbackResult(jRollback)) {
                        // Already-finished records are dropped from the current list without being
                        // saved again.
                        rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type), jRollback, type);
                        needSave = Boolean.FALSE;
                        continue;
                    }
                    // The count is bumped before any other check. For example, a stored 3 becomes
                    // 4, and the record moves to done-failure with the message built from 4 - 1 =
                    // 3. needSave stays true here, so the finally block still saves the record.
                    tryTimes = jRollback.optInt("tryTimes");
                    tryTimes += 1;
                    jRollback.put("tryTimes", tryTimes);
                    if (tryTimes > 3) {
                        jRollback.put("checkFailureInfo", "尝试次数超过" + (tryTimes - 1));
                        rollbackService.add2DoneFailureAndDelFromCurList(jRollback, type);
                        continue;
                    }
                    if (jOrder == null) {
                        jRollback.put("checkFailureInfo", "找不到对应的订单信息。");
                        rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
                        continue;
                    }
                    rollbackTicketList = rollbackService.getNeedRollbackNumbs(jRollback);
                    hadRollbackTicketList = rollbackService.getHadRollbackNumbs(jRollback);
                    // Coupons recorded as already returned are removed by value, so only
                    // outstanding ids reach rollbackTicket.
                    if (hadRollbackTicketList != null && hadRollbackTicketList.size() > 0) {
                        //去除已经退回的券
                        for (String hadRollbackTicketId : hadRollbackTicketList) {
                            rollbackTicketList.remove(hadRollbackTicketId);
                        }
                    }
                    if (rollbackTicketList.size() > 0) {
                        jResult = rollbackTicket(jOrder,
                                "异步回退用户已支付的购物券，订单号为：" + OrderUtil.getOrderAliasCode(jOrder), curTime,
                                rollbackTicketList);
                        // 1 means every requested id came back from the card call and the record
                        // is finished. 2 means only some did. 0 means none did, or an exception
                        // occurred.
                        int result = jResult.optInt("result");
                        if (result == 1) {
                            rollbackService.saveRollbackResult(jRollback, curTime, rollbackTicketList);
                            rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type), jRollback, type);
                            needSave = Boolean.FALSE;
                        } else if (result == 2) {
                            // On a partial result only the returned ids are stored. The record
                            // stays on the current list, so the next run subtracts them and
                            // retries the rest.
                            rollbackService.saveRollbackResult(jRollback, curTime, Helper.changeJSONArray2List(jResult.optJSONArray("cardIds")));
                        }
                    } else {
                        jRollback.put("checkFailureInfo", "订单没有需要回退的购物券信息。");
                        rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
                    }
                } catch (Exception ex) {
                    // A failure on one record is printed and skipped, so the remaining records in
                    // the batch are still processed.
                    ex.printStackTrace();
                    continue;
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
            // Clearing the flag in finally keeps an exception in the batch from blocking every
            // later run.
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the card function to change the status of the given card ids. It reports the outcome as
     * a "result" code plus a "cardIds" array, and logs success or failure on the order.
     * needRollbackList is the caller's list and may be shortened here.
     */
    private static JSONObject rollbackTicket(JSONObject jOrder, String rollbackReason, String rollBackTime,
                                             List<String> needRollbackList) throws Exception {
        String errMsg = null;
        String orderId = OrderUtil.getOrderId(jOrder);
        boolean result = Boolean.FALSE;
        JSONObject jResult = new JSONObject();
        try {
            // Set before the card call so an exception leaves the result at 0.
            jResult.put("result", 0);
            if (needRollbackList.size() > 0) {
                List<String> unCanceledCardIdList = CardFunction.modifyCardStatusWithUnCanceled(needRollbackList,
                        rollbackReason, OrderUtil.getOrderAliasCode(jOrder), rollBackTime);
                if (unCanceledCardIdList != null && unCanceledCardIdList.size() > 0) {
                    // The outcome is decided by comparing sizes. For example, 3 requested and 3
                    // returned gives 1, and 3 requested and 2 returned gives 2.
                    if (unCanceledCardIdList.size() == needRollbackList.size()) {
                        jResult.put("result", 1);
                        result = Boolean.TRUE;
                        jResult.put("cardIds", unCanceledCardIdList);
                    } else {
                        for (String cardId : unCanceledCardIdList) {
                            // Removes the returned ids from the caller's list, so that list then
                            // holds only the ids that did not come back.
                            needRollbackList.remove(cardId);
                        }
                        jResult.put("result", 2);
                        jResult.put("cardIds", unCanceledCardIdList);
                    }
                } else {
                    jResult.put("result", 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            // A log entry is written only while ids remain in the list. A result of 1 gets the
            // success log type with those ids' card numbers. Any other result gets the failure
            // type with the captured stack message.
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
                if (!result) {
                    jUpdateLog.put("newValue", "异步回退用户已使用的购物券失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue",
                            "异步回退用户已使用的购物券成功，券号为：" + OrderCardHelper.getCardNumByCardIdList(needRollbackList));
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                }
            }
        }
        // The caller reads only "result" and, for code 2, "cardIds" from this object.
        return jResult;
    }
}
