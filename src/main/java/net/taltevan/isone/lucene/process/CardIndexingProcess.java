/*
 * Drains the card indexing queue into the search service, with at most one run active at a time.
 * run claims the static isRunning flag under the LOCK_KEY monitor, then repeatedly peeks 20
 * entries, collects their distinct object ids into a CardDocumentBuilder for SearchServices.index,
 * and deletes the peeked entries only after that call returns; finally clears the flag on every
 * exit.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.card.CardDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 卡券索引处理程序。该进程为定时处理队列中的卡券索引。
 *
 */
@Deprecated
public class CardIndexingProcess {

    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "CardIndexingProcess";

    private static Log log = LogFactory.getLog(CardIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        // Test and set share one monitor, so two overlapping scheduled calls cannot both start;
        // the later one returns at once rather than waiting.
        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        IQueueService queueService = IsoneFulltextSearchEngine.cardIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // 队列为空
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
                // 待处理的cardids
                Collection<String> ids = new ArrayList<String>();
                // Peeked entries stay in the queue until indexing returns, so a thrown index call
                // leaves this batch for a later run.
                List<SortListObject> ques = queueService.peek(20);
                
                /*
                 * 去掉相同的key
                 */
                Map multi = new HashMap();
                // Keeps the first of each repeated id: entries A, B, A give ids [A, B], yet all
                // three entries are deleted below.
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) != null) {
                        continue;
                    }
                    multi.put(objId, true);
                    ids.add(objId);
                }
                
                searchServices.index(new CardDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Also reached after the early empty-queue return and after a caught failure, so the
            // next scheduled call is never locked out.
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
