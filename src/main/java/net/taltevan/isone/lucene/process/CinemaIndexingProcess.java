/*
 * Moves cinema ids from the cinema indexing queue into the search index, 20 entries per peek. run
 * sets isRunning while holding the LOCK_KEY monitor, so overlapping calls return early, then loops
 * until the queue reports empty: distinct ids from each peeked batch go to a CinemaDocumentBuilder
 * given to SearchServices.index, after which every peeked entry is deleted. finally clears
 * isRunning however run ends.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.cinema.CinemaDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 电影院索引处理程序。该进程为定时处理队列中的电影院索引。
 *
 */
@Deprecated
public class CinemaIndexingProcess {

    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "CinemaIndexingProcess";

    private static Log log = LogFactory.getLog(CinemaIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                // Returning here skips the try, so the finally below does not run and the flag
                // stays owned by the active call.
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        IQueueService queueService = IsoneFulltextSearchEngine.cinemaIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // 队列为空
            if (queueService.isQueEmpty()) {
                return;
            }
            while (!queueService.isQueEmpty()) {
                // 待处理的id
                Collection<String> ids = new ArrayList<String>();
                // peek does not consume; the entries leave the queue only through deleteQueue
                // after a successful index call.
                List<SortListObject> ques = queueService.peek(20);
                
                /*
                 * 去掉相同的key
                 */
                Map multi = new HashMap();
                // The map only tracks seen ids; e.g. peeked ids 7, 9, 7 build ids [7, 9], and the
                // three entries are all deleted afterwards.
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) != null) {
                        continue;
                    }
                    multi.put(objId, true);
                    ids.add(objId);
                }
                
                searchServices.index(new CinemaDocumentBuilder(ids));
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
            // Printed only when the loop ends with the queue empty, not on the early return or
            // after a caught exception.
            System.out.println("...............ok");
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception stops the whole run, not just the batch; unprocessed entries stay
            // queued for the next scheduled call.
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }
}
