/*
 * Walks the head_merchant normal list of group-ons and passes each record to four group-on service
 * calls in a fixed order, together with its column and merchant. Ids whose record is gone are
 * deleted from the list. A blank merchantId falls back to m_100. The same lock-and-flag guard as
 * the other queue processes keeps runs from overlapping. Any exception ends the whole pass and is
 * printed and logged, and the flag is still cleared.
 */
package net.taltevan.isone.modules.groupon.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class GroupOnTodayQueueProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "GroupOnTodayQueueProcess";
	private static Log log = LogFactory
			.getLog(GroupOnTodayQueueProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {
			ISortList sList = IsoneModulesEngine.groupOnService
					.getNormalList("head_merchant");
			if (sList == null) {
				return;
			}
			List lst = sList.getRange(0, (int) sList.getSize());
			for (int i = 0; i < lst.size(); i++) {
				SortListObject queObj = (SortListObject) lst.get(i);
				String id = queObj.getObjid();
				JSONObject jGroupOn = IsoneModulesEngine.groupOnService
						.getGroupOn(id);
				if (jGroupOn == null) {
					sList.delete(queObj);
					continue;
				}
				String merchantId = jGroupOn.optString("merchantId");
				if (StringUtils.isBlank(merchantId)) {
					merchantId = "m_100";
				}
				// columnId is passed as found, even when blank, unlike merchantId, which gets a
				// fallback.
				String columnId = jGroupOn.optString("columnId");
				// All four calls get the same JSON object for this record.
				IsoneModulesEngine.groupOnService.normalToTodayByColumn(jGroupOn, columnId, merchantId);
				IsoneModulesEngine.groupOnService.normalToUnStartByDay(jGroupOn, merchantId);
				IsoneModulesEngine.groupOnService.normalToExpiredByColumn(jGroupOn, columnId, merchantId);
				IsoneModulesEngine.groupOnService.normalToUnClosed(jGroupOn, columnId, merchantId);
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
