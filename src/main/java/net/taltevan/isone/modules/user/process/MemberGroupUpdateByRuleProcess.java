/*
 * Drains the member-group update queue whenever it runs, applying the upgrade/downgrade plan to
 * each queued user right away. It peeks up to 10 entries at a time and deletes each one before
 * looking up the user. Missing users and users with a bound membership card are skipped. The loop
 * repeats until isQueEmpty reports true, so entries added during the run are also handled. The
 * isRunning flag under LOCK_KEY keeps runs from overlapping and is cleared in finally.
 */
package net.taltevan.isone.modules.user.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 
 * 人员信息变化时，按规则即时更新会员群组
 * 
 */
public class MemberGroupUpdateByRuleProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "MemberGroupUpdateByRuleProcess";

    private static Log log = LogFactory.getLog(MemberGroupUpdateByRuleProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            IQueueService queueService = IsoneModulesEngine.memberGroupUpdateByRuleQueueService;
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
                // Entries leave the queue only through deleteQueue below, and the outer loop
                // relies on that to reach an empty queue.
                List<SortListObject> ques = queueService.peek(10);
                for (SortListObject que : ques) {
                    String userId = que.getObjid();
                    // Removed before the lookup, so a missing user or a card-bound user still has
                    // its entry consumed.
                    queueService.deleteQueue(que);
                    JSONObject user = IsoneModulesEngine.userService.getUser(userId);
                    if (user == null) {
                        continue;
                    }
                    String userCardBindStatus = user.optString("userCardBindStatus");
                    if ( "1".equals(userCardBindStatus)) {
                        //一旦绑定了会员卡，就不能再升降级了
                        continue;
                    }
                    IsoneBusinessRuleEngineEx.userUpOrDownGradePlanExecutor.executePlan(
                            "head_merchant", userId
                        );
                }
            }
            System.out.println("net.taltevan.isone.modules.user.process.MemberGroupUpdateByRuleProcess is ok!");
        } catch (Exception e) {
            e.printStackTrace();
            // An exception ends the draining. The entries not yet deleted wait in the queue for
            // the next run.
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
