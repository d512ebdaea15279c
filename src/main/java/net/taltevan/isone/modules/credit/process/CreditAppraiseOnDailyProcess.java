/*
 * Executes every appraisal queued under today's yyyyMMdd key in CreditAppraiseOnDailyQue, with no
 * hour filter. Batches of up to 100 entries are read. Each appraisal is loaded from
 * productAppraiseService and handed to CreditExecutorHelper, and each entry is then deleted; the
 * list is fetched again until it is null or empty. LOCK_KEY and isRunning stop overlapping runs,
 * and finally clears the flag.
 */
package net.taltevan.isone.modules.credit.process;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.executor.CreditExecutorHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 每天执行当日要执行的考核项
 */
public class CreditAppraiseOnDailyProcess {
    private static Log log = LogFactory.getLog(CreditAppraiseOnDailyProcess.class);
    /**
     * 互斥锁, 保证同时只有一个线程可以来执行任务
     */
    public static final String LOCK_KEY = "CreditAppraiseOnDailyProcess";

    public static boolean isRunning = false;

    /**
     * 任务执行统一入口
     */
    public static void run(String[] args) throws Exception {

        // 任务锁
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            // 1. 抽出当日的考核项
            String yyyymmdd = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMdd");
            // The date key is computed once, so a run that passes midnight keeps draining the day
            // it started on.
            ISortList iSortList = IsoneModulesEngine.dateQueueService.getList("CreditAppraiseOnDailyQue", yyyymmdd);
            while (iSortList != null && iSortList.getSize() > 0) {
                // 2. 队列数据
                List<SortListObject> list = iSortList.getRange(0, 100);
                for (SortListObject que : list) {
                    String objId = que.getObjid();
                    try {
                        JSONObject jAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(objId);
                        // 2.1 执行考核项
                        CreditExecutorHelper.doExecuteAppraise(jAppraise);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Deleting even after a caught failure is what lets the while loop end;
                    // otherwise a failing entry would be read again on every pass.
                    iSortList.delete(que);
                }
                // Fetched again so the size check sees the entries removed above and any added
                // meanwhile.
                iSortList = IsoneModulesEngine.dateQueueService.getList("CreditAppraiseOnDailyQue", yyyymmdd);
            }
            System.out.println("net.taltevan.isone.modules.credit.process.CreditAppraiseOnRealTimeProcess is ok!");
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
