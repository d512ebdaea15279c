/*
 * Claims the isRunning flag under LOCK_KEY and then releases it at once, doing no other work; a
 * call made while the flag is held returns without doing anything.
 */
package net.taltevan.thirdinterface.gewara.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 区县接口对接
 * 
 */
public class CountyListDataProcess {

	public static boolean isRunning = false;
	public final static String LOCK_KEY = "CountyListDataProcess";
	
	private static Log log = LogFactory.getLog(CountyListDataProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (CountyListDataProcess.LOCK_KEY) {
			if (CountyListDataProcess.isRunning == true) {
				return;
			}
			CountyListDataProcess.isRunning = true;
		}
		try {
			synchronized (CountyListDataProcess.LOCK_KEY) {
				CountyListDataProcess.isRunning = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
