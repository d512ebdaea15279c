/*
 * Claims the isRunning flag under LOCK_KEY and then releases it at once, doing no other work; a
 * call made while the flag is held returns immediately.
 */
package net.taltevan.thirdinterface.gewara.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FutureMovieListDataProcess {

	public static boolean isRunning = false;
	/**
	 * This value equals OpenMovieListDataProcess.LOCK_KEY, and equal string literals are interned,
	 * so both classes synchronize on the same monitor while keeping separate isRunning flags.
	 */
	public final static String LOCK_KEY = "OpenMovieListDataProcess";
	
	private static Log log = LogFactory.getLog(FutureMovieListDataProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (FutureMovieListDataProcess.LOCK_KEY) {
			if (FutureMovieListDataProcess.isRunning == true) {
				return;
			}
			FutureMovieListDataProcess.isRunning = true;
		}
		try {
			synchronized (FutureMovieListDataProcess.LOCK_KEY) {
				FutureMovieListDataProcess.isRunning = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
