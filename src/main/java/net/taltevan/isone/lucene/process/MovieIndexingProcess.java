/*
 * Drains the movie indexing queue into the search index, allowing one run at a time. run claims
 * the isRunning flag under the LOCK_KEY monitor and then peeks batches of up to 20 entries,
 * indexes their distinct object ids through a MovieDocumentBuilder and deletes the peeked entries.
 * A marker is printed when done; exceptions are printed and logged, and the flag is released in
 * finally.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.movie.MovieDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class MovieIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "MovieIndexingProcess";
    private static Log log = LogFactory.getLog(MovieIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        // The check and the set happen under one lock, so two callers cannot both see false and
        // start together.
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.movieIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty())
                return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                // Peek rather than remove: if index fails, the entries are not lost from the
                // queue.
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: peek returns entries for M1, M2, M1; ids becomes [M1, M2].
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new MovieDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Cleared under the same lock that guards the claim at the start of run.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
