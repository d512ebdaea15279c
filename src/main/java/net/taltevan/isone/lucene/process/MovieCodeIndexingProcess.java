/*
 * Drains the movie code indexing queue into the search index with a single active run. run sets
 * isRunning inside a block synchronized on LOCK_KEY, then repeatedly peeks up to 20 entries,
 * indexes their distinct object ids through a MovieCodeDocumentBuilder and deletes the peeked
 * entries. Exceptions are printed and logged rather than thrown, and the flag is cleared in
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
import net.taltevan.isone.lucene.search.movie.moviecode.MovieCodeDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class MovieCodeIndexingProcess {
    /**
     * Set true only by the caller that wins the check below and set false only in finally.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "MovieCodeIndexingProcess";
    private static Log log = LogFactory.getLog(MovieCodeIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.movieCodeIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // This early return still passes through finally, which clears the flag.
            if (queueService.isQueEmpty())
                return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Only the first occurrence of an id in a batch is added, so index receives
                    // each id once per batch.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new MovieCodeDocumentBuilder(ids));
                // Every peeked entry is deleted, including duplicates, and only after index has
                // returned without throwing.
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
