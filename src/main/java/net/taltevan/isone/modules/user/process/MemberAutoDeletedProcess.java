/*
 * Deletes members that are still not enabled once their scheduled minute arrives. Each run walks
 * the per-minute buckets of the MemberRegisterAutoDeleted date queue, removes every entry it
 * reads, and deletes the user unless its isEnable field is "1". A static isRunning flag, guarded
 * by LOCK_KEY, lets only one run proceed at a time, and an overlapping call returns at once. The
 * static lastMinute carries the last minute read from one run to the next, so later runs pick up
 * where the previous one stopped.
 */
package net.taltevan.isone.modules.user.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 
 * 用户注册时间到了多少天之内没有激活，则进行删除
 *
 */
public class MemberAutoDeletedProcess {
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "MemberAutoDeletedProcess";

    private static Log log = LogFactory.getLog(MemberAutoDeletedProcess.class);

    /**
     * Zero until the first run, so that run reads only the current minute. Afterwards it holds the
     * last minute visited, and the next run resumes one minute later.
     */
    private static long lastMinute = 0L;

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            // Truncates to the start of the minute, e.g. 12:34:56.789 becomes 12:34:00.000, so t
            // lands exactly on each bucket's minute.
            long now = System.currentTimeMillis() / 60000L * 60000L;
            long from = lastMinute > 0L ? lastMinute + 60000L : now;
            for (long t = from; t <= now; t += 60000L) {
                // Set before the bucket is read, so a minute whose processing throws still counts
                // as visited and the next run starts after it.
                lastMinute = t;
                String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(t), "yyyyMMddHHmm");
                // The bucket key is a minute; each run reads every minute's yyyyMMddHHmm bucket
                // since the last minute read, up to the current one.
                ISortList sList = IsoneModulesEngine.dateQueueService.getList("MemberRegisterAutoDeleted", yyyyMMddHHmm);
                if (sList == null) {
                    continue;
                }
                List<SortListObject> lst = sList.getRange(0, -1);
                for (SortListObject sObj : lst) {
                    String userId = sObj.getObjid();
                    // Removed from the bucket before the user is checked, so an entry is consumed
                    // even when the user is missing or already enabled.
                    sList.delete(sObj);
                    JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
                    if (jUser == null) {
                        continue;
                    }
                    String isEnable = jUser.optString("isEnable");
                    if (isEnable.equals("1")) {
                        continue;
                    }
                    IsoneModulesEngine.memberService.deleteUser(userId, "u_0");
                }
            }

            // Reached only when every bucket up to the current minute was read without an
            // exception.
            System.out.println("net.taltevan.isone.modules.user.process.MemberAutoDeletedProcess is ok!");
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
