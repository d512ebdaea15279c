/*
 * Starts one of the job runners held by IsoneJobsEngine, chosen by the first argument, and stops a
 * runner from starting again while an earlier call for it is still going. Each runner name has its
 * own static busy flag. run checks and sets that flag while holding a lock on LOCK_KEY, runs the
 * runner outside the lock so different runners can proceed in parallel, and clears the flag under
 * the same lock in a finally block.
 */
package net.taltevan.isone.modules.jobs.process;

import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NormalTaskProcess {

	/**
	 * Busy flag for the default "tasks" runner; run sets it before starting that runner and clears
	 * it afterwards, and each flag below follows the same pattern for its own runner name.
	 */
	public static boolean isRunning = false;
	public static boolean isSlowRunning = false;
	public static boolean isVerySlowRunning = false;
	public static boolean productRunning = false;
	public static boolean merchantRunning = false;
	public static boolean userRunning = false;
	public static boolean orderRunning = false;
	public static boolean baohongRunning = false;
	public static boolean o2oRunning = false;
	public static boolean erpRunning = false;
	public static boolean exportRunning = false;
	public static boolean easyExchangeRunning = false;
	public static boolean easySettlementRunning = false;
	public static boolean smsRunning=false;
	public static boolean omsRunning=false;
	public static boolean statRunning=false;
	
	/**
	 * Monitor for every flag read and write in run; as a string literal it is the same interned
	 * object wherever this literal appears, so synchronizing on it elsewhere would contend with
	 * these blocks.
	 */
	public static final String LOCK_KEY = "NormalTaskProcess";
	
	private static Log log = LogFactory.getLog(NormalTaskProcess.class);
	
	
	
	/**
	 * A call whose runner is already busy returns at once without running anything, so an
	 * overlapping trigger is skipped rather than queued. Exceptions from the runner reach the
	 * caller after the flag has been cleared.
	 */
	public static void run(String[] args) throws Exception {

		// Used when there is no argument or the first argument is blank; for example run(null) and
		// run(new String[]{" "}) both start taskRunner.
		String runnerName = "tasks";

		if (args != null && args.length > 0 && StringUtils.isNotBlank(args[0])) {
			runnerName = args[0];
		}
		synchronized (LOCK_KEY) {
			// Only "tasks" is matched case-sensitively, while every other name ignores case, so
			// "SLOW" selects the slow runner but "TASKS" matches nothing. A name that matches no
			// branch sets no flag, and the two later chains then run nothing and clear nothing.
			if (StringUtils.equals("tasks", runnerName)) {
				if (isRunning) {
					// 标记中是否在运行
					return;
				}
				// Testing and setting the flag inside one synchronized block makes the check
				// atomic, so two threads calling with the same name cannot both see false and both
				// proceed.
				isRunning = true;
			} else if(StringUtils.equalsIgnoreCase("slow", runnerName)){
				if (isSlowRunning) {
					return;
				}
				isSlowRunning = true;
			} else if(StringUtils.equalsIgnoreCase("veryslow", runnerName)){
				if (isVerySlowRunning) {
					return;
				}
				isVerySlowRunning = true;
			} else if(StringUtils.equalsIgnoreCase("productTasks", runnerName)){
				if (productRunning) {
					return;
				}
				productRunning = true;
			} else if(StringUtils.equalsIgnoreCase("merchantTasks", runnerName)){
				if (merchantRunning) {
					return;
				}
				merchantRunning = true;
			} else if(StringUtils.equalsIgnoreCase("userTasks", runnerName)){
				if (userRunning) {
					return;
				}
				userRunning = true;
			} else if(StringUtils.equalsIgnoreCase("orderTasks", runnerName)){
				if (orderRunning) {
					return;
				}
				orderRunning = true;
			} else if(StringUtils.equalsIgnoreCase("baohongTasks", runnerName)){
				if (baohongRunning) {
					return;
				}
				baohongRunning = true;
			} else if(StringUtils.equalsIgnoreCase("o2oTasks", runnerName)){
				if (o2oRunning) {
					return;
				}
				o2oRunning = true;
			} else if(StringUtils.equalsIgnoreCase("erpTasks", runnerName)){
				if (erpRunning) {
					return;
				}
				erpRunning = true;
			} else if(StringUtils.equalsIgnoreCase("exportTasks", runnerName)){
				if (exportRunning) {
					return;
				}
				exportRunning = true;
			} else if(StringUtils.equalsIgnoreCase("easyExchangeTasks", runnerName)){
				if (easyExchangeRunning) {
					return;
				}
				easyExchangeRunning = true;
			} else if(StringUtils.equalsIgnoreCase("easySettlementTasks", runnerName)){
				if (easySettlementRunning) {
					return;
				}
				easySettlementRunning = true;
			}else if(StringUtils.equalsIgnoreCase("smsTasks", runnerName)){
				if (smsRunning) {
					return;
				}
				smsRunning = true;
			}else if(StringUtils.equalsIgnoreCase("omsTasks", runnerName)){
				if (omsRunning) {
					return;
				}
				omsRunning = true;
			}else if(StringUtils.equalsIgnoreCase("statTasks", runnerName)){
				if (statRunning) {
					return;
				}
				statRunning = true;
			}
		}
		// The runner is called outside the lock so a long job does not block other runner names
		// from starting or finishing. This chain must list the same names as the chains above and
		// below, so that each flag that is set is paired with its own runner.
		try {
			if (StringUtils.equals("tasks", runnerName)) {
				IsoneJobsEngine.taskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("slow", runnerName)){
				IsoneJobsEngine.slowTaskRunner.run();
			}  else if(StringUtils.equalsIgnoreCase("veryslow", runnerName)){
				IsoneJobsEngine.verySlowTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("productTasks", runnerName)){
				IsoneJobsEngine.productTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("merchantTasks", runnerName)){
				IsoneJobsEngine.merchantTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("userTasks", runnerName)){
				IsoneJobsEngine.userTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("orderTasks", runnerName)){
				IsoneJobsEngine.orderTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("baohongTasks", runnerName)){
				IsoneJobsEngine.baohongTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("o2oTasks", runnerName)){
				IsoneJobsEngine.o2oTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("erpTasks", runnerName)){
				IsoneJobsEngine.erpTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("exportTasks", runnerName)){
				IsoneJobsEngine.exportTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("easyExchangeTasks", runnerName)){
				IsoneJobsEngine.easyExchangeTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("easySettlementTasks", runnerName)){
				IsoneJobsEngine.easySettlementTaskRunner.run();
			} else if(StringUtils.equalsIgnoreCase("smsTasks", runnerName)){
				IsoneJobsEngine.smsTaskRunner.run();
			}else if(StringUtils.equalsIgnoreCase("omsTasks", runnerName)){
				IsoneJobsEngine.omsTaskRunner.run();
			}else if(StringUtils.equalsIgnoreCase("statTasks", runnerName)){
				IsoneJobsEngine.statTaskRunner.run();
			}
		} finally {
			// Clearing happens in finally so that a runner that throws does not leave its flag
			// stuck at true, which would make every later call for that name return immediately.
			synchronized (LOCK_KEY) {
			if (StringUtils.equals("tasks", runnerName)) {
				isRunning = false;
			} else if(StringUtils.equalsIgnoreCase("slow", runnerName)){
				isSlowRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("veryslow", runnerName)){
				isVerySlowRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("productTasks", runnerName)){
				productRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("merchantTasks", runnerName)){
				merchantRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("userTasks", runnerName)){
				userRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("orderTasks", runnerName)){
				orderRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("baohongTasks", runnerName)){
				baohongRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("o2oTasks", runnerName)){
				o2oRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("erpTasks", runnerName)){
				erpRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("exportTasks", runnerName)){
				exportRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("easyExchangeTasks", runnerName)){
				easyExchangeRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("easySettlementTasks", runnerName)){
				easySettlementRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("smsTasks", runnerName)){
				smsRunning = false;
			}  else if(StringUtils.equalsIgnoreCase("omsTasks", runnerName)){
				omsRunning = false;
			}else if(StringUtils.equalsIgnoreCase("statTasks", runnerName)){
				statRunning = false;
			}
			}
		}

	}

}
