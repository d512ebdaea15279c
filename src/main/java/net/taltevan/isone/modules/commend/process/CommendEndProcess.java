/*
 * Removes recommendations whose end time has arrived, working from the "CommendEnd" date queue
 * that CommendStartProcess fills with each new recommendation's end minute. Each run reads only
 * the queue bucket for the current minute and looks up each queued id through commendService. It
 * deletes the recommendation once the end of its "dateTime" range falls at or before that minute.
 * A static flag guarded by LOCK_KEY lets only one run proceed at a time.
 */
package net.taltevan.isone.modules.commend.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 推荐到期
 * 推荐到期，自动删除推荐
 */
public class CommendEndProcess {

    /**
     * Set and cleared only inside synchronized(LOCK_KEY); a call that finds it already true
     * returns at once instead of waiting.
     */
    static public boolean isRunning = false;
    static public final String LOCK_KEY = "CommendEndProcess";
    private static Log log = LogFactory.getLog(CommendEndProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }

        try {
            long currentTime = System.currentTimeMillis();
            // This minute-resolution stamp is both the name of the queue bucket to read and the
            // cut-off that end times are compared against.
            String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(currentTime), "yyyyMMddHHmm");
            ISortList sList = IsoneModulesEngine.dateQueueService.getList("CommendEnd", yyyyMMddHHmm);
            if (sList == null) {
                return;
            }

            List lst = sList.getRange(0, -1);
            for (int i = 0; i < lst.size(); i++) {
                SortListObject queObj = (SortListObject) lst.get(i);
                String id = queObj.getObjid();

                JSONObject jCommend = IsoneModulesEngine.commendService.getCommend(id);
                // Entries whose commend no longer exists are dropped. Entries still before the
                // minute of their end time stay queued.
                if (jCommend == null) {
                    sList.delete( queObj );
                } else {
                    String dateTime = jCommend.optString("dateTime");
                    if (StringUtils.isNotBlank(dateTime)){
                        String[] dateRange = dateTime.split(",");
                        // "dateTime" holds "start,end" in epoch milliseconds; for example
                        // "1000,5000" gives frist = 1000 and last = 5000.
                        long frist = Long.parseLong(dateRange[0]);
                        long last = Long.parseLong(dateRange[1]);

                        String objType = jCommend.optString("objType");

                        // Both sides are fixed-width yyyyMMddHHmm strings, so string order matches
                        // time order; an end in the current minute or any earlier minute
                        // qualifies.
                        if (DateUtil.getStringDate(new Timestamp(last), "yyyyMMddHHmm").compareTo(yyyyMMddHHmm) <= 0) {

                            String columnId = jCommend.optString("columnId");
                            String merchantId = jCommend.optString("merchantId");
                            IsoneModulesEngine.commendService.deleteCommend(id, merchantId, columnId, objType );
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the whole pass, so the remaining entries are not handled in this
            // run.
            e.printStackTrace();
            log.error(e);
        }
        finally {
            // Runs on every exit, including the early return for a missing bucket, so later runs
            // are not blocked.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
