/*
 * Indexes queued delivery rule ids in batches of 20 peeked entries, letting only one run proceed
 * at a time via the static isRunning flag set under the LOCK_KEY monitor. Each batch's ids, taken
 * in peek order with duplicates kept, go to a DeliveryRuleDocumentBuilder passed to
 * SearchServices.index; the peeked entries are deleted only after that call returns. finally
 * resets the flag.
 */
package net.taltevan.isone.lucene.process;

import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryrule.DeliveryRuleDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 投放规则索引处理程序。该进程为定时处理队列中的投放规则索引。
 *
 */
@Deprecated
public class DeliveryRuleIndexingProcess {

    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "DeliveryRuleIndexingProcess";

    private static Log log = LogFactory.getLog(DeliveryRuleIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                // The later of two overlapping calls returns here without waiting and without
                // touching the queue.
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        IQueueService queueService = IsoneFulltextSearchEngine.deliveryRuleIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // 队列为空
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
                List<SortListObject> ques = queueService.peek(20);
                // Every peeked entry's id is added with no deduplication: entries A, B, A give ids
                // [A, B, A].
                List<String> ids = new Vector<String>();
                String objId = null;
                for (SortListObject que : ques) {
                    objId = que.getObjid();
                    ids.add(objId);
                }
                
                searchServices.index(new DeliveryRuleDocumentBuilder(ids));
                // Reached only when index returns; a thrown exception leaves this batch queued for
                // a later run.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Runs after the empty-queue return and after caught failures too, so the flag never
            // stays set once run has left the try.
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
