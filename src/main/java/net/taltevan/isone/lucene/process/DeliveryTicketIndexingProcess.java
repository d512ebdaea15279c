/*
 * Moves ids from the delivery ticket indexing queue into the search index, one run at a time. run
 * claims isRunning under the LOCK_KEY monitor and returns at once if another call holds it. While
 * the queue reports entries, it peeks 20, gives their distinct object ids to a
 * DeliveryTicketDocumentBuilder for SearchServices.index, then deletes all peeked entries. finally
 * clears the flag whether the run ends normally, early or by exception.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryticket.ticket.DeliveryTicketDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 投放券索引处理程序。该进程为定时处理队列中的投放券索引。
 *
 */
@Deprecated
public class DeliveryTicketIndexingProcess {

    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "DeliveryTicketIndexingProcess";

    private static Log log = LogFactory.getLog(DeliveryTicketIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                // The later of two overlapping calls returns here rather than waiting on the
                // running one.
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        IQueueService queueService = IsoneFulltextSearchEngine.deliveryTicketIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // 队列为空
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
            	// 待处理的id
                Collection<String> ids = new ArrayList<String>();
                List<SortListObject> ques = queueService.peek(20);
                
                /*
                 * 去掉相同的key
                 */
                Map multi = new HashMap();
                // Only the first occurrence of an id is indexed: entries 1, 2, 1 give ids [1, 2],
                // yet the delete loop removes all three entries.
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) != null) {
                        continue;
                    }
                    multi.put(objId, true);
                    ids.add(objId);
                }
                
                // If this throws, the deletions below are skipped and the batch remains queued for
                // the next run.
                searchServices.index(new DeliveryTicketDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is logged and swallowed, ending the run with any remaining entries
            // still queued.
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
