/*
 * Drains the SMS log indexing queue of IsoneFulltextSearchEngine in batches of up to 300 entries,
 * each batch's distinct ids indexed through an SmsLogDocumentBuilder. A static isRunning flag held
 * under LOCK_KEY lets one call run at a time; a concurrent call returns without work. Queue
 * entries are deleted only after index returns, so an exception keeps the current batch queued and
 * stops the run.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.smsLog.SmsLogDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class SmsLogIndexingProcess {

    public static final String LOCK_KEY = "SmsLogIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(SmsLogIndexingProcess.class);

    static public void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.smsLogIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // With an empty queue nothing is printed and only the finally block runs.
            if (!queueService.isQueEmpty()) {
                while (!queueService.isQueEmpty()) {
                    Collection<String> ids =new ArrayList<String>();
                    // The batch size here is 300, larger than the 20 used by the other indexing
                    // processes.
                    List<SortListObject> ques = queueService.peek(300);
                    // multi is rebuilt per batch, so an id repeated within the same 300 entries is
                    // indexed once, while an id spanning two batches is indexed in each.
                    Map multi =new HashMap();
                    for (SortListObject que : ques) {
                        String objId = que.getObjid();
                        if(multi.get(objId)==null){
                            multi.put(objId,true);
                            ids.add(objId);
                        }
                    }
                    searchServices.index(new SmsLogDocumentBuilder(ids));
                    // Every peeked entry goes, duplicates too, and only once indexing of the batch
                    // has succeeded.
                    for (SortListObject que : ques) {
                        queueService.deleteQueue(que);
                    }
                }
                System.out.println("smsLog index...............ok");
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
