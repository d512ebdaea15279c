/*
 * Drains pending app notifications by calling doNotifyPendingApps until it returns zero. Only one
 * run proceeds at a time: isRunning is checked and set under a lock, and it is cleared when the
 * loop ends or throws.
 */
package net.taltevan.isone.openapi.app.process;

import net.taltevan.isone.openapi.IsoneOpenApiEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotifyClientProcess {
    public static volatile boolean isRunning = false;
    public static final String LOCK_KEY = "CardBatchIndexingProcess";
    private static Log log = LogFactory.getLog(NotifyClientProcess.class);

    public static void run(String[] args) throws Exception {

        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        try {
            while (IsoneOpenApiEngine.is1LoginAppService.doNotifyPendingApps() != 0) {
            }
        } finally {
            isRunning = false;
        }
    }
}
