/*
 * Claims the isRunning flag under LOCK_KEY and then releases it at once, doing no other work; a
 * call made while the flag is held returns immediately without touching it.
 */
package net.taltevan.thirdinterface.gewara.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpiListDataProcess {

	public static boolean isRunning = false;
	public final static String LOCK_KEY = "OpiListDataProcess";
	
	private static Log log = LogFactory.getLog(OpiListDataProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (OpiListDataProcess.LOCK_KEY) {
			if (OpiListDataProcess.isRunning == true) {
				return;
			}
			OpiListDataProcess.isRunning = true;
		}
		try {
			synchronized (OpiListDataProcess.LOCK_KEY) {
				OpiListDataProcess.isRunning = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
