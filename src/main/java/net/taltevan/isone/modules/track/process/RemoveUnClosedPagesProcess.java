/*
 * Runs one flush of unclosed tracking pages through the shared track service and lets only one
 * flush run at a time within this JVM.
 */
package net.taltevan.isone.modules.track.process;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveUnClosedPagesProcess {

    public static boolean isRunning = false;
    public static final String LOCK_KEY = "RemoveUnClosedPagesProcess";
    private static Log log = LogFactory.getLog(RemoveUnClosedPagesProcess.class);

    public static void run(String[] args) throws Exception {
        // A call made while a flush is running returns at once instead of waiting; the flush
        // itself runs outside the lock, and finally clears the flag even if it throws.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            IsoneModulesEngine.trackService.sendUnClosedPages();
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
