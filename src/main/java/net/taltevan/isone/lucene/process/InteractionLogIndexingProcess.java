/*
 * Drains the interaction log indexing queue in batches. Each pass requests 20 entries, indexes
 * their distinct object ids through SearchServices with an InteractionLogDocumentBuilder, and
 * deletes those entries afterwards, stopping once the queue reports empty. Errors are printed and
 * logged instead of being thrown.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.interactionLog.InteractionLogDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class InteractionLogIndexingProcess {
    /**
     * True from the moment a run claims it under LOCK_KEY until that run's finally block; calls
     * that see it true return without processing.
     */
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "InteractionLogIndexingProcess";
    private static Log log = LogFactory.getLog(InteractionLogIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.interactionLogIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty()) return;

            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Skips an id already seen in this batch: ids a, a, b give ids [a, b].
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                // Deleting after this call means a failure leaves the batch in the queue for the
                // next run.
                searchServices.index(new InteractionLogDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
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
