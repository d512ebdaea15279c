/*
 * Runs the card export from search arguments as a Runnable and writes each page to Excel as soon
 * as it is loaded, rather than collecting every page first. It finds the total with a one-row
 * search, then reruns the search sorted by aliasCode in pages of up to onceWriteNumb ids. Each
 * page's records are loaded through the order service and passed to CardExcelFileBuilderHelper,
 * and the exported count is recorded after every page. When run ends, either the success state or
 * the failure's stack message is recorded under exportId. The given SearchArgs is changed in
 * place.
 */
package net.taltevan.isone.modules.card.export.impl;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.card.export.CardExcelFileBuilderHelper;
import net.taltevan.isone.modules.card.export.ExportResultUtil;
import net.taltevan.isone.modules.card.export.IExportFileResultService;
import net.taltevan.isone.modules.card.export.bean.ExpExcelParam;
import net.taltevan.isone.modules.order.ExceptionUtil;

import org.json.JSONObject;

/**
 * 卡信息导出
 */
public class CardExpExcelFileBySearchTask implements Runnable {
    private SearchArgs searchArgs;
    private String realUploadPath;
    private String exportId;
    private ExpExcelParam expExcelParam;

    public CardExpExcelFileBySearchTask(ExpExcelParam expExcelParam, final SearchArgs searchArgs, String realUploadPath,
                                        String exportId) {
        this.expExcelParam = expExcelParam;
        this.searchArgs = searchArgs;
        this.realUploadPath = realUploadPath;
        this.exportId = exportId;
    }

    @Override
    public void run() {
        boolean expResult = Boolean.FALSE;
        String errMsg = "";
        try {
            // One row is enough because only the total is read; the fetch count and offset are set
            // again before each page.
            searchArgs.setFetchCount(1);
            searchArgs.setFromPath(0);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            // A total of 0 skips the loop, so nothing is written and the job is still recorded as
            // successful.
            int rowCount = searchResult.getTotal();
            int start = 0;
            int limit = expExcelParam.getOnceWriteNumb();
            if (rowCount < limit) {
                // Caps the page size at the total, e.g. 30 hits with onceWriteNumb 500 gives one
                // page of 30.
                limit = rowCount;
            }
            List<String> orderIdList = null;
            List<JSONObject> orderList = null;
            SortField[] sortFields = new SortField[1];
            // Sorting every page by aliasCode gives the paged search one fixed order to step
            // through by offset.
            SortField field = new SortField("aliasCode", SortField.Type.STRING, Boolean.FALSE.booleanValue());
            sortFields[0] = field;
            searchArgs.setSortFields(sortFields);
            // The offset moves by the ids actually returned, so a short page still moves forward,
            // and an empty page ends the loop early.
            while (start < rowCount) {
                try {
                    searchArgs.setFetchCount(limit);
                    searchArgs.setFromPath(start);

                    searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                    if (searchResult == null) {
                        // no result: stop, reported as failure
                        return;
                    }
                    orderIdList = searchResult.getLists();
                    if (orderIdList.size() > 0) {
                        orderList = IsoneOrderEngine.orderService.getListDataByIds(orderIdList, Boolean.FALSE);
                        // Each page is its own doExpOrder call, all with the same exportId, title
                        // and sheet limits.
                        CardExcelFileBuilderHelper.doExpOrder(orderList, expExcelParam.getMaxSheetNumb(), expExcelParam.getMaxSheetCount(), "卡信息", exportId);
                    } else {
                        break;
                    }
                    start = start + orderIdList.size();
                    // Reports the size of the id list of this batch once it is written.
                    ExportResultUtil.noteExportExpNumb(exportId, orderIdList.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            // Reached once every page is written or an empty page has ended the loop.
            expResult = Boolean.TRUE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(e);
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(e);
        } finally {
            // After an exception errMsg holds its stack message; after the early return on a null
            // result it is still empty.
            if (!expResult) {
                ExportResultUtil.noteExportErrMsg(exportId, errMsg);
            } else {
                ExportResultUtil.noteExportState(exportId, IExportFileResultService.FINISH_SUCCESS);
            }
        }

    }
}
