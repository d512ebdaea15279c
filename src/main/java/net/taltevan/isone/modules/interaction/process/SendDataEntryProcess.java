/*
 * Runs, in order, the IProcess beans named in a comma-separated args[0], fetched from the
 * Environment, with a static isRunning/LOCK_KEY guard against overlapping runs. A failing lookup
 * or execute affects only that bean.
 */
package net.taltevan.isone.modules.interaction.process;

import net.taltevan.isone.base.init.Environment;

public class SendDataEntryProcess {
	public static boolean isRunning = false;
	private static final String LOCK_KEY = "SendDataEntryProcess";

	public static void run(String[] args) throws Exception {

		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		System.out.println("SendDataEntryProcess:start");
		if (args != null && args.length != 0) {
			String params[] = args[0].split(",");
			int paramsLength = params.length;
			Environment env = Environment.getEnv();
			try {
				for (int i = 0; i < paramsLength; i++) {
					String beanName = params[i];
					IProcess process;
					try {
						// Lookup failures, including a bean that is not an IProcess, are printed
						// and that name is skipped.
						process = (IProcess) env.getBean(beanName);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					// A null bean is passed over silently.
					if (process != null) {
						try {
							process.execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Printed once the loop finishes, even if some beans failed.
				System.out.println("net.taltevan.isone.modules.interaction.process.SendDataEntryProcess is ok!");
			} finally {
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
			}
		} else {
			// Without arguments nothing runs, but the flag must still be reset.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
			return;
		}

	}

}
