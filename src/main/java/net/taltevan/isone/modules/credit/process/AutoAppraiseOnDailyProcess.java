/*
 * Declares the lock key and running flag used by this package's process pattern, while run has an
 * empty body and returns at once.
 */
package net.taltevan.isone.modules.credit.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoAppraiseOnDailyProcess {
    private static Log log = LogFactory.getLog(AutoAppraiseOnDailyProcess.class);

    public static final String LOCK_KEY = "AutoAppraiseOnDailyProcess";

    public static boolean isRunning = false;

    /**
     * 任务执行统一入口
     */
    public static void run(String[] args) throws Exception {
    }
}
