/*
 * Runs one card export on the calling thread from a sorted list and gathers all records before one
 * Excel write. It reads the list's size, then reads ranges from offset 0 with a length of up to
 * onceWriteNumb, loads their records with ExportUtil.getListData and adds them to one list.
 * CardExcelFileBuilderHelper writes that list, and then the written count and success state, or
 * the failure's stack message, are recorded under exportId.
 */
package net.taltevan.isone.modules.card.export.impl;

import java.util.ArrayList;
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
public class CardExpExcelFileBySortList {
    private ISortList sortList;
    private String exportId;
    private ExpExcelParam expExcelParam;

    public CardExpExcelFileBySortList(ExpExcelParam expExcelParam, final ISortList sortList,
                                      String exportId) {
        this.expExcelParam = expExcelParam;
        this.sortList = sortList;
        this.exportId = exportId;
    }

    public void doSortList() {
        boolean expResult = Boolean.FALSE;
        String errMsg = "";
        try {
            // A size of 0 skips the loop; the empty list is still written and the job is recorded
            // as successful with a count of 0.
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
            List<JSONObject> allOrderList = new ArrayList<JSONObject>();
            while (start < rowCount) {
                try {
                    // Each call passes the current offset and the same limit.
                    sortListObjectList = sortList.getRange(start, limit);
                    if (sortListObjectList == null) {
                        // no range: end without writing the file, reported as failure
                        return;
                    }
                    if (sortListObjectList.size() == 0) {
                        break;
                    }
                    orderList = ExportUtil.getListData(sortListObjectList, Boolean.FALSE);
                    if (orderList.size() > 0) {
                        allOrderList.addAll(orderList);
                    }
                    // Advances by the entries read from the range, so a record that no longer
                    // loads does not make the next range read the same entries again.
                    start = start + sortListObjectList.size();
                } catch (Exception e) {
                    // The outer catch prints the exception and records its message.
                    throw e;
                }
            }
            // The file is written once, from all the ranges gathered above, with the sheet limits
            // from ExpExcelParam.
            CardExcelFileBuilderHelper.doExpOrder(allOrderList, expExcelParam.getMaxSheetNumb(), expExcelParam.getMaxSheetCount(), "卡信息", exportId);
            expResult = Boolean.TRUE;
            // Records how many loaded records were written, which is the length of allOrderList
            // and not the list size read at the start.
            ExportResultUtil.noteExportExpNumb(exportId, allOrderList.size());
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
