/*
 * Deletes every session in the session service's session list, in batches of up to 300, until the
 * list reports a size of zero. run sets a static running flag under a lock on a string constant.
 * It returns at once if the flag is already set, and clears it in finally so a failed run does not
 * block later runs. isQueEmpty and peek each fetch the list fresh from
 * IsoneBaseEngine.sessionService, so the loop only ends once deleteSession has emptied that list.
 */
package net.taltevan.isone.session.process;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoDeleteTempSessionProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "AutoDeleteTempSessionProcess";

    private static Log log = LogFactory.getLog(AutoDeleteTempSessionProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning == true) {
                return;
            } else {
                isRunning = true;
            }
        }
        try {
            while (!isQueEmpty()) {
                // Each pass reads from index 0, so it relies on the previous batch's deletions
                // having shrunk the list.
                List<SortListObject> ques = peek(300);
                for (SortListObject sobj : ques) {
                    String sessionId = sobj.getObjid();
                    IsoneBaseEngine.sessionService.deleteSession(sessionId);
                }
            }
            System.out.println("net.taltevan.isone.session.process.AutoDeleteTempSessionProcess...ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }

    }

    private static boolean isQueEmpty() throws Exception {
        ISortList slist = IsoneBaseEngine.sessionService.getSessionList();
        return slist.getSize() == 0;
    }

    private static List<SortListObject> peek(int n) throws Exception {
        ISortList list = IsoneBaseEngine.sessionService.getSessionList();
        int size = (int) list.getSize();
        // Clamps the batch to what is left: with 120 entries, peek(300) asks for getRange(0, 120).
        if( n > size ) {
            n = size;
        }
        return list.getRange(0, n);
    }

}
