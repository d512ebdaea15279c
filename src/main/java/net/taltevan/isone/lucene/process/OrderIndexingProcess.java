/*
 * Drains the order indexing queue into the search index, either once overall or once per dirty
 * merchant account when the pigeon engine is a SaasPigeonEngine. run guards itself with isRunning
 * under LOCK_KEY, stamps lastRunTime and hands the batch work to doIndex; in SaaS mode it first
 * sets each account's merchant id on the engine and on MidThreadLocal. The finally block clears
 * the thread-local in SaaS mode, stamps lastEndTime and releases the flag.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class OrderIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "OrderIndexingProcess";
    private static Log log = LogFactory.getLog(OrderIndexingProcess.class);

    /**
     * Wall-clock milliseconds, both starting at 0; once a run has begun, lastRunTime greater than
     * lastEndTime means that run has not yet finished.
     */
    public static long lastRunTime = 0;
    public static long lastEndTime = 0;

    /**
     * Peeks batches of up to 20 entries, indexes their distinct object ids through an
     * OrderDocumentBuilder and deletes the peeked entries only after index returns; exceptions
     * propagate to run.
     */
    static void doIndex(IQueueService queueService, SearchServices searchServices) throws Exception {
        if (queueService.isQueEmpty())
            return;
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
            searchServices.index(new OrderDocumentBuilder(ids));
            for (SortListObject que : ques) {
                queueService.deleteQueue(que);
            }
        }
    }

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            else isRunning = true;
        }
        lastRunTime = System.currentTimeMillis();
        IQueueService queueService = IsoneFulltextSearchEngine.orderIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {

            if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
                SaasPigeonEngine pie = (SaasPigeonEngine) StaticPigeonEngine.pigeon;

                // Fetches up to 100 dirty accounts per round, then fetches again after the round
                // until an empty list comes back.
                List<String> orderQueAccounts = queueService.getDirtySaasAccounts(100);
                while (orderQueAccounts.size() > 0) {
                    for (String mid : orderQueAccounts) {
                        // The engine and the thread-local both carry this merchant id while
                        // doIndex and CheckAndDelete run for the account.
                        pie.setCurrentMerchantId(mid);
                        MidThreadLocal.set(mid);
                        // An exception here ends the whole run, leaving the remaining accounts of
                        // this round unprocessed.
                        doIndex(queueService, searchServices);
                        queueService.CheckAndDelete(mid);
                    }
                    orderQueAccounts = queueService.getDirtySaasAccounts(100);
                }
            } else {

                doIndex(queueService, searchServices);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Clears the thread-local so the last merchant id does not stay on this thread after
            // the run.
            if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine)
                MidThreadLocal.set(null);
            synchronized (LOCK_KEY) {
                lastEndTime = System.currentTimeMillis();
                isRunning = false;
            }
        }
    }
}
