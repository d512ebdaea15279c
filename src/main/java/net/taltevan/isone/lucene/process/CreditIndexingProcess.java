/*
 * Pushes queued credit records into the search index in peek(20) batches, with a flag that keeps
 * runs from overlapping. run marks isRunning under the LOCK_KEY monitor, returning at once if
 * another call holds it. Each loop pass dedupes the peeked entries' object ids, builds a
 * CreditDocumentBuilder from them for SearchServices.index, then deletes all peeked entries;
 * finally clears the flag.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.credit.CreditDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 积分数据索引处理程序。该进程为定时处理队列中的索引。
 *
 */
public class CreditIndexingProcess {
    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "CreditIndexingProcess";

    private static Log log = LogFactory.getLog(CreditIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {
        // A second caller does not wait for the first; it sees the flag set and returns
        // immediately.
        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        // Read fresh from the engine's static fields each run; if the queue service is null, the
        // call below throws inside the try and is only logged.
        IQueueService queueService = IsoneFulltextSearchEngine.creditIndexingQueService;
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
                // Duplicate ids in one batch are indexed once: entries 3, 5, 3 produce ids [3, 5],
                // and all three entries are deleted.
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) != null) {
                        continue;
                    }
                    multi.put(objId, true);
                    ids.add(objId);
                }
                
                searchServices.index(new CreditDocumentBuilder(ids));
                // Deleting after indexing means a failure in index leaves the whole batch in the
                // queue for retry.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Cleared on every exit path from the try, including the empty-queue return and caught
            // failures.
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
