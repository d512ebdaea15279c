/*
 * Runs a job that only prints a confirmation line, behind a single-run guard: the static isRunning
 * flag is checked and set while holding the LOCK_KEY string's monitor, so an overlapping call
 * returns at once instead of waiting.
 */
package net.taltevan.isone.modules.movie.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MovieArrangeQueueProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "MovieArrangeQueueProcess";

    private static Log log = LogFactory.getLog(MovieArrangeQueueProcess.class);


    public static void run(String[] args) throws Exception {
    	
        synchronized (LOCK_KEY) {
            if (isRunning)
                return;
            else {
                isRunning = true;
            }
        }
        try {
        	
            System.out.println(MovieArrangeQueueProcess.class.getName()+ " is ok!");
            
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is logged and swallowed, and the finally block still clears isRunning,
            // so one failed run does not block later calls.
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
