/*
 * Runs two queue drains in a fixed order, stored-card types first and batches second. Each drain
 * peeks up to 20 entries per pass, indexes the distinct object ids, and deletes the peeked entries
 * afterwards. The isRunning flag under LOCK_KEY makes overlapping calls return at once. Each
 * helper catches its own exceptions, so a failure in the type queue still lets the batch queue
 * run.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.storedcard.scBatch.SCBatchDocumentBuilder;
import net.taltevan.isone.lucene.search.storedcard.scType.SCTypeDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class StoredCardTypeIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "StoredCardTypeIndexingProcess";
    private static Log log = LogFactory.getLog(StoredCardTypeIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        // There is no catch here because both helpers swallow their exceptions; finally only has
        // to clear the flag.
        try {
            buildSCTypeIndexing();
            buildSCBatchIndexing();
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    /**
     * Loops until the type queue reports empty. On an exception the current batch is left in the
     * queue and control returns to run, which goes on to the batch queue.
     */
    private static void buildSCTypeIndexing() {
        try {
            IQueueService queueService = IsoneFulltextSearchEngine.scTypeIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            if (queueService.isQueEmpty()) return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: entries for x, y, x, z yield ids [x, y, z] and four deleted
                    // entries.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new SCTypeDocumentBuilder(ids));
                for (SortListObject que : ques) queueService.deleteQueue(que);
            }
            System.out.println("...............build scType indexing ok");

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);
        }
    }

    /**
     * Mirrors buildSCTypeIndexing for the batch queue, using SCBatchDocumentBuilder. Its
     * exceptions are logged here and not passed on to run.
     */
    private static void buildSCBatchIndexing() {
        try {
            IQueueService queueService = IsoneFulltextSearchEngine.scBatchIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            if (queueService.isQueEmpty()) return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new SCBatchDocumentBuilder(ids));
                // Deletes every peeked entry, duplicates included, and only after the index call
                // has returned.
                for (SortListObject que : ques) queueService.deleteQueue(que);
            }
            System.out.println("...............build scBatch indexing ok");

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);
        }
    }
}
