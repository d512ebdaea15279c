/*
 * Sets a static running flag under a lock on a string constant and returns at once when the flag
 * is already set; run does no further work after setting it.
 */
package net.taltevan.isone.statistics.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderStatisticsProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "OrderStatisticsProcess";

    private static Log log = LogFactory.getLog(OrderStatisticsProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning == true) {
                return;
            } else {
                isRunning = true;
            }
        }

    }

            
}
