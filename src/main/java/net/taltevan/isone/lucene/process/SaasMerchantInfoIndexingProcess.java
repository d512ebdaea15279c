/*
 * Empties the SaaS merchant indexing queue of IsoneFulltextSearchEngine by peeking up to 20
 * entries at a time, indexing the distinct object ids through a SaasMerchantInfoDocumentBuilder,
 * then deleting those entries. A static isRunning flag, set and cleared only while holding
 * LOCK_KEY, makes overlapping calls return immediately. Deletion follows a successful index call,
 * so a batch that fails to index is left for the next run.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.saasMerchantInfo.SaasMerchantInfoDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class SaasMerchantInfoIndexingProcess {

    public static final String LOCK_KEY = "SaasMerchantInfoIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(SaasMerchantInfoIndexingProcess.class);

    static public void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.saasMerchantIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // Returning here still reaches the finally block, which resets isRunning.
            if (queueService.isQueEmpty())  return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids =new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi =new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // An id already in multi is skipped, so entries x, y, x, z produce ids [x, y,
                    // z] for this batch.
                    if(multi.get(objId)==null){
                        multi.put(objId,true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new SaasMerchantInfoDocumentBuilder(ids));

                // All peeked entries are removed, duplicates included, and only after index has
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
