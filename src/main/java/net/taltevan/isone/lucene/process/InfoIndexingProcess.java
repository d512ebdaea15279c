/*
 * Drains the info indexing queue. It loops while the queue is not empty, taking a batch of 20
 * entries, indexing their distinct object ids through SearchServices with an InfoDocumentBuilder,
 * and then deleting the batch. A static flag guarded by LOCK_KEY turns away calls that arrive
 * mid-run.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.info.InfoDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class InfoIndexingProcess {
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "InfoIndexingProcess";
    private static Log log = LogFactory.getLog(InfoIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.infoIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // The empty check before the loop returns early, yet finally still clears isRunning.
            if (queueService.isQueEmpty()) return;

            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                // Tracks the ids already added, so entries with ids a, b, b, c give ids [a, b, c].
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new InfoDocumentBuilder(ids));
                // All peeked entries are removed, repeats included, once indexing has succeeded.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Runs on every path out of the try, so a failed run does not leave the flag set.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }

    }
}
