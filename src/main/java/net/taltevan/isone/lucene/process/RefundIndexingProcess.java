/*
 * Drains the refund indexing queue of IsoneFulltextSearchEngine in loops of up to 20 peeked
 * entries, sending each loop's distinct ids to SearchServices.index wrapped in a
 * RefundDocumentBuilder. An isRunning flag read and written under LOCK_KEY turns away any call
 * made while another is still draining. Peeked entries are deleted only once index has returned,
 * so an exception leaves the current batch in the queue and ends this run.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderrefund.RefundDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class RefundIndexingProcess {

    public static final String LOCK_KEY = "RefundIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(RefundIndexingProcess.class);

    static public void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        // Both services are static fields of IsoneFulltextSearchEngine, so it must have set them
        // before run is called.
        IQueueService queueService = IsoneFulltextSearchEngine.refundIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty())  return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids =new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                // multi is new for every batch, so duplicates are dropped only within one peek of
                // 20. An id appearing in two successive batches is indexed twice.
                Map multi =new HashMap();
                             for (SortListObject que : ques) {
                                 String objId = que.getObjid();
                                 if(multi.get(objId)==null){
                                    multi.put(objId,true);
                                    ids.add(objId);
                                 }
                             }
                searchServices.index(new RefundDocumentBuilder(ids));

                // Every peeked entry is deleted, including duplicates that were left out of ids.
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
