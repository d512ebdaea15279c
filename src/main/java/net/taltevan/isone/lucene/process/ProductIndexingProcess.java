/*
 * Drains the product indexing queue held by IsoneFulltextSearchEngine in batches of up to 20
 * entries. The distinct object ids of each batch go to SearchServices.index through a
 * ProductDocumentBuilder. The static isRunning flag, guarded by LOCK_KEY, lets only one caller
 * drain at a time, and a second caller returns at once. Entries are deleted only after index
 * returns, so a batch whose indexing throws stays queued, and the loop ends with the error logged.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class ProductIndexingProcess {

    public static final String LOCK_KEY = "ProductIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(ProductIndexingProcess.class);

    static public void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            // The check and the set share one synchronized block, so exactly one caller gets past
            // here until the finally block clears the flag.
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.productIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // Returning here still runs the finally block, so the flag is cleared even when there
            // is nothing to do.
            if (queueService.isQueEmpty())  return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids =new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                // multi keeps only the first occurrence of each id within this batch, so peeked
                // entries a, b, a yield ids [a, b].
                Map multi =new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if(multi.get(objId)==null){
                       multi.put(objId,true);
                       ids.add(objId);
                    }
                }
                searchServices.index(new ProductDocumentBuilder(ids));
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
