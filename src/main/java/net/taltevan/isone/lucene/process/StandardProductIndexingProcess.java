/*
 * Drains the standard product indexing queue of IsoneFulltextSearchEngine, peeking up to 20
 * entries per loop and indexing their distinct ids through a StandardProductDocumentBuilder before
 * deleting them. Calls are serialized by a static isRunning flag, changed only inside blocks
 * synchronized on LOCK_KEY, so a call arriving mid-run returns immediately. Because deletion waits
 * for index to return, a batch whose indexing throws remains queued and the run stops with the
 * error logged.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.standardproduct.StandardProductDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class StandardProductIndexingProcess {

    public static final String LOCK_KEY = "StandardProductIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(StandardProductIndexingProcess.class);

    static public void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.standardProductIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // This early return also passes through the finally block, so isRunning is reset.
            if (queueService.isQueEmpty())  return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids =new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                // Ids are deduplicated only within this batch, so entries p, q, p send [p, q] to
                // the builder.
                Map multi =new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if(multi.get(objId)==null){
                        multi.put(objId,true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new StandardProductDocumentBuilder(ids));
                // Removing every peeked entry, including duplicates, is what makes isQueEmpty
                // eventually true and ends the loop.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("StandardProductIndexingProcess...............ok");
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
