/*
 * Drains the real-time queue held by IsoneModulesEngine.creditAppraiseRealTimeService, 100 entries
 * at a time. Each appraisal is loaded from creditService and goals are made for it before its
 * entry is deleted. It follows the same pattern as the other process classes: a LOCK_KEY-guarded
 * isRunning flag set on entry and cleared in finally.
 */
package net.taltevan.isone.modules.credit.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 执行实时要计算积分的考核项目
 */
public class CreditAppraiseRealTimeProcess {
    private static Log log = LogFactory.getLog(CreditAppraiseRealTimeProcess.class);

    public static final String LOCK_KEY = "CreditAppraiseRealTimeProcess";

    public static boolean isRunning = false;

    public static void run(String[] args) throws Exception {
        // Checking and setting isRunning under one lock lets only one caller proceed; later
        // callers return at once until finally clears it.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            if (!IsoneModulesEngine.creditAppraiseRealTimeService.isQueEmpty()) {
                while (!IsoneModulesEngine.creditAppraiseRealTimeService.isQueEmpty()) {
                    List<SortListObject> ques = IsoneModulesEngine.creditAppraiseRealTimeService.peek(100);
                    for (SortListObject que : ques) {
                        String objId = que.getObjid();
                        try {
                            JSONObject jAppraise = IsoneModulesEngine.creditService.getAppraise(objId);
                            // A failure here is printed with the object id and the entry is still
                            // deleted, so the loop keeps moving and the appraisal is not retried.
                            IsoneModulesEngine.creditService.makeGoal(jAppraise);
                        } catch (Exception e) {
                            System.out.println("net.taltevan.isone.modules.credit.process.CreditAppraiseRealTimeProcess error:" + objId);
                            e.printStackTrace();
                        }
                        IsoneModulesEngine.creditAppraiseRealTimeService.deleteQueue(que);
                    }
                }
                System.out.println("net.taltevan.isone.modules.credit.process.CreditAppraiseRealTimeProcess is ok!");
            }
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
