/*
 * Drains the real-time appraisal queue in IsoneCreditEngine, 100 entries at a time. Each appraisal
 * is loaded from productAppraiseService and executed through CreditExecutorHelper before its entry
 * is deleted. The LOCK_KEY-guarded isRunning flag keeps runs from overlapping and is reset in
 * finally.
 */
package net.taltevan.isone.modules.credit.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.executor.CreditExecutorHelper;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 执行实时要计算积分的考核项目
 */
public class CreditAppraiseOnRealTimeProcess {
    private static Log log = LogFactory.getLog(CreditAppraiseOnRealTimeProcess.class);

    public static final String LOCK_KEY = "CreditAppraiseOnRealTimeProcess";

    public static boolean isRunning = false;

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            // The outer check only decides whether the completion message is printed; an empty
            // queue returns quietly.
            if (!IsoneCreditEngine.creditAppraiseOnRealTimeQueService.isQueEmpty()) {
                while (!IsoneCreditEngine.creditAppraiseOnRealTimeQueService.isQueEmpty()) {
                    // Each pass takes up to 100 leading entries; progress depends on the deletes
                    // below removing them.
                    List<SortListObject> ques = IsoneCreditEngine.creditAppraiseOnRealTimeQueService.peek(100);
                    for (SortListObject que : ques) {
                        String objId = que.getObjid();
                        try {
                            JSONObject jAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(objId);
                            //执行考核项
                            CreditExecutorHelper.doExecuteAppraise(jAppraise);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Deleted whether execution succeeded or failed, so a bad entry is dropped
                        // rather than retried and the while loop can reach an empty queue.
                        IsoneCreditEngine.creditAppraiseOnRealTimeQueService.deleteQueue(que);
                    }
                }
                System.out.println("net.taltevan.isone.modules.credit.process.CreditAppraiseOnRealTimeProcess is ok!");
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
