/*
 * Walks every trial id in the trial-on service's normal list for "head_merchant" and runs four
 * state moves on each: normalToTodayByColumn, normalToUnStartByDay, normalToExpiredByColumn and
 * normalToUnClosed, in that order. Each call gets the columnId and merchantId read from the trial
 * itself. Ids whose trial no longer loads are deleted from the list. The isRunning flag under
 * LOCK_KEY keeps passes from overlapping and is cleared in finally, even on the early return for a
 * null list.
 */
package net.taltevan.isone.modules.trialon.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * trialon被选中进入本日今日试用队列进程
 **/
public class TrialOnTodayQueueProcess {
	
	public static boolean isRunning = false;

	public final static String LOCK_KEY = "TrialOnTodayQueueProcess";

	private static Log log = LogFactory.getLog(TrialOnTodayQueueProcess.class);

	public static void run(String[] args) throws Exception {

		synchronized (TrialOnTodayQueueProcess.LOCK_KEY) {
			if (TrialOnTodayQueueProcess.isRunning) {
				return;
			}
			TrialOnTodayQueueProcess.isRunning = true;
		}

		try {

			ISortList sList = IsoneModulesEngine.trialOnService.getNormalList("head_merchant");
			if(sList == null) return;
			List lst = sList.getRange(0,(int)sList.getSize());
			for(int i=0;i<lst.size();i++){
				SortListObject queObj = (SortListObject) lst.get(i);
        		String id = queObj.getObjid();
        		JSONObject jTrialOn = IsoneModulesEngine.trialOnService.getTrialOn(id);
        		if(jTrialOn == null) {
        			sList.delete(queObj); 
        			continue;
        		}
        		// optString yields an empty string when a field is absent, so a trial without
        		// merchantId or columnId still reaches the four calls.
        		String merchantId = jTrialOn.optString("merchantId");
        		String columnId = jTrialOn.optString("columnId");
        		
        		// An exception from any of these calls ends the whole pass, leaving the remaining
        		// ids for the next run.
        		IsoneModulesEngine.trialOnService.normalToTodayByColumn(jTrialOn,columnId,merchantId);
        		IsoneModulesEngine.trialOnService.normalToUnStartByDay(jTrialOn,merchantId);
        		IsoneModulesEngine.trialOnService.normalToExpiredByColumn(jTrialOn,columnId,merchantId);
        		IsoneModulesEngine.trialOnService.normalToUnClosed(jTrialOn,columnId,merchantId);
        		
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			synchronized (TrialOnTodayQueueProcess.LOCK_KEY) {
				TrialOnTodayQueueProcess.isRunning = false;
			}
		}
	}

}
