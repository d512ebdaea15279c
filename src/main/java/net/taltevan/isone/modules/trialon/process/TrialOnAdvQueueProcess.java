/*
 * Runs one pass of the trial-on service's trialonAdvGoUpdate and refuses to start while a pass is
 * already running. The isRunning flag is tested and set inside a block synchronized on LOCK_KEY,
 * so only one caller gets through. The flag is cleared in finally, so a failed pass does not block
 * later ones, and exceptions are logged rather than rethrown.
 */
package net.taltevan.isone.modules.trialon.process;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrialOnAdvQueueProcess {
	
	public static boolean isRunning = false;

	public final static String LOCK_KEY = "TrialOnAdvQueueProcess";

	private static Log log = LogFactory.getLog(TrialOnAdvQueueProcess.class);

	public static void run(String[] args) throws Exception {

		synchronized (TrialOnAdvQueueProcess.LOCK_KEY) {
			if (TrialOnAdvQueueProcess.isRunning) {
				return;
			}
			TrialOnAdvQueueProcess.isRunning = true;
		}

		try {

			IsoneModulesEngine.trialOnService.trialonAdvGoUpdate();

			System.out.println("net.taltevan.isone.modules.trialon.process.TrialOnAdvQueueProcess is ok!");
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			synchronized (TrialOnAdvQueueProcess.LOCK_KEY) {
				TrialOnAdvQueueProcess.isRunning = false;
			}
		}
	}

}
