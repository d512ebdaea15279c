/*
 * Drains the free group indexing queue in batches of at most 20 entries until the queue reports
 * empty. For each batch it removes repeated object ids and indexes the rest through a
 * FreeGroupDocumentBuilder. Only then does it delete the batch's queue entries. A static flag,
 * guarded by a lock on LOCK_KEY, makes a second call return at once while a run is in progress in
 * the same JVM.
 */
package net.taltevan.isone.modules.freegroup.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.freegroup.lucene.freegroup.FreeGroupDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FreeGroupIndexingProcess {

    /**
     * Read and written only inside synchronized blocks on LOCK_KEY.
     */
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "FreeGroupIndexingProcess";
    private static Log log = LogFactory.getLog(FreeGroupIndexingProcess.class);

    public static void run(String args[]) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning)
                return;
            isRunning = true;
        }

        IQueueService queueService = IsoneFulltextSearchEngine.freeGroupIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

        try {
            // An empty queue returns at once; the finally block still clears isRunning.
            if (queueService.isQueEmpty())
                return;

            while (!queueService.isQueEmpty()) {
                // 要被处理的团购Id
                Collection<String> ids = new ArrayList<String>();

                // peek reads entries without removing them; they are deleted only after indexing
                // succeeds.
                List<SortListObject> ques = queueService.peek(20);

                // 去除重复的
                Map multi = new HashMap();

                for (SortListObject que : ques) {
                    String objId = que.getObjid();

                    // Keeps the first occurrence of each object id, so ids a, b, a become a, b.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }

                searchServices.index(new FreeGroupDocumentBuilder(ids));

                // 删除队列
                for (SortListObject que : ques) {
                    // Every peeked entry is deleted, duplicates included. If indexing throws,
                    // deletion is skipped, the entries stay queued, and the loop ends in the catch
                    // block.
                    queueService.deleteQueue(que);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {

            // Clearing the flag in finally lets later runs start again even after a failure.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
