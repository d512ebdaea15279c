/*
 * Drains the stored-card indexing queue in batches: each pass peeks up to 20 entries, drops
 * repeated object ids, indexes the distinct ids through an SCardDocumentBuilder, then deletes the
 * peeked entries. A static flag guarded by LOCK_KEY turns overlapping calls into immediate
 * returns, and the finally block clears it on every exit.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.storedcard.sCard.SCardDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class StoredCardIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "StoredCardIndexingProcess";
    private static Log log = LogFactory.getLog(StoredCardIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        // Only the check-and-set is locked; the work runs outside the monitor, so a second caller
        // returns rather than waits.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        try {
            IQueueService queueService = IsoneFulltextSearchEngine.sCardIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            if (queueService.isQueEmpty()) return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: peeked ids a, b, a give ids [a, b], yet all three entries are
                    // deleted below.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new SCardDocumentBuilder(ids));
                // Deletion follows a successful index call; if it throws, the catch ends the loop
                // and the batch stays queued.
                for (SortListObject que : ques) queueService.deleteQueue(que);
            }
            System.out.println("...............ok");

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
