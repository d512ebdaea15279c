/*
 * Drains the order financial indexing queue into the search index, with at most one active run.
 * run takes the isRunning flag under the LOCK_KEY monitor, then loops: peek up to 20 entries,
 * index their distinct object ids through an OrderFinancialDocumentBuilder, delete the peeked
 * entries. A completion line is printed; exceptions are printed and logged, and finally clears the
 * flag.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class OrderFinancialIndexingProcess {
    /**
     * Static guard shared by all callers of run; a caller that finds it true returns without doing
     * anything.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "OrderFinancialIndexingProcess";
    private static Log log = LogFactory.getLog(OrderFinancialIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.orderFinancialIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty())
                return;
            // The loop re-checks the queue after each batch and ends only when it reports empty.
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Duplicates within a batch are skipped, so a batch of 20 entries can yield
                    // fewer than 20 ids.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                // Deletion waits until index returns, so a failed batch stays queued for a later
                // run.
                searchServices.index(new OrderFinancialDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("orderFinancial indexing ..ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Released in finally, so neither the empty-queue return nor an exception leaves the
            // flag set.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
