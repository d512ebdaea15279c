/*
 * Runs one pass over waiting charge orders through the engine's pay service, and lets only one
 * pass run at a time. The class lock guards the running flag, so a call arriving while a pass runs
 * returns at once. The flag is cleared in finally, even when the pass throws.
 */
package net.taltevan.isonepayclient.process;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DoOnlineChargeProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "DoOnlineChargeProcess";
    private static Log log = LogFactory.getLog(DoOnlineChargeProcess.class);
    public static void run(String[] args) throws Exception {
        synchronized (DoOnlineChargeProcess.class) {
            if (isRunning == true)
                return;
            isRunning = true;
        }
        try {
            IsoneModulesEngine.isonePayService.doWaitingCharges();
        }catch(Throwable t){
            t.printStackTrace();
            // Errors are printed and logged but not rethrown, so the caller never sees them and
            // the next call can still run.
            log.error(t);
        }finally {
            synchronized (DoOnlineChargeProcess.class) {
                isRunning = false;
            }
        }
    }
}
