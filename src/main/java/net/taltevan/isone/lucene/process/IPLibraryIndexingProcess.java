/*
 * Drains the IPLibrary indexing queue in batches. Each pass requests 20 entries, indexes their
 * distinct object ids through SearchServices using an IPLibraryDocumentBuilder, and then deletes
 * those entries, repeating until the queue reports empty. Exceptions from the batch loop are
 * printed and logged, not rethrown, and the isRunning flag is cleared in finally.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.ipLibrary.IPLibraryDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class IPLibraryIndexingProcess {
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "IPLibraryIndexingProcess";
    private static Log log = LogFactory.getLog(IPLibraryIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        // The flag is tested and set inside one synchronized block, so two concurrent calls cannot
        // both see it false.
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.ipLibraryIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty()) return;

            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: ids x, y, x give ids [x, y].
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                // If this throws, the delete loop below is skipped and the batch remains queued
                // for a later run.
                searchServices.index(new IPLibraryDocumentBuilder(ids));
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
