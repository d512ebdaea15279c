/*
 * Implements the Excel order service over a pigeon engine and a queue service, both injected
 * through setters. Lists come from the engine's list factory under names built from the argument
 * plus a fixed suffix. Per-file logs are flex-object content stored under the file id plus
 * "_order_log".
 */
package net.taltevan.isone.modules.order.excelorder.impl;

import net.taltevan.isone.modules.order.excelorder.IExcelOrderService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

public class ExcelOrderService implements IExcelOrderService {
    IPigeonEngine pigeon;
    IQueueService excelOrderQue;

    @Override
    public void addExcelOrderQue(String objId, String pos) throws Exception {
        // When no queue has been injected, the add is skipped silently instead of failing.
        if (excelOrderQue != null)
            excelOrderQue.addQueue(objId, pos);
    }

    @Override
    public ISortList getExcelOrderFileNames(String mid) throws Exception {
        // For example, mid "m1" reads the list named "m1_excel_orders"; the true flag is passed
        // straight to getList.
        return pigeon.getListFactory().getList(mid + "_excel_orders", true);
    }

    @Override
    public ISortList getExcelOrderLogs() throws Exception {
        return pigeon.getListFactory().getList("excel_order_log", true);
    }

    @Override
    public String getExcelOrderLog(String fileId) throws Exception {
        // Uses the same key that setExcelOrderLog writes, so a saved log is read back by the same
        // fileId.
        return pigeon.getFlexObjectFactory().getContent(fileId + "_order_log");
    }

    @Override
    public void setExcelOrderLog(String fileId, String log) throws Exception {
        pigeon.getFlexObjectFactory().saveContent(fileId + "_order_log", log);
    }

    ///////////////////////////////////////////////////////
    // getter / setter

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public IQueueService getExcelOrderQue() {
        return excelOrderQue;
    }

    public void setExcelOrderQue(IQueueService excelOrderQue) {
        this.excelOrderQue = excelOrderQue;
    }
}
