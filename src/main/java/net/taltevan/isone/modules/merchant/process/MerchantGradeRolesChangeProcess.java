/*
 * Drains the merchant-to-grade queue in batches of up to 300 entries, applying the grade role
 * dispatch change to each entry's object id and then deleting that entry, until the queue reports
 * empty. The static isRunning flag is checked and set under a lock on LOCK_KEY, so only one run
 * proceeds at a time; a second caller returns at once rather than waiting.
 */
package net.taltevan.isone.modules.merchant.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantGradeRoleUtil;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类描述：处理商家等级与商家角色变更队列
 */
public class MerchantGradeRolesChangeProcess {

	/**
	 * 对类中isRunning的锁定，防止该方法被多个线程调用；
	 */
	public static boolean isRunning = false;
	/**
	 * 锁定使用
	 */
	public static final String LOCK_KEY = "MerchantGradeRolesChangeProcess";

	private static Log log = LogFactory.getLog(MerchantGradeRolesChangeProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {

			if (IsoneModulesEngine.merchant2merchantGradeQueService.isQueEmpty()) {
				return;
			}
			while (!IsoneModulesEngine.merchant2merchantGradeQueService.isQueEmpty()) {
				List<SortListObject> ques = IsoneModulesEngine.merchant2merchantGradeQueService.peek(300);
				for (SortListObject que : ques) {
					String objId = que.getObjid();
					// If this throws, the entry is not deleted and the rest of the run stops; the
					// catch prints and logs the error, and a later run starts again from that
					// entry.
					MerchantGradeRoleUtil.doMerchantGradeDispatchRolesChange(objId);
					IsoneModulesEngine.merchant2merchantGradeQueService.deleteQueue(que);
				}
			}
			System.out.println("net.taltevan.isone.modules.merchant.process.MerchantGradeRolesChangeProcess is ok!");

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {

			// Runs on every exit, including the early empty-queue return, so the flag is cleared
			// for the next run.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}
}
