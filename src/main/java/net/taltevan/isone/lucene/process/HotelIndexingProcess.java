/*
 * Drains the hotel indexing queue. While the queue reports entries, it requests 20, indexes their
 * distinct object ids through SearchServices with a HotelDocumentBuilder, and deletes the
 * requested entries. The static isRunning flag, guarded by LOCK_KEY, turns away calls made while a
 * run is active, and an error ends the run after being logged.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.hotel.HotelDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class HotelIndexingProcess {
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "HotelIndexingProcess";
    private static Log log = LogFactory.getLog(HotelIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.hotelIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty()) return;

            // Each pass deletes only after indexing, so the loop ends either when the queue is
            // empty or when an exception jumps to the catch, which leaves the current batch
            // queued.
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // The first sighting of an id adds it; repeats within the batch are skipped
                    // but are still deleted later.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new HotelDocumentBuilder(ids));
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
