package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.service.ServiceDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Indexes the queued services 20 at a time; a batch leaves the queue only once it is indexed.
 */
@Deprecated
public class ServiceIndexingProcess {

    public static final String LOCK_KEY = "ServiceIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(ServiceIndexingProcess.class);

    static public void run(String[] args) throws Exception {
        // The flag is tested and set under the lock and cleared in finally, so runs never overlap.
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.serviceIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // A null queue service or an empty queue ends the run with nothing indexed and nothing
            // printed.
            if (queueService != null && !queueService.isQueEmpty()) {
                while (!queueService.isQueEmpty()) {
                    Collection<String> ids =new ArrayList<String>();
                    List<SortListObject> ques = queueService.peek(20);
                    // multi is recreated for each batch, so an id that appears in two batches of
                    // 20 is indexed twice.
                    Map multi =new HashMap();
                    for (SortListObject que : ques) {
                        String objId = que.getObjid();
                        if(multi.get(objId)==null){
                            multi.put(objId,true);
                            ids.add(objId);
                        }
                    }
                    // Entries are removed only after index() returns, so a failed batch stays
                    // queued for the next run.
                    searchServices.index(new ServiceDocumentBuilder(ids));
                    for (SortListObject que : ques) {
                        queueService.deleteQueue(que);
                    }
                }
                System.out.println("...............ok");
            }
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
