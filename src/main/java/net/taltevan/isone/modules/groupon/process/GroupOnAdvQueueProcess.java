/*
 * Runs one pass of the group-on ad update through the engine's group-on service. A static flag,
 * checked and set under a lock, makes a call that arrives while a pass is under way return at
 * once. Failures are printed and logged rather than thrown, and the flag is cleared in the finally
 * block.
 */
package net.taltevan.isone.modules.groupon.process;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupOnAdvQueueProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "GroupOnAdvQueueProcess";
	private static Log log = LogFactory.getLog(GroupOnAdvQueueProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {
			IsoneModulesEngine.groupOnService.grouponAdvGoUpdate();
			System.out
					.println("net.taltevan.isone.modules.groupon.process.GroupOnAdvQueueProcess is ok!");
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
