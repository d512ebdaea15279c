/*
 * Holds the same running flag, lock key and logger as the other order processes, but run has an
 * empty body, so calling it does nothing.
 */
package net.taltevan.isone.modules.order.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderAutoButtJointProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "OrderAutoButtJointProcess";

    private static Log log = LogFactory.getLog(OrderAutoButtJointProcess.class);

    public static void run(String[] args) throws Exception {
    }
}
