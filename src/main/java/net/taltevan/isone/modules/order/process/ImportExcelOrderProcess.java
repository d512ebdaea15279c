/*
 * Drains the Excel order queue by peeking at batches of up to ten entries, importing each entry's
 * spreadsheet for its merchant and then deleting that entry, until the queue reports empty. The
 * static running flag, checked and set under a lock on LOCK_KEY, stops overlapping calls from
 * draining the queue at the same time. A second call made during a run returns at once. The flag
 * is cleared in the finally block so that the next scheduled call can run.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.excelorder.ImportExcelOrderUtils;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportExcelOrderProcess {

    /**
     * Only written inside the LOCK_KEY block; it stays true from the moment run claims it until
     * run's finally block resets it.
     */
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "ImportExcelOrderProcess";

    private static Log log = LogFactory.getLog(ImportExcelOrderProcess.class);

    public static void run(String[] args) throws Exception {
        // The check and the set happen under one lock, so two callers cannot both see false and
        // both proceed.
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }

        IQueueService queueService = IsoneOrderEngine.excelOrderService.getExcelOrderQue();

        try {
            // This return still passes through the finally block, so the flag is reset even when
            // there is nothing to do.
            if (queueService.isQueEmpty()) return;
            while (!queueService.isQueEmpty()) {
                //每次取10个订单，不删除元素
                List<SortListObject> ques = queueService.peek(10);
                // Each entry is deleted right after its import, so if an exception leaves the
                // loop, every entry not yet deleted stays in the queue for the next run.
                for (SortListObject que : ques) {
                    String merchantId = que.getKey();
                    String fileHttp = que.getObjid();
                    //调internet上的excel文件
                    ImportExcelOrderUtils importOrderUtils = new ImportExcelOrderUtils();
                    importOrderUtils.readExcelContent(fileHttp, merchantId);
                    // readExcelContent catches a failed read and logs it under the file id, so the
                    // entry is deleted and the following orders are still imported.
                    queueService.deleteQueue(que);
                }
            }

        } catch (Exception e) {
            // Any exception that reaches here ends the whole drain, not just the current entry.
            e.printStackTrace();
            log.error(e);
        }
        finally {
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
