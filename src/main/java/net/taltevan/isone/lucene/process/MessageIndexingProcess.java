/*
 * Drains the message indexing queue into the search index, allowing one run at a time. run takes
 * the isRunning flag under the LOCK_KEY monitor, then peeks batches of up to 20 entries, indexes
 * their distinct object ids through a MessageDocumentBuilder and removes the peeked entries once
 * indexing returns. When the queue is empty it prints a marker; exceptions are printed and logged,
 * and the flag is released in finally.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.message.MessageDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class MessageIndexingProcess {
    /**
     * Static, so the guard is shared by every caller of run in this class; it is read and written
     * only inside blocks synchronized on LOCK_KEY.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "MessageIndexingProcess";
    private static Log log = LogFactory.getLog(MessageIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            else isRunning = true;
        }
        IQueueService queueService = IsoneFulltextSearchEngine.messageIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            if (queueService.isQueEmpty())
                return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                // The batch is only peeked; if index throws, the entries remain queued and the
                // loop exits through the catch.
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new MessageDocumentBuilder(ids));
                // Deleting after indexing means a failure between the two steps re-indexes these
                // ids on a later run rather than dropping them.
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
