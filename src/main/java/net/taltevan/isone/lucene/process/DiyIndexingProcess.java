/*
 * Drains the diy indexing queue held by IsoneFulltextSearchEngine. Each loop pass peeks a batch of
 * 20 entries, turns their distinct object ids into a DiyDocumentBuilder for SearchServices.index,
 * and removes those entries, until the queue reports empty. A static flag under LOCK_KEY keeps
 * overlapping calls from running together.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.diy.DiyDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class DiyIndexingProcess {
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "DiyIndexingProcess";
    private static Log log = LogFactory.getLog(DiyIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.diyIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // Returning here still runs the finally block, which clears isRunning again.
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
                // Entries are deleted only after this call returns. If it throws, the whole batch
                // stays queued and the loop ends in the catch, so a later run retries it.
                searchServices.index(new DiyDocumentBuilder(ids));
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
