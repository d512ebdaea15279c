/*
 * Runs the card export from a sorted list as a Runnable and writes each range to Excel as soon as
 * its records are loaded. It reads the list's size, then reads ranges from offset 0 with a length
 * of up to onceWriteNumb and loads each one with ExportUtil.getListData. Each non-empty result is
 * passed to CardExcelFileBuilderHelper under exportId, and a count is recorded after every range.
 * When run ends, either the success state or the failure's stack message is recorded.
 */
package net.taltevan.isone.modules.card.export.impl;

import java.util.List;

import net.taltevan.isone.modules.card.export.CardExcelFileBuilderHelper;
import net.taltevan.isone.modules.card.export.ExportResultUtil;
import net.taltevan.isone.modules.card.export.ExportUtil;
import net.taltevan.isone.modules.card.export.IExportFileResultService;
import net.taltevan.isone.modules.card.export.bean.ExpExcelParam;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 卡信息导出
 */
public class CardExpExcelFileBySortListTask implements Runnable {
    private ISortList sortList;
    private String realUploadPath;
    private String exportId;
    private ExpExcelParam expExcelParam;

    public CardExpExcelFileBySortListTask(ExpExcelParam expExcelParam, final ISortList sortList, String realUploadPath,
                                          String exportId) {
        this.expExcelParam = expExcelParam;
        this.sortList = sortList;
        this.realUploadPath = realUploadPath;
        this.exportId = exportId;
    }

    @Override
    public void run() {
        boolean expResult = Boolean.FALSE;
        String errMsg = "";
        try {
            // A size of 0 skips the loop, so nothing is written and the job is still recorded as
            // successful.
            long rowCount = sortList.getSize();
            int start = 0;
            int limit = expExcelParam.getOnceWriteNumb();
            if (rowCount < limit) {
                // Caps the range length at the list size, e.g. 12 entries with onceWriteNumb 1000
                // gives ranges of 12; the cast only runs when rowCount is below an int.
                limit = (int) rowCount;
            }
            List<SortListObject> sortListObjectList = null;
            List<JSONObject> orderList = null;
            while (start < rowCount) {
                try {
                    // Each call passes the current offset and the same limit.
                    sortListObjectList = sortList.getRange(start, limit);
                    if (sortListObjectList == null) {
                        // no range: stop, reported as failure
                        return;
                    }
                    if (sortListObjectList.size() == 0) {
                        break;
                    }
                    orderList = ExportUtil.getListData(sortListObjectList, Boolean.FALSE);
                    if (orderList.size() > 0) {
                        // A range whose records all fail to load is skipped here but still counted
                        // below, with a count of 0.
                        CardExcelFileBuilderHelper.doExpOrder(orderList, expExcelParam.getMaxSheetNumb(), expExcelParam.getMaxSheetCount(), "卡信息", exportId);
                    }
                    // Advances by the entries read from the range, so a record that no longer
                    // loads does not make the next range read the same entries again.
                    start = start + sortListObjectList.size();
                    // Reports the size of the record list loaded from this range once it is
                    // written.
                    ExportResultUtil.noteExportExpNumb(exportId, orderList.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            // Reached once every range is written or an empty range has ended the loop.
            expResult = Boolean.TRUE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(e);
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(e);
        } finally {
            // After an exception errMsg holds its stack message; after the early return on a null
            // range it is still empty.
            if (!expResult) {
                ExportResultUtil.noteExportErrMsg(exportId, errMsg);
            } else {
                ExportResultUtil.noteExportState(exportId, IExportFileResultService.FINISH_SUCCESS);
            }
        }

    }
}
