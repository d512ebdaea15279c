/*
 * Operations for Excel order imports: queuing an object id at a position, plus reading a list of
 * file names per mid, a shared log list, and per-file log text that is read and written by file
 * id.
 */
package net.taltevan.isone.modules.order.excelorder;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.ISortList;

public interface IExcelOrderService {
    public void addExcelOrderQue(String objId, String pos) throws Exception;

    public IQueueService getExcelOrderQue();

    public ISortList getExcelOrderFileNames(String mid) throws Exception;

    public ISortList getExcelOrderLogs() throws Exception;

    public String getExcelOrderLog(String fileId) throws Exception;

    public void setExcelOrderLog(String fileId, String log) throws Exception;
}
