/*
 * Empties the delivery ticket batch indexing queue into the search index while allowing only one
 * run at a time. The static isRunning flag is claimed under the LOCK_KEY monitor; a caller finding
 * it set returns immediately. Each loop pass peeks 20 entries, indexes their distinct object ids
 * through a DeliveryTicketBatchDocumentBuilder and SearchServices.index, then deletes every peeked
 * entry. finally resets the flag on each exit.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryticket.tickebatch.DeliveryTicketBatchDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 投放批次索引处理程序。该进程为定时处理队列中的投放批次索引。
 *
 */
@Deprecated
public class DeliveryTicketBatchIndexingProcess {

    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "DeliveryTicketBatchIndexingProcess";

    private static Log log = LogFactory.getLog(DeliveryTicketBatchIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        // Both services come from the engine's static fields at call time; a null queue service
        // throws inside the try and is only logged.
        IQueueService queueService = IsoneFulltextSearchEngine.deliveryTicketBatchIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // 队列为空
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
            	// 待处理的id
                Collection<String> ids = new ArrayList<String>();
                // Peeking leaves the entries queued; they are removed only by the delete loop
                // after indexing.
                List<SortListObject> ques = queueService.peek(20);
                
                /*
                 * 去掉相同的key
                 */
                Map multi = new HashMap();
                // Repeated ids are skipped after their first appearance: ids B, C, B index as [B,
                // C], though all three entries are deleted.
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) != null) {
                        continue;
                    }
                    multi.put(objId, true);
                    ids.add(objId);
                }
                
                searchServices.index(new DeliveryTicketBatchDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            // Reached only when the loop exits on an empty queue; the early return and failures
            // print nothing.
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Also runs after the early return, so an empty queue never leaves the flag stuck.
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
