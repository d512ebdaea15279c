/*
 * Drains the financial settlement queue into the search index, taking at most 20 queue entries per
 * batch and removing duplicate ids within each batch. A static flag keeps runs from overlapping.
 * run takes the queue and search services from static fields, logs errors instead of rethrowing
 * them, and clears the flag in finally.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.financials.sales.financialsettlement.search.FinancialSettlementDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FinancialSettlementIndexingProcess {

    /**
     * Read and written only while synchronized on LOCK_KEY; a run that starts while another is
     * active returns at once.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "FinancialSettlementIndexingProcess";
    private static Log log = LogFactory.getLog(FinancialSettlementIndexingProcess.class);

    static void doIndex(IQueueService queueService, SearchServices searchServices) throws Exception {
        if (queueService.isQueEmpty()) {
            return;
        }
        // Batches repeat until the queue reports empty, so items queued during a run are handled
        // in the same run.
        while (!queueService.isQueEmpty()) {
            Collection<String> ids = new ArrayList<String>();
            // peek does not remove entries; they are deleted only after index returns, so an
            // exception leaves them queued for the next run.
            List<SortListObject> ques = queueService.peek(20);
            // Duplicate ids collapse: entries a, b, a give ids [a, b], while all three entries are
            // still deleted afterwards.
            Map multi = new HashMap();
            for (SortListObject que : ques) {
                String objId = que.getObjid();
                if (multi.get(objId) == null) {
                    multi.put(objId, true);
                    ids.add(objId);
                }
            }
            searchServices.index(new FinancialSettlementDocumentBuilder(ids));

            for (SortListObject que : ques) {
                queueService.deleteQueue(que);
            }
        }
    }

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            IQueueService queueService = IsoneFulltextSearchEngine.financialSettlementQueService;
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            doIndex(queueService, searchServices);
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
