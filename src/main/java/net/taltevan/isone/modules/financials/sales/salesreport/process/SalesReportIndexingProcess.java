/*
 * Drains the sales report indexing queue into the search service in batches. run prevents
 * overlapping runs with the static isRunning flag under a lock on LOCK_KEY, takes the queue and
 * the search service from IsoneFulltextSearchEngine, and calls doIndex. doIndex peeks at up to 20
 * entries at a time and indexes their distinct object ids through a SalesReportDocumentBuilder.
 * Only after that does it delete the peeked entries.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * .销售订单查询索引处理进程
 *
 */
public class SalesReportIndexingProcess {

    /**
     * Set and cleared only while holding the LOCK_KEY monitor in run.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "SalesReportIndexingProcess";

    private static Log log = LogFactory.getLog(SalesReportIndexingProcess.class);

    static void doIndex(IQueueService queueService, SearchServices searchServices) throws Exception {
        if (queueService.isQueEmpty()) {
            return;
        }
        // Loops until the queue reports empty, so entries added during the run are handled in the
        // same call.
        while (true) {
            if (queueService.isQueEmpty()) {
                break;
            }
            Collection<String> ids = new ArrayList<String>();
            List<SortListObject> ques = queueService.peek(20);
            // Duplicate object ids in one batch are indexed once: a batch A, B, A yields ids [A,
            // B], yet all three entries are deleted afterwards.
            Map multi = new HashMap();
            // 队列里有多条重复数据时删除重复。
            for (SortListObject que : ques) {
                String objId = que.getObjid();
                if (multi.get(objId) != null) {
                    continue;
                }
                multi.put(objId, true);
                ids.add(objId);
            }

            // 调用索引引擎

            searchServices.index(new net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportDocumentBuilder(ids));
            // 索引完删除队列。
            for (SortListObject que : ques) {
                // Entries are removed only after index returns; if indexing throws, they stay
                // queued and the exception propagates to run, which logs it.
                queueService.deleteQueue(que);
            }
        }

    }

    /**
     * 处理销售单查询索引冲队列中取出id，然后调用索引引擎等
     *
     * @param args：
     */
    public static void run(String[] args) throws Exception {
        // A second caller arriving while a run is active returns at once.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try // 保证一定会执行set false
        {
            try {

                IQueueService queueService = IsoneFulltextSearchEngine.salesReportIndexingQueService;
                SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

                doIndex(queueService, searchServices);

            } catch (Exception e) {
                e.printStackTrace();
                log.error(e);

            }

        } finally {
            // Reset in finally so that a thrown error cannot leave the flag stuck at true.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
