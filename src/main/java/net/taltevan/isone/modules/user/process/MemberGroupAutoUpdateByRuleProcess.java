/*
 * Runs the upgrade/downgrade plan for each member queued in today's MemberGroup_AutoUpdateByRule
 * date bucket, which is keyed by yyyyMMdd. Entries are removed from the bucket as they are read.
 * Members that no longer exist or have bound a membership card are skipped, and the rest go to the
 * plan executor under head_merchant. The isRunning flag, guarded by LOCK_KEY, makes overlapping
 * calls return, and the finally block clears it even on an early return or an error.
 */
package net.taltevan.isone.modules.user.process;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 
 *  会员群体每天按规则重新计算，对当天队列中的会员执行升降级方案
 *
 */
public class MemberGroupAutoUpdateByRuleProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "MemberGroupAutoUpdateByRuleProcess";

    private static Log log = LogFactory.getLog(MemberGroupAutoUpdateByRuleProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            // Only today's bucket is read, so entries in an earlier day's bucket are not picked up
            // by later runs.
            String yyyyMMdd = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMdd");
            ISortList sList = IsoneModulesEngine.dateQueueService.getList("MemberGroup_AutoUpdateByRule", yyyyMMdd);
            if (sList == null) {
                // The finally block still runs, so the flag is reset on this early return.
                return;
            }
            List<SortListObject> lst = sList.getRange(0, -1);
            for (SortListObject sObj : lst) {
                String userId = sObj.getObjid();
                // Deleted before the plan runs. If executePlan throws, the loop stops here, and
                // the entries not yet deleted stay in the bucket for the next run on the same day.
                sList.delete(sObj);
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

            System.out.println("net.taltevan.isone.modules.user.process.MemberGroupAutoUpdateByRuleProcess is ok!");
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
