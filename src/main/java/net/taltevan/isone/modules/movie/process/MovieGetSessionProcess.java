/*
 * Refreshes two sessions on IsoneModulesEngine.movieDataExchangeService, one call after the other,
 * behind a single-run guard: isRunning is checked and set under LOCK_KEY's monitor, so a second
 * caller returns at once while a refresh is in progress.
 */
package net.taltevan.isone.modules.movie.process;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MovieGetSessionProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "MovieGetSessionProcess";

    private static Log log = LogFactory.getLog(MovieGetSessionProcess.class);


    public static void run(String[] args) throws Exception {
    	
        synchronized (LOCK_KEY) {
            if (isRunning)
                return;
            else {
                isRunning = true;
            }
        }
        try {
        	// getGHSession runs only if getMclSession returns normally; an exception here skips
        	// the second call and is only logged, and the finally block reopens the guard.
        	IsoneModulesEngine.movieDataExchangeService.getMclSession();
        	
        	IsoneModulesEngine.movieDataExchangeService.getGHSession();
        	
            System.out.println(MovieGetSessionProcess.class.getName()+ " is ok!");
            
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

}
