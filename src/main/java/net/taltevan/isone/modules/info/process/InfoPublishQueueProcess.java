/*
 * Drains the InfoPublishQue date queue for today: each queued info id is loaded and, if it no
 * longer exists, dropped. Otherwise it gets its certify type, is passed through
 * InfoUtil.isCanPublish, is put on the indexing queue and is then removed from the date queue. A
 * static flag guarded by LOCK_KEY makes a second run return at once while one is already in
 * progress.
 */
package net.taltevan.isone.modules.info.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class InfoPublishQueueProcess {

	public static boolean isRunning = false;
	public static final String LOCK_KEY = "InfoPublishQueueProcess";
	private static Log log = LogFactory.getLog(InfoPublishQueueProcess.class);

	public static void run(String[] args) throws Exception {
		// The check and the set happen together under the lock, so two concurrent callers cannot
		// both start.
		synchronized (LOCK_KEY) {
			if (isRunning == true)
				return;
			else
				isRunning = true;
		}
		try {
			// The queue is keyed by the current date as yyyyMMdd, so only entries filed under
			// today's key are read.
			String yyyymmdd = DateUtil.getStringDate(new Timestamp(
					System.currentTimeMillis()), "yyyyMMdd");
			ISortList sList = IsoneModulesEngine.dateQueueService.getList(
					"InfoPublishQue", yyyymmdd);
			if (sList != null) {
				List lst = sList.getRange(0, -1);

				for (int i = 0; i < lst.size(); i++) {
					String userId = "u_0";
					SortListObject queObj = (SortListObject) lst.get(i);
					String id = queObj.getObjid();
					JSONObject headInfo = IsoneModulesEngine.infoService
							.getInfo(id);
					if (headInfo == null) {
						sList.delete(queObj);
					} else {
						String oriInfoMerchantId = headInfo
								.optString("merchantId");
						String oriInfoColumnId = headInfo
								.optString("columnId");
						String certifyType = InfoUtil.getCertifyType(
								oriInfoMerchantId, oriInfoColumnId);
						InfoUtil.isCanPublish(id, headInfo, certifyType);

						IsoneModulesEngine.infoService.addIndexingQue(id);
						// Removal happens after indexing is queued. If an exception is thrown, the
						// loop stops and the remaining entries stay queued.
						sList.delete(queObj);

					}
				}
				System.out
						.println("net.taltevan.isone.modules.info.process.InfoPublishQueueProcess is ok!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			// Resetting in finally means a failed run does not block later runs.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}

	}
}
