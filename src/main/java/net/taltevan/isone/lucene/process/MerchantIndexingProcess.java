/*
 * Drains the merchant indexing queue into the search index, with at most one run active at a time.
 * run sets isRunning under the LOCK_KEY monitor, then repeatedly peeks up to 20 entries, indexes
 * their distinct object ids through a MerchantDocumentBuilder and deletes the peeked entries
 * afterward. Any Throwable, Errors included, is printed and logged instead of propagating, and the
 * flag is cleared in finally.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.merchant.MerchantDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class MerchantIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "MerchantIndexingProcess";
    private static Log log = LogFactory.getLog(MerchantIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.merchantIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // Returning here still runs the finally block, so the flag is cleared even when there
            // is nothing to do.
            if (queueService.isQueEmpty())
                return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Repeated ids in one batch are indexed once, while every peeked entry,
                    // duplicates included, is deleted after index returns.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new MerchantDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

}
