/*
 * Queues every id in the head_merchant list "col_m_Promotional_001" for reindexing through
 * PanicBuyIndexingITask. Like the publish processor, it takes and releases a static isRunning flag
 * under a lock on LOCK_KEY, so overlapping calls return at once.
 */
package net.taltevan.isone.modules.panicbuy.process;

import java.util.List;

import net.taltevan.isone.lucene.task.PanicBuyIndexingITask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PanicBuy索引队列处理器
 */
public class PanicBuyQueueProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "PanicBuyQueueProcess";

    private static Log log = LogFactory.getLog(PanicBuyQueueProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        try {
            String listName = "col_m_Promotional_001";
            String merchantId = "head_merchant";
            ISortList isl = IsoneModulesEngine.panicBuyService.getList(merchantId, listName);
            // A null list from getList throws here and ends the run through the catch block, and
            // finally still clears the flag.
            List<SortListObject> list = isl.getRange(0, -1);
            // The loop variable named log hides the static logger only inside the loop; the catch
            // below still reaches the static field.
            for (SortListObject log : list) {
                String id = log.getObjid();
                PanicBuyIndexingITask.addTaskQueue(id);
            }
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
