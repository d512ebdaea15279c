/*
 * Drains the panic buy indexing queue into the search index, one run at a time. run claims the
 * isRunning flag under the LOCK_KEY monitor, then peeks up to 20 entries per pass, indexes their
 * distinct object ids through a PanicBuyDocumentBuilder and deletes the peeked entries afterward.
 * A completion line is printed; exceptions are printed and logged, and the flag is released in
 * finally.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.panicBuy.PanicBuyDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class PanicBuyIndexingProcess {
    /**
     * Static, so it is shared by every caller of run; it is only changed inside blocks
     * synchronized on LOCK_KEY.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "PanicBuyIndexingProcess";
    private static Log log = LogFactory.getLog(PanicBuyIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.panicBuyIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // Returning here still goes through finally, so the flag does not stay set on an empty
            // queue.
            if (queueService.isQueEmpty())
                return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                // Entries are only peeked; a failure in index leaves them queued for the next run.
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: entries for P, Q, P give ids [P, Q], and all three entries are
                    // deleted after indexing.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new PanicBuyDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("PanicBuyIndexingProcess indexing...............ok");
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
