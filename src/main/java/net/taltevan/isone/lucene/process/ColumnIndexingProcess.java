/*
 * Indexes queued column ids in batches, allowing only one run at a time. run sets isRunning under
 * the LOCK_KEY monitor and leaves early if it was already set. Otherwise, while the queue reports
 * entries, it peeks 20, passes their distinct object ids to a ColumnDocumentBuilder via
 * SearchServices.index, then deletes every peeked entry. The flag is reset in finally, so a failed
 * or empty run does not block later calls.
 */
package net.taltevan.isone.lucene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnDocumentBuilder;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 栏目索引处理程序。该进程为定时处理队列中的栏目索引。
 *
 */
@Deprecated
public class ColumnIndexingProcess {
    
    /** 是否已在运行中 */
    public static boolean isRunning = false;

    /** 互斥锁名称*/
    public static final String LOCK_KEY = "ColumnIndexingProcess";

    private static Log log = LogFactory.getLog(ColumnIndexingProcess.class);

    /**
     * 定时任务调用。
     * @param args
     * @throws Exception
     */
    public static void run(String[] args) throws Exception {

        // Checking and setting the flag in a single synchronized block keeps two scheduled calls
        // from both passing the check.
        synchronized (LOCK_KEY) {
            // 正在运行中,则直接返回
            if (isRunning) {
                return;
            }
            // 设置正在处理的标识
            isRunning = true;
        }

        IQueueService queueService = IsoneFulltextSearchEngine.columnIndexingQueService;
        SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
        try {
            // 队列为空
            if (queueService.isQueEmpty()) {
                // Leaving through the try still runs finally, so the flag is cleared on an empty
                // queue too.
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
                // First occurrence wins: peeked ids A, A, B yield [A, B] for indexing, while all
                // three entries are deleted below.
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) != null) {
                        continue;
                    }
                    multi.put(objId, true);
                    ids.add(objId);
                }
                searchServices.index(new ColumnDocumentBuilder(ids));
                // Runs only after index returns; a thrown index call skips these deletions,
                // leaving the batch queued for a later run.
                for (SortListObject que : ques) {
                    queueService.deleteQueue(que);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error is logged and swallowed, so run does not pass this exception on to its
            // caller.
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                // 清除正在处理的标识
                isRunning = false;
            }
        }
    }

}
