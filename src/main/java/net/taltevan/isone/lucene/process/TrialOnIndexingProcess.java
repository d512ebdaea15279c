/*
 * Drains the trial-on indexing queue in passes of up to 20 peeked entries. Their distinct object
 * ids are indexed through a TrialOnDocumentBuilder, and the peeked entries are deleted only after
 * that call. A static isRunning flag, tested and set under LOCK_KEY, makes an overlapping call
 * return immediately, and the finally block clears it.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.trialon.TrialOnDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class TrialOnIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "TrialOnIndexingProcess";
    private static Log log = LogFactory.getLog(TrialOnIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                // Set inside the same lock as the test, so two callers cannot both see false and
                // both start.
                isRunning = true;
            }
        }

        try {
            IQueueService queueService = IsoneFulltextSearchEngine.trialOnIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            if (queueService.isQueEmpty()) return;
            // The loop ends only when isQueEmpty reports true or an exception is caught.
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
                // The builder receives ids without repeats in first-seen order, since ids is an
                // ArrayList filled once per new object id.
                searchServices.index(new TrialOnDocumentBuilder(ids));
                for (SortListObject que : ques) queueService.deleteQueue(que);
            }
            System.out.println("TrialOnIndexingProcess indexing...............ok");

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
