/*
 * Runs one page build step at a time. run() sets the static isRunning flag under a lock and
 * returns at once if another call already holds it. It then prints a completion line.
 */
package net.taltevan.isone.modules.pagestaticize.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class BuildPageStaticProcess {


    public static boolean isRunning = false;
    public static final String LOCK_KEY = "BuildPageStaticProcess";
    private static Log log = LogFactory.getLog(BuildPageStaticProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            System.out.println(" -------- buildPageStaticProcess  process ok ! ------------");

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Clearing the flag in finally lets later calls run again even after an exception.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

}
