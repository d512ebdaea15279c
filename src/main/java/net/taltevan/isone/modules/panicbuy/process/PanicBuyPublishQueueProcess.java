/*
 * Processes the due slots of the "PanicBuyPublishEndQue" date queue, one run at a time. run claims
 * the static isRunning flag under a lock and reads the queue's slots. It stops at the first slot
 * whose minute stamp (yyyyMMddHHmm) is later than the current minute. For each due slot it loads
 * the panic-buy ids filed under it, drops ids whose record is gone, calls updatePublishState for
 * records whose computed end time is 0, and then removes the slot. The flag is cleared in finally,
 * so an exception or an early return still lets the next run start.
 */
package net.taltevan.isone.modules.panicbuy.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 处理抢购发布结束队列
 */
public class PanicBuyPublishQueueProcess {

    /**
     * Shared by every caller in the JVM and only read or written inside the synchronized blocks on
     * LOCK_KEY; a call that finds it true returns at once instead of waiting.
     */
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "PanicBuyPublishQueueProcess";

    private static Log log = LogFactory.getLog(PanicBuyPublishQueueProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        String queueType = "PanicBuyPublishEndQue";
        try {
            // Truncated to the minute, so a slot stamped with the current minute counts as due: at
            // 10:05:42 the stamp ends in 1005, a slot ending in 1005 is processed, and one ending
            // in 1006 stops the loop.
            String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMddHHmm");
            // 获取结束队列
            ISortList allList = IsoneModulesEngine.dateQueueService.getQueueRecordList(queueType);
            if (allList == null) {
                // Returning here still passes through finally, so the flag is released.
                return;
            }
            List alst = allList.getRange(0, (int) allList.getSize());
            for (int z = 0; z < alst.size(); z++) {
                SortListObject allQueObj = (SortListObject) alst.get(z);
                String strQueTime = allQueObj.getObjid();
                Timestamp queTime = DateUtil.getDateTimeFormatByString(strQueTime, "yyyyMMddHHmm");
                Timestamp now = DateUtil.getDateTimeFormatByString(yyyyMMddHHmm, "yyyyMMddHHmm");
                // This breaks rather than skips, so every slot listed after the first future one
                // is left for a later run.
                if (queTime.after(now)) {
                    break;
                }
                ISortList sList = IsoneModulesEngine.dateQueueService.getList(queueType, strQueTime);
                // A slot with no id list is removed and the run goes on to the next slot.
                if (sList == null) {
                    IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType, strQueTime);
                    continue;
                }
                List lst = sList.getRange(0, (int) sList.getSize());
                for (int i = 0; i < lst.size(); i++) {
                    SortListObject queObj = (SortListObject) lst.get(i);
                    String id = queObj.getObjid();
                    JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(id);
                    if (jPanicBuy == null) {
                        sList.delete(queObj);
                    } else {
                        String publishState = jPanicBuy.optString("publishState");
                        if (StringUtils.isBlank(publishState)) {
                            publishState = "0";
                        }
                        String userId = "system";
                        String merchantId = "head_merchant";
                        // 判断结束时间是否已经过了，否则发布
                        long endTime = PanicBuyUtil.getPanicBuyEndTime(jPanicBuy);
                        if (endTime == 0) {
                            // 更新发布状态
                            IsoneModulesEngine.panicBuyService.updatePublishState(id, publishState, userId, merchantId);
                        }
                    }
                }
                // Reached only after every id in the slot has been handled; if an exception
                // escapes first, the slot stays queued and the next run processes it again.
                IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType, strQueTime);
                System.out.println("net.taltevan.isone.modules.panicbuy.process.PanicBuyPublishQueueProcess is ok!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
