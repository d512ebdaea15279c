/*
 * Applies the same batch pattern as the other queue processes to the stored-card transaction log
 * queue: up to 20 entries are peeked per pass, their distinct object ids go to the search service
 * in a PayTransLogDocumentBuilder, and the peeked entries are deleted afterwards. Overlap is
 * prevented by the isRunning flag under LOCK_KEY, which finally resets.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.storedcard.payTransLog.PayTransLogDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class StoredCardTransLogIndexingProcess {
    /**
     * Public and static, so one flag is shared by every caller in the JVM; here it is only touched
     * under LOCK_KEY.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "StoredCardTransLogIndexingProcess";
    private static Log log = LogFactory.getLog(StoredCardTransLogIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        try {
            IQueueService queueService = IsoneFulltextSearchEngine.sCardTransLogIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // Returning here still passes through finally, so the flag is cleared even when there
            // is no work.
            if (queueService.isQueEmpty()) return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                // Used only as a seen-set: the first entry for an object id adds it to ids, and
                // later ones are skipped.
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new PayTransLogDocumentBuilder(ids));
                for (SortListObject que : ques) queueService.deleteQueue(que);
            }
            System.out.println("...............build sCardTransLog indexing ok");

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
