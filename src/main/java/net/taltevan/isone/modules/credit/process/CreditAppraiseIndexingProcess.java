/*
 * Drains the credit appraisal indexing queue in batches of up to 20. For each batch it builds
 * full-text index documents for the distinct object ids, then deletes the batch's queue entries.
 * The same LOCK_KEY-guarded flag as the other processes stops concurrent runs and is cleared in
 * finally.
 */
package net.taltevan.isone.modules.credit.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.search.CreditAppraiseDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 为队列中的考核项目建立全文索引
 */
public class CreditAppraiseIndexingProcess {
    private static Log log = LogFactory.getLog(CreditAppraiseIndexingProcess.class);

    public static final String LOCK_KEY = "CreditAppraiseIndexingProcess";

    public static boolean isRunning = false;

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        IQueueService queueService = IsoneCreditEngine.creditAppraiseIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

        try {
            if (queueService.isQueEmpty())
                return;
            // The loop ends only once the deletes below empty the queue.
            while (!queueService.isQueEmpty()) {
                Collection<String> ids = new ArrayList<String>();
                // Entries are deleted only after index returns, so an indexing exception ends the
                // run with the batch still queued.
                List<SortListObject> ques = queueService.peek(20);
                // Duplicate ids within a batch are indexed once: a batch a, b, a yields ids a, b,
                // while all three queue entries are deleted below.
                Map multi = new HashMap();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                }
                searchServices.index(new CreditAppraiseDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            //释放任务执行锁
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
