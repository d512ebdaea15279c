/*
 * Drains the movie arrange indexing queue into the search index, one run at a time. run claims the
 * isRunning flag under the LOCK_KEY monitor, then peeks up to 20 entries per pass, indexes their
 * distinct object ids through an ArrangeDocumentBuilder and deletes the peeked entries afterward.
 * A completion marker is printed, exceptions are printed and logged, and finally releases the
 * flag.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.arrange.ArrangeDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class MovieArrangeIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "MovieArrangeIndexingProcess";
    private static Log log = LogFactory.getLog(MovieArrangeIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            // A second caller that sees a run in progress returns at once, so overlapping triggers
            // do not queue up behind each other.
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.movieArrangeIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty())
                return;
            // The loop stops only once the queue reports empty, so entries added while it runs are
            // taken in the same run.
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: entries for X, X, Y give ids [X, Y]; the map only records which ids
                    // were already added.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new ArrangeDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Resetting in finally means neither an exception nor the early return leaves later
            // runs blocked.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
