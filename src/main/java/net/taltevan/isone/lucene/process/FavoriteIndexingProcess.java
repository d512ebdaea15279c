/*
 * Drains the favorite indexing queue in batches. It asks the queue for 20 entries at a time,
 * indexes their distinct object ids with a FavoriteDocumentBuilder through SearchServices, deletes
 * the batch, and repeats until the queue reports empty. Failures are printed and logged rather
 * than thrown to the caller.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.favorite.FavoriteDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class FavoriteIndexingProcess {
    /**
     * Set under LOCK_KEY at the start of run and cleared in its finally block; while it is true,
     * further calls to run return without doing anything.
     */
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "FavoriteIndexingProcess";
    private static Log log = LogFactory.getLog(FavoriteIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.favoriteIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty()) return;

            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                // Used as a seen-set: ids a, a, b give ids [a, b], so each object is indexed once
                // per batch even when it is queued several times.
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new FavoriteDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("net.taltevan.isone.lucene.process.FavoriteIndexingProcess...........ok");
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
