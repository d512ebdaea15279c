/*
 * Drains the user indexing queue: each pass peeks up to 20 entries, collects their distinct object
 * ids, indexes them through a UserDocumentBuilder tagged with SearchTypes.USER, and then deletes
 * the peeked entries. Overlapping calls return at once through the isRunning flag guarded by
 * LOCK_KEY, which finally resets.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.user.UserDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class UserIndexingProcess {
    /**
     * True only while a run is between the two lock blocks; every exit from the try, whether
     * normal, early or exceptional, passes through finally.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "UserIndexingProcess";
    private static Log log = LogFactory.getLog(UserIndexingProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        try {
            IQueueService queueService = IsoneFulltextSearchEngine.userIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            if (queueService.isQueEmpty()) return;
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                // A raw map used as a seen-set, so a user queued several times within one batch is
                // indexed once.
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new UserDocumentBuilder(ids,SearchTypes.USER));
                // Duplicate entries are deleted too, so each peeked entry leaves the queue after
                // one successful index call.
                for (SortListObject que : ques) queueService.deleteQueue(que);
            }
            System.out.println("...............ok");

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
