/*
 * Processes only today's "MerchantOpenQue" date queue, keyed by the current time formatted as
 * yyyyMMdd. Each queued merchant id gets the grade change and is then deleted from the list. If no
 * list exists for today, the run ends early, and the finally block still clears isRunning.
 */
package net.taltevan.isone.modules.merchant.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantGradeRoleUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 开通，续费商家等级的队列操作进程
 */
@Deprecated
public class MerchantOpenQueProcess {

	/**
	 * 对类中isRunning的锁定，防止该方法被多个线程调用；
	 */
	public static boolean isRunning = false;
	/**
	 * 锁定使用
	 */
	public static final String LOCK_KEY = "MerchantOpenQueProcess";

	private static Log log = LogFactory.getLog(MerchantOpenQueProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {
			String yyyymmdd = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMdd");
			ISortList sList = IsoneModulesEngine.dateQueueService.getList("MerchantOpenQue", yyyymmdd);
			if (sList == null) {
				return;
			}
			List<SortListObject> lst = sList.getRange(0, -1);
			for (SortListObject sObj : lst) {
				String merId = sObj.getObjid();
				MerchantGradeRoleUtil.doMerchantGradeChange(merId);
				// Deletion follows the change, so an entry whose change throws remains queued; the
				// exception ends the loop and is printed and logged rather than rethrown.
				sList.delete(sObj);
			}
			System.out.println("net.taltevan.isone.modules.merchant.process.MerchantOpenQueProcess is ok!");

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
