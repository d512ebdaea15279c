/*
 * Drains the supplier indexing queue: each pass peeks up to 20 entries, indexes their distinct
 * object ids through a SupplierDocumentBuilder, then deletes the peeked entries. The isRunning
 * flag guarded by LOCK_KEY makes an overlapping call return at once, and finally clears it. Unlike
 * the sibling processes, it catches Throwable and prints no success line.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.supplier.SupplierDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class SupplierIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "SupplierIndexingProcess";
    private static Log log = LogFactory.getLog(SupplierIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        try {
            IQueueService queueService = IsoneFulltextSearchEngine.supplierIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // An empty queue returns at once; finally still resets isRunning.
            if (queueService.isQueEmpty()) return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                // Entries are removed only by deleteQueue below, so a batch whose index call fails
                // stays in the queue for the next run.
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new SupplierDocumentBuilder(ids));
                for (SortListObject que : ques) queueService.deleteQueue(que);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            log.error(ex);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
