/*
 * Runs one card export on the calling thread from search arguments and collects every matching
 * record before a single Excel write. A one-row search gives the total. The search then reruns
 * sorted by aliasCode in pages of up to onceWriteNumb ids, and each page's ids are loaded as JSON
 * records through the order service and added to one list. After the helper writes that list, the
 * record count and success state are stored under exportId, or the failure's stack message is
 * stored instead. The given SearchArgs is changed in place.
 */
package net.taltevan.isone.modules.card.export.impl;

import java.util.ArrayList;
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
public class CardExpExcelFileBySearch {
    private SearchArgs searchArgs;
    private String exportId;
    private ExpExcelParam expExcelParam;

    public CardExpExcelFileBySearch(ExpExcelParam expExcelParam, final SearchArgs searchArgs,
                                    String exportId) {
        this.expExcelParam = expExcelParam;
        this.searchArgs = searchArgs;
        this.exportId = exportId;
    }

    public void doSearch() {
        boolean expResult = Boolean.FALSE;
        String errMsg = "";
        try {
            // One row is enough because only the total is read; the fetch count and offset are set
            // again before each page.
            searchArgs.setFetchCount(1);
            searchArgs.setFromPath(0);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int rowCount = searchResult.getTotal();
            int start = 0;
            int limit = expExcelParam.getOnceWriteNumb();
            // Caps the page size at the total, e.g. 30 hits with onceWriteNumb 500 gives one page
            // of 30; 0 hits skips the loop and an empty list is written.
            if (rowCount < limit) {
                limit = rowCount;
            }

            List<String> orderIdList;
            List<JSONObject> orderList = null;
            SortField[] sortFields = new SortField[1];
            // Sorting every page by aliasCode gives the paged search one fixed order to step
            // through by offset.
            SortField field = new SortField("aliasCode", SortField.Type.STRING, Boolean.FALSE.booleanValue());
            sortFields[0] = field;
            searchArgs.setSortFields(sortFields);
            List<JSONObject> allOrderList = new ArrayList<JSONObject>();

            // The offset moves by the ids actually returned, so a short page still moves forward,
            // and an empty page ends the loop early.
            while (start < rowCount) {
                try {
                    searchArgs.setFetchCount(limit);
                    searchArgs.setFromPath(start);

                    searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                    if (searchResult == null) {
                        // no result: end without writing the file, reported as failure
                        return;
                    }
                    orderIdList = searchResult.getLists();
                    if (orderIdList.size() > 0) {
                        orderList = IsoneOrderEngine.orderService.getListDataByIds(orderIdList, Boolean.FALSE);
                        allOrderList.addAll(orderList);
                    } else {
                        break;
                    }
                    start = start + orderIdList.size();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            // The file is written once, from all the pages gathered above, with the sheet limits
            // from ExpExcelParam.
            CardExcelFileBuilderHelper.doExpOrder(allOrderList, expExcelParam.getMaxSheetNumb(), expExcelParam.getMaxSheetCount(), "卡信息", exportId);
            expResult = Boolean.TRUE;
            // Records how many loaded records were written, not the search total.
            ExportResultUtil.noteExportExpNumb(exportId, allOrderList.size());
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
