/*
 * Works through a date-keyed queue whose record ids are yyyyMMddHHmm times. Records are read in
 * list order, stopping at the first one later than the current minute, so later records wait for a
 * later run. For each due record it loads the group-on ids filed under that time and drops ids
 * whose group-on no longer exists. It asks the group-on service to update the publish state of
 * each group-on whose end time comes out as zero, then removes the record from the queue. A static
 * flag, checked and set under a lock, makes overlapping calls return at once.
 */
package net.taltevan.isone.modules.groupon.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.groupon.GroupOnUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class GroupOnPublishQueueProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "GroupOnPublishQueueProcess";
	private static Log log = LogFactory
			.getLog(GroupOnPublishQueueProcess.class);

	public static void run(String[] args) throws Exception {
		String queueType = "";
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
			queueType = "GroupOnPublishEndQue";
		}
		try {
			// The current time is cut to minute precision here and reparsed below, so seconds
			// never affect which records are due.
			String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(System
					.currentTimeMillis()), "yyyyMMddHHmm");
			ISortList allList = IsoneModulesEngine.dateQueueService
					.getQueueRecordList(queueType);
			// Returning here still runs the finally block, so the running flag is cleared.
			if (allList == null) {
				return;
			}
			List alst = allList.getRange(0, (int) allList.getSize());
			for (int z = 0; z < alst.size(); z++) {
				SortListObject allQueObj = (SortListObject) alst.get(z);
				String strQueTime = allQueObj.getObjid();
				Timestamp queTime = DateUtil.getDateTimeFormatByString(
						strQueTime, "yyyyMMddHHmm");
				// Because both times carry only minutes, a record for the current minute is due.
				// For example, at 10:30:45 a record for 10:30 is processed, and one for 10:31 ends
				// the loop.
				Timestamp now = DateUtil.getDateTimeFormatByString(yyyyMMddHHmm, "yyyyMMddHHmm");
				if (queTime.after(now)) {
					break;
				}
				ISortList sList = IsoneModulesEngine.dateQueueService.getList(
						queueType, strQueTime);
				if (sList == null) {
					// A due record with no id list is removed and the run goes on to the next
					// record.
					IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType,
							strQueTime);
					continue;
				}
				List lst = sList.getRange(0, (int) sList.getSize());
				for (int i = 0; i < lst.size(); i++) {
					SortListObject queObj = (SortListObject) lst.get(i);
					String id = queObj.getObjid();
					JSONObject jGroupOn = IsoneModulesEngine.groupOnService
							.getGroupOn(id);
					// An id whose group-on is gone is deleted from this time's id list and gets no
					// state update.
					if (jGroupOn == null) {
						sList.delete(queObj);
						continue;
					}
					String publishState = jGroupOn.optString("publishState");
					// A blank or missing publishState is sent as "0". Any other value is passed on
					// as read.
					if (StringUtils.isBlank(publishState)) {
						publishState = "0";
					}
					String userId = "system";
					String merchantId = "head_merchant";
					long endTime = GroupOnUtil.getGroupOnEndTime(jGroupOn);
					// Only group-ons whose end time is zero get an update; the others stay in the
					// list untouched until the record is removed below.
					if (endTime == 0) {
						IsoneModulesEngine.groupOnService.updatePublishState(
								id, publishState, userId, merchantId);
					}
				}
				IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType,
						strQueTime);
				System.out
						.println("net.taltevan.isone.modules.groupon.process.GroupOnPublishQueueProcess is ok!");
			}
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
