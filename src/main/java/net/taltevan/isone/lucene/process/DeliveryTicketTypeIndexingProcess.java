/*
 * Drains the delivery ticket type indexing queue in batches. Each pass gathers the distinct object
 * ids of the peeked entries, indexes them through SearchServices with a
 * DeliveryTicketTypeDocumentBuilder, and then deletes those peeked entries. It repeats until the
 * queue reports empty. Any exception is printed, logged and ends the run.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryticket.tickettype.DeliveryTicketTypeDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class DeliveryTicketTypeIndexingProcess {
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "DeliveryTicketTypeIndexingProcess";
    private static Log log = LogFactory.getLog(DeliveryTicketTypeIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        // The check and the set happen under one lock on LOCK_KEY, so a second caller sees the
        // flag already true and returns at once instead of waiting.
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.deliveryTicketTypeIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty()) return;

            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Keeps the first occurrence of each id, in order: entries with ids a, b, a
                    // give ids [a, b], yet all three entries are deleted below.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new DeliveryTicketTypeDocumentBuilder(ids));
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
