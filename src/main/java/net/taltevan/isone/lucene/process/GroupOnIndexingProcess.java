/*
 * Drains the GroupOn indexing queue in batches. The peeked entries are reduced to distinct object
 * ids, a GroupOnDocumentBuilder over those ids is passed to SearchServices.index, and the entries
 * are then deleted, until the queue reports empty. On success it prints a completion line; on any
 * exception it prints the stack trace and logs the error.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.groupOn.GroupOnDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class GroupOnIndexingProcess {
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "GroupOnIndexingProcess";
    private static Log log = LogFactory.getLog(GroupOnIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            // Ends at once when another call holds the flag; it does not wait for that run to
            // finish.
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.groupOnIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty()) return;

            while (!queueService.isQueEmpty()) {
                // Rebuilt for each batch, so an id is deduplicated only within its own batch of
                // 20, not across batches.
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
                searchServices.index(new GroupOnDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("GroupOnIndexingProcess indexing...............ok");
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
