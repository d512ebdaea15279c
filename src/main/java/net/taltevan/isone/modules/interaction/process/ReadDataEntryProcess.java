/*
 * Runs, one after another, the IProcess beans named in a comma-separated args[0], looking each up
 * from the Environment. A static isRunning flag guarded by LOCK_KEY skips overlapping runs.
 */
package net.taltevan.isone.modules.interaction.process;

import net.taltevan.isone.base.init.Environment;

public class ReadDataEntryProcess {

	public static boolean isRunning = false;
	private static final String LOCK_KEY = "ReadDataEntryProcess";

	public static void run(String[] args) throws Exception {

		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		if (args != null && args.length != 0) {
			// For example "a,b" runs bean a and then b. A bean whose execute throws is printed and
			// the next one still runs.
			String params[] = args[0].split(",");
			int paramsLength = params.length;
			Environment env = Environment.getEnv();
			try {
				for (int i = 0; i < paramsLength; i++) {
					String beanName = params[i];
					// A lookup or cast exception here is not caught per bean. It ends the loop,
					// the finally clears the flag and the exception propagates.
					IProcess process = (IProcess) env.getBean(beanName);
					if (process != null) {
						try {
							process.execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
			}
		} else {
			// With null or empty args the flag set above must still be cleared.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
			return;
		}
	}

}
