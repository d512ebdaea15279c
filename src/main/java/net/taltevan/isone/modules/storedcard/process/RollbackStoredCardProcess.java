/*
 * Batch job that works through the pending stored-card rollback records. It reads their ids from
 * the rollback sort list in pages of 20 and loads the stored rows. Each row is passed to
 * StoredCardHandler, and for each success it writes an order log and a negative pay-transaction
 * log, then deletes the record. A static flag guarded by LOCK_KEY lets only one run proceed; an
 * overlapping call returns at once. Records that fail stay in the list for a later run.
 */
package net.taltevan.isone.modules.storedcard.process;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardHandler;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 电商储值卡回滚处理
 */
public class RollbackStoredCardProcess {

    /**
     * Read and written only inside synchronized(LOCK_KEY), and cleared in the finally block so a
     * thrown exception cannot leave the job locked out.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "RollbackStoredCardProcess";
    private static Log log = LogFactory
            .getLog(RollbackStoredCardProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        try {
            ISortList iSortList = IsoneModulesEngine.rollbackStoredCard.getRollbackInfoList();
            if (iSortList == null || iSortList.getSize() == 0) {
                return;
            }

            // total is read once, before any deletes. Example: with 45 records and none deleted,
            // start moves 0, 20, 40, 45 and the loop stops. If every record is deleted, start
            // keeps returning to 0 and the loop ends when a page comes back empty.
            int start = 0, limit = 20, total = (int) iSortList.getSize();

            while (start < total) {
                List<SortListObject> lists = iSortList.getRange(start, limit);
                if (lists == null || lists.size() == 0) {
                    break;
                }

                // Advances by the actual page size, so the loop does not depend on getRange
                // returning exactly limit items.
                start += lists.size();

                List<String> ids = Util.getIds(lists);
                //获取数据库的数据
                List<JSONObject> rollbackList = IsoneModulesEngine.rollbackStoredCard.getListDataByIds(ids, false);

                //调用核心系统更新状态
                List<String> delList = executeAction(rollbackList);

                //删除后列表前移，起始位置随之回退
                for (String id : delList) {
                    try {
                        IsoneModulesEngine.rollbackStoredCard.deleteRollbackInfo(id);
                        // Only a deleted record moves start back, so a record whose delete failed
                        // is not read (and rolled back) again in this run. Example: a page fetched
                        // at 0 returns 20 items, so start becomes 20. If 3 of them are deleted,
                        // start becomes 17 and the next page is read from index 17.
                        start--;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            System.out.println("---------------------------------RollbackStoredCardProcess ok....");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }


    /**
     * 执行回滚，返回回滚成功、需删除的回滚记录id
     * @param rollbackList
     * @return
     */
    private static List<String> executeAction(List<JSONObject> rollbackList) {
        // Each record is wrapped in its own try, so one failure does not stop the rest. Only ids
        // of successful rollbacks are returned for deletion.
        List<String> deleteList = new ArrayList<String>(rollbackList.size());
        for (JSONObject jRollbackInfo : rollbackList) {
            try {
                JSONObject jStatus = StoredCardHandler.asynchRollbackStoredCard(jRollbackInfo);
                // optString returns "" for a missing key, so a response without a status counts as
                // a failure and the record is kept.
                if (StringUtils.equals("0", jStatus.optString("status"))) { //rollback succeed
                    //log
                    addOrderLogs(jRollbackInfo.optString("orderId"), jRollbackInfo.optString("ip"),
                            jRollbackInfo.optString("reason"), jStatus.optString("msg"));
                    // The id is queued before the pay log is written, so the record is still
                    // deleted even if writing the pay log below fails.
                    deleteList.add(jRollbackInfo.optString("id"));
                    try {
                        long transTime = System.currentTimeMillis();
                        String transAmt = jRollbackInfo.optString("transAmt");
                        // The transAmt string is scaled with PriceUtil.multiply100 and written
                        // with a minus sign in front, so the log records the rolled-back amount as
                        // a negative value.
                        long transAmount = PriceUtil.multiply100(transAmt);
                        IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(jRollbackInfo.optString("sCardId"),
                                String.valueOf(-transAmount), transTime, jRollbackInfo.optString("merchantId"),
                                jRollbackInfo.optString("reason"), jRollbackInfo.optString("aliasCode"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("--------------保存异步回滚电商储值卡支付日志失败");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error(e);
            }
        }
        return deleteList;
    }

    /**
     * 保存异步回滚订单日志
     */
    private static void addOrderLogs(String orderId, String ip, String reason, String tranSerialNo) {
        try {
            // The order is fetched only to take the buyer id and name. The entry itself is
            // attributed to the fixed platform identity head_merchant.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            String userId = OrderUtil.getBuyerId(jOrder);
            String realName = OrderUtil.getBuyerName(jOrder);
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", System.currentTimeMillis());
            jUpdateLog.put("description", reason);
            jUpdateLog.put("oldValue", "");
            jUpdateLog.put("newValue", reason + "，交易流水号为：" + tranSerialNo);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("=============================RollbackStoredCardProcess:" + e.getMessage());
        }
    }
}
