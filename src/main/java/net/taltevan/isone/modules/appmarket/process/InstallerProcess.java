/*
 * Runs the installer's installAll behind a guard so overlapping calls do not run it twice at once;
 * a call that finds a run in progress returns immediately without waiting.
 */
package net.taltevan.isone.modules.appmarket.process;

import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallerProcess {


    public static final String LOCK_KEY = "InstallerProcessProcess";
    public static boolean isRunning = false;

    private static Log log = LogFactory.getLog(InstallerProcess.class);

    public static void run(String[] args) throws Exception   {

        // The lock is an interned string literal, so any code synchronising on the same literal
        // shares this monitor.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {


           Is1AppMarketEngine.installer.installAll();


        } finally {
            // Cleared in finally so an exception from installAll does not block later runs.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

}
