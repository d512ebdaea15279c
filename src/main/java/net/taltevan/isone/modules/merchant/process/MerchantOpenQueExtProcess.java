/*
 * Walks back over the 29 days before today. For each day whose "MerchantOpenQue" date queue
 * exists, it applies the merchant grade change to every queued merchant id and deletes that id
 * from the day's list. Today's own queue is not visited here. The isRunning flag, set under a lock
 * on LOCK_KEY, makes overlapping calls return immediately.
 */
package net.taltevan.isone.modules.merchant.process;

import java.util.Calendar;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantGradeRoleUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 开通，续费商家等级的扩展队列操作进程
 */
public class MerchantOpenQueExtProcess {

	/**
	 * 对类中isRunning的锁定，防止该方法被多个线程调用；
	 */
	public static boolean isRunning = false;
	/**
	 * 锁定使用
	 */
	public static final String LOCK_KEY = "MerchantOpenQueExtProcess";

	private static Log log = LogFactory.getLog(MerchantOpenQueExtProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {
			// 循环前面二十九天扩展队列，并处理对应的业务数据


			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DATE);
			for(int i=1;i<30;i++){
				// Steps the calendar back one day on each pass; under the default lenient calendar
				// a DATE of 0 rolls into the previous month, so from March 1 it becomes the last
				// day of February, and day is reread so the next pass continues from there.
				calendar.set(Calendar.DATE,day-1);
				day = calendar.get(Calendar.DATE);
				String yyyymmdd = DateUtil.getStringDate(calendar.getTime(), "yyyyMMdd");
				ISortList sList = IsoneModulesEngine.dateQueueService.getList("MerchantOpenQue", yyyymmdd);
				if (sList == null) {
					continue;
				}
				List<SortListObject> lst = sList.getRange(0, (int)sList.getSize());
				for (SortListObject sObj : lst) {
					String merId = sObj.getObjid();
					MerchantGradeRoleUtil.doMerchantGradeChange(merId);
					// Deletion comes after the change, so an entry whose change throws stays
					// queued and the exception ends the whole 29-day walk.
					sList.delete(sObj);
				}
			}
			System.out.println("net.taltevan.isone.modules.merchant.process.MerchantOpenQueExtProcess is ok!");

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
