/*
 * Runs a job that only prints a confirmation line, behind a single-run guard: isRunning is checked
 * and set under the LOCK_KEY string's monitor, so concurrent callers return immediately rather
 * than queue.
 */
package net.taltevan.isone.modules.movie.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class MovieArrangeUnLockQueueProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "MovieArrangeUnLockQueueProcess";

    private static Log log = LogFactory.getLog(MovieArrangeUnLockQueueProcess.class);


    public static void run(String[] args) throws Exception {
    	
        synchronized (LOCK_KEY) {
            if (isRunning)
                return;
            else {
                isRunning = true;
            }
        }
        try {
        	
            System.out.println(MovieArrangeUnLockQueueProcess.class.getName()+ " is ok!");
            
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are logged, not rethrown, so callers never see a failure despite the
            // throws clause; the finally block resets isRunning either way.
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    private static void doUpdate(String orderId,JSONObject oldOrder){
    }
}
