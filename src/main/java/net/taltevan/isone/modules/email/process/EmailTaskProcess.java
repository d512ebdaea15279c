/*
 * Sends scheduled email tasks whose time has come. The "emailTask" date queue holds records named
 * by a yyyyMMddHHmmss time, and each record lists task ids. For each due task with status "0", its
 * messages are loaded and sent through the email context. The task id is then deleted from its
 * time list, and the time record is removed once the list is done. A lock-guarded static flag
 * allows one run at a time.
 */
package net.taltevan.isone.modules.email.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.email.EmailFactory;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class EmailTaskProcess {

	public static boolean isRunning = false;
	public static final String LOCK_KEY = "EmailTaskProcess";
	private static Log log = LogFactory.getLog(EmailTaskProcess.class);
	/**
	 * Both the current time and the queue record ids use this format, so they can be parsed and
	 * compared to the second.
	 */
	public static final String dayFormat = "yyyyMMddHHmmss";

	public static void run(String[] args) throws Exception {
		String queueType;
		synchronized (EmailTaskProcess.LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
			queueType = "emailTask";
		}

		try {
			// The current time is taken once before the loop, so every record is compared with the
			// run's start time.
			String yyyyMMddHHmmss = DateUtil.getStringDate(new Timestamp(System
					.currentTimeMillis()), dayFormat);

			ISortList allList = IsoneModulesEngine.dateQueueService
					.getQueueRecordList(queueType);
			if (allList == null) {
				return;
			}
			List alst = allList.getRange(0, (int) allList.getSize());
			int size = alst.size();
			if (size == 0) {
				return;
			}
			EmailFactory.initEmailInterface();
			for (int z = 0; z < size; z++) {
				SortListObject allQueObj = (SortListObject) alst.get(z);
				String strQueTime = allQueObj.getObjid();
				Timestamp queTimeTemp = DateUtil.getDateTimeFormatByString(
						strQueTime, dayFormat);
				Timestamp now = DateUtil.getDateTimeFormatByString(
						yyyyMMddHHmmss, dayFormat);
				// The loop stops at the first record later than now, and records after it in the
				// range are not checked this run.
				if (queTimeTemp.after(now)) {
					break;
				}
				ISortList sList = IsoneModulesEngine.dateQueueService
						.getList(queueType, strQueTime);
				if (sList != null) {
					List<SortListObject> lst = sList.getRange(0, (int) sList
							.getSize());
					for (SortListObject sObj : lst) {
						try {
							String taskId = sObj.getObjid();
							JSONObject jTask = IsoneModulesEngine.emailService
									.getTask(taskId);
							
							String status = jTask.optString("status");
							// Only status "0" tasks are sent; other tasks are skipped but still
							// deleted from the time list below.
							if (!"0".equals(status.trim()))
								continue;
							ISortList smsList = IsoneModulesEngine.sms
									.getTaskSmsList(taskId);
							List<SortListObject> slo = smsList.getRange(0,
									(int) smsList.getSize());

							List<JSONObject> list = IsoneModulesEngine.emailService
									.getListData(slo, false);
							for (JSONObject sendObject : list) {

								boolean isSend = IsoneModulesEngine.emailContext
										.sendEmail(sendObject);

								// A false result is only printed with the task id, and the task is
								// not requeued.
								if (!isSend) {
									new Exception("任务:" + taskId + "，发送失败")
											.printStackTrace();
								}

							}

						} catch (Exception e) {
							System.out
									.println("EmailTaskProcess doSendEmailTask error");
							e.printStackTrace();
						}
						// This sits outside the try, so the task id is removed whether sending
						// worked or threw.
						IsoneModulesEngine.dateQueueService.getList(queueType,
								strQueTime).delete(sObj);
					}
					// This is reached only when the time list exists, so a record whose list is
					// null stays in the queue.
					IsoneModulesEngine.dateQueueService.removeQueueRecord(
							queueType, strQueTime);
					System.out
							.println("net.taltevan.isone.modules.sms.process.EmailTaskProcess is ok!");
				}
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			synchronized (EmailTaskProcess.LOCK_KEY) {
				isRunning = false;
			}
		}

	}

}
