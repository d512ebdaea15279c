/*
 * Hands queued delivery template ids to the search service, 20 peeked entries at a time, with one
 * active run at most. run sets isRunning inside a block synchronized on LOCK_KEY and quits if it
 * was already set. Each batch's ids, in peek order and duplicates included, feed a
 * DeliveryTemplateDocumentBuilder given to SearchServices.index, after which every peeked entry is
 * deleted; finally clears the flag.
 */
package net.taltevan.isone.lucene.process;

import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliverytemplate.DeliveryTemplateDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 投放模板索引处理程序。该进程为定时处理队列中的投放模板索引。
 *
 */
@Deprecated
public class DeliveryTemplateIndexingProcess {

    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "DeliveryTemplateIndexingProcess";

    private static Log log = LogFactory.getLog(DeliveryTemplateIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        // Test and set happen under one monitor, so overlapping scheduled calls cannot both reach
        // the queue.
        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        IQueueService queueService = IsoneFulltextSearchEngine.deliveryTemplateIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // 队列为空
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
                List<SortListObject> ques = queueService.peek(20);
                // The ids are not deduplicated: peeked entries 4, 4, 6 pass [4, 4, 6] to the
                // builder.
                List<String> ids = new Vector<String>();
                String objId = null;
                for (SortListObject que : ques) {
                    objId = que.getObjid();
                    ids.add(objId);
                }
                
                searchServices.index(new DeliveryTemplateDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    // Deletion waits for index to return, so a failing batch stays in the queue.
                    queueService.deleteQueue(que);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // One failure ends the run and is only logged; the caller sees no exception.
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
