/*
 * Drains the verification-code indexing queue in passes of up to 20 peeked entries: distinct
 * object ids are indexed through a VerificationCodeDocumentBuilder, then every peeked entry is
 * deleted. The isRunning flag under LOCK_KEY keeps runs from overlapping, and finally clears it.
 * Exceptions are logged rather than thrown.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderVerificationCode.VerificationCodeDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class VerificationCodeIndexingProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "VerificationCodeIndexingProcess";
    private static Log log = LogFactory.getLog(VerificationCodeIndexingProcess.class);

    /**
     * Although declared to throw Exception, failures inside the try are caught and logged, so
     * callers do not see them.
     */
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        try {
            IQueueService queueService = IsoneFulltextSearchEngine.verificationCodeIndexingQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // With nothing queued, the method returns before printing the completion line.
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    // Example: a batch of 20 entries that all share one object id produces a
                    // single-element ids list.
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new VerificationCodeDocumentBuilder(ids));
                // Runs only after index returns normally; an exception skips it and leaves the
                // batch queued.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("VerificationCodeIndexingProcess indexing...............ok");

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
