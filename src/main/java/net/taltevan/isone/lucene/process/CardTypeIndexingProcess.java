/*
 * Feeds queued card type changes to the search service in peek(20) batches, guarded so only one
 * run of this class proceeds at once. The isRunning flag is claimed inside a block synchronized on
 * LOCK_KEY. Each batch's distinct object ids go to a CardTypeDocumentBuilder passed to
 * SearchServices.index, and the batch's entries are deleted afterwards. The flag is reset in
 * finally whatever path run leaves by.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.cardtype.CardTypeDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 卡券类型索引处理程序。该进程为定时处理队列中的卡券类型索引。
 *
 */
@Deprecated
public class CardTypeIndexingProcess {

    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "CardTypeIndexingProcess";

    private static Log log = LogFactory.getLog(CardTypeIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        // A call that finds the flag already set returns immediately, so scheduled runs never
        // queue up behind a slow one.
        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        // Both services are read from the engine's static fields on every run; a null queue
        // service would raise a NullPointerException inside the try, which is logged and ends the
        // run.
        IQueueService queueService = IsoneFulltextSearchEngine.cardTypeIndexingQueService;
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
                // Duplicates are dropped by id only, so entries X, X, Y index X and Y once each
                // while the delete loop still removes all three entries.
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) != null) {
                        continue;
                    }
                    multi.put(objId, true);
                    ids.add(objId);
                }

                searchServices.index(new CardTypeDocumentBuilder(ids));
                // Deletion follows indexing; if index throws, none of this batch is deleted and it
                // is retried on a later run.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
