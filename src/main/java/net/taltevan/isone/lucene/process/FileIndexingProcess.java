/*
 * Drains the file indexing queue. Each pass requests 20 queue entries, collects their distinct
 * object ids, indexes them through SearchServices with a FileDocumentBuilder, and deletes those
 * entries, looping while the queue is not empty. An isRunning flag, checked and set under
 * LOCK_KEY, turns away overlapping calls.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.file.FileDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class FileIndexingProcess {
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "HotelIndexingProcess";
    private static Log log = LogFactory.getLog(FileIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.fileIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // An empty queue returns before any index call, and finally still resets the flag.
            if (queueService.isQueEmpty()) return;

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
                searchServices.index(new FileDocumentBuilder(ids));
                // Every peeked entry is deleted, duplicates included, but only after index
                // returns, so a failed batch stays queued for a later run.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Clearing the flag under the same lock lets the next call start a fresh run.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }

    }
}
