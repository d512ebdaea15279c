/*
 * Drains due entries of the "TrialOnPublishEndQue" date queue, whose records are named by minute
 * timestamps in yyyyMMddHHmm form and each own a bucket list of trial ids. For each record not
 * later than the current minute, every trial in its bucket is loaded. Missing trials are deleted
 * from the bucket. A trial for which TrialOnUtil.getTrialOnEndTime returns 0 gets
 * updatePublishState with its current state, as user "system" under "head_merchant". The record is
 * removed once its bucket is done, and the isRunning/LOCK_KEY guard keeps passes from overlapping.
 */
package net.taltevan.isone.modules.trialon.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.trialon.TrialOnUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 试用活动发布结束队列
 **/
public class TrialOnPublishQueueProcess {
    public static boolean isRunning = false;
    public final static String LOCK_KEY = "TrialOnPublishQueueProcess";
    private static Log log = LogFactory.getLog(TrialOnPublishQueueProcess.class);

    public static void run(String[] args) throws Exception {

        synchronized (TrialOnPublishQueueProcess.LOCK_KEY) {
            if (TrialOnPublishQueueProcess.isRunning) {
                return;
            }
            TrialOnPublishQueueProcess.isRunning = true;
        }

        try {
            String queName = "TrialOnPublishEndQue";
            // Formatting to yyyyMMddHHmm and parsing back below drops the seconds, so the
            // comparison works per minute. A record stamped with the current minute is not after
            // now and is processed in this pass.
            String strNow = DateUtil.getStringDate(new java.sql.Timestamp(System.currentTimeMillis()), "yyyyMMddHHmm");
            ISortList allList = IsoneModulesEngine.dateQueueService.getQueueRecordList(queName);
            // Returning here still runs finally, so the flag is cleared.
            if (allList == null) return;
            List queList = allList.getRange(0, (int) allList.getSize());
            for (int i = 0; i < queList.size(); i++) {
                SortListObject allQueObj = (SortListObject) queList.get(i);
                String strQueTime = allQueObj.getObjid();
                Timestamp queTime = DateUtil.getDateTimeFormatByString(strQueTime, "yyyyMMddHHmm");
                Timestamp now = DateUtil.getDateTimeFormatByString(strNow, "yyyyMMddHHmm");
                // The loop stops at the first record later than now instead of skipping it, so any
                // records listed after it wait for a later pass.
                if (queTime.after(now)) {
                    break;
                }
                ISortList sList = IsoneModulesEngine.dateQueueService.getList(queName, strQueTime);
                // A record with no bucket is removed and the pass goes on to the next record.
                if (sList == null) {
                    IsoneModulesEngine.dateQueueService.removeQueueRecord(queName, strQueTime);
                    continue;
                }
                List lst = sList.getRange(0, (int) sList.getSize());
                for (int k = 0; k < lst.size(); k++) {
                    SortListObject queObj = (SortListObject) lst.get(k);
                    String id = queObj.getObjid();
                    JSONObject jTrialOn = IsoneModulesEngine.trialOnService.getTrialOn(id);
                    if (jTrialOn == null) {
                        sList.delete(queObj);
                        continue;
                    }
                    String publishState = jTrialOn.optString("publishState");
                    // A missing or blank state is passed on as "0".
                    if(StringUtils.isBlank(publishState)){
                    	publishState = "0";
                    }
                    String userId = "system";
                    String merchantId = "head_merchant";
                    //更新状态
                    long now0 = TrialOnUtil.getTrialOnEndTime(jTrialOn);
                    if(now0 == 0){
                    	IsoneModulesEngine.trialOnService.updatePublishState(id,publishState,userId,merchantId);
                    }
                    
                    
                }
                // Removal happens only after the whole bucket is done. If an exception ends the
                // pass mid-bucket, the record stays and its trials are visited again on the next
                // run.
                IsoneModulesEngine.dateQueueService.removeQueueRecord(queName, strQueTime);
                System.out.println("net.taltevan.isone.modules.trialon.process.TrialOnPublishQueueProcess is ok!");

            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (TrialOnPublishQueueProcess.LOCK_KEY) {
                TrialOnPublishQueueProcess.isRunning = false;
            }
        }
    }
}
