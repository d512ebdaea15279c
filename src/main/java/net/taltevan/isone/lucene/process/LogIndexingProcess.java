/*
 * Drains the log indexing queue into the search index, letting only one run proceed at a time. run
 * claims the isRunning flag under the LOCK_KEY monitor, then loops: peek up to 20 entries,
 * collapse repeated object ids, index the distinct ids through a LogDocumentBuilder, and only then
 * delete the peeked entries. Failures are printed and logged, not rethrown, and the finally block
 * releases the flag.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.log.LogDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class LogIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "LogIndexingProcess";
    private static Log log = LogFactory.getLog(LogIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            // A concurrent caller that finds the flag set returns immediately rather than waiting
            // for the active run to finish.
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.logIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty())
                return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                // Peeking leaves the entries queued, so if index throws they are still there for
                // the next run.
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: a batch holding entries for A, B, A yields ids [A, B], yet all
                    // three entries are deleted below.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new LogDocumentBuilder(ids));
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
