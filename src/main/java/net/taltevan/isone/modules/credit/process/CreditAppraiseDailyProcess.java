/*
 * Processes today's CreditAppraiseDailyQue entries, making goals through creditService for each
 * appraisal whose hourOfDay equals the current hour. Entries that match, and entries that fail,
 * are deleted; the others stay queued for a later run. A LOCK_KEY-guarded isRunning flag blocks
 * overlapping runs and is cleared in finally.
 */
package net.taltevan.isone.modules.credit.process;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 执行当天要执行的考核项目
 */
public class CreditAppraiseDailyProcess {
    private static Log log = LogFactory.getLog(CreditAppraiseDailyProcess.class);

    public static final String LOCK_KEY = "CreditAppraiseDailyProcess";

    public static boolean isRunning = false;

    public static void run(String[] args) throws Exception {
        // Check and set share one synchronized block, so of two concurrent callers only one
        // proceeds.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            String yyyymmdd = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMdd");
            ISortList sList = IsoneModulesEngine.dateQueueService.getList("CreditAppraiseDailyQue", yyyymmdd);
            // This return still passes through finally, so the flag is cleared when today has no
            // list.
            if (sList == null) {
                return;
            }

            List lst = sList.getRange(0, -1);

            for (int i = 0; i < lst.size(); i++) {
                SortListObject queObj = (SortListObject) lst.get(i);
                String objId = queObj.getObjid();
                try {
                    JSONObject jAppraise = IsoneModulesEngine.creditService.getAppraise(objId);
                    Calendar calendar = Calendar.getInstance();
                    int curHour = calendar.get(Calendar.HOUR_OF_DAY);
                    // A missing hourOfDay counts as 0; e.g. hourOfDay 14 is skipped by a 09:xx run
                    // and executed by a 14:xx run.
                    int hour = jAppraise.optInt("hourOfDay", 0);
                    // 未到执行的小时, 留在队列中等待下次
                    if (hour != curHour) {
                        continue;
                    }
                    IsoneModulesEngine.creditService.makeGoal(jAppraise);
                } catch (Exception e) {
                    System.out.println("net.taltevan.isone.modules.credit.process.CreditAppraiseDailyProcess error:" + objId);
                    e.printStackTrace();
                }
                // Reached after success and after a caught failure alike, so a failing appraisal
                // is removed and not retried.
                sList.delete(queObj);
            }
            System.out.println("net.taltevan.isone.modules.credit.process.CreditAppraiseDailyProcess " + yyyymmdd + " is ok!");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            //释放任务执行锁
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
