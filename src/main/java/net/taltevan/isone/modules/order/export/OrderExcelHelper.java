/*
 * Exports orders matching a search to an Excel workbook, uploads the file and records it on an
 * export record. doExpOrderItem counts the matches and calls exportOrder, which pages through the
 * search results. Each page goes to doWriteOrderRowInfo, which loads the orders in smaller chunks
 * and hands each one to the subclass's doWriteOrderRow. doWriteOrderRowInfo starts a new sheet,
 * with a title row from writeRowTitleInf, once the current sheet grows past onSheetMaxNum rows.
 * Progress and errors are reported through ExportResultUtil, keyed by the export id.
 */
package net.taltevan.isone.modules.order.export;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OrderExcelHelper {


    /**
     * Row limit per sheet; doExpOrderItem overwrites it with its maxSheetnumb argument before any
     * rows are written.
     */
    int onSheetMaxNum = 60000;

    /**
     * Number of order ids passed to each getOrders call inside one search page.
     */
    int readCount = 1000;

    /**
     * Search page size that doExpOrderItem passes to exportOrder as readAmount.
     */
    int searchCount = 10000;

    /**
     * Column configuration for subclasses; exportOrder replaces it with the export record's
     * "exportFields" whenever that text is not blank, otherwise it stays an empty array.
     */
    private JSONArray exportFields = new JSONArray();

    public void setExportFields(JSONArray exportFields) {
        this.exportFields = exportFields;
    }

    public JSONArray getExportFields() {
        return exportFields;
    }

    public boolean isAppMulMerchant() {
        return MerchantSysArgumentUtil.isAppMulMerchant();
    }

    abstract void init();

    /**
     * Writes the title row of a newly created sheet; row writing then continues at index 1.
     */
    abstract void writeRowTitleInf(Sheet sheet, CellStyle style);

    /**
     * @return 下一行的序号
     */
    abstract int doWriteOrderRow(JSONObject order, Sheet sheet, CellStyle style, int rowIndex) throws Exception;


    /**
     * The first search asks for a single result only to learn the total match count, which bounds
     * the paging in exportOrder. State "2" is recorded only if the whole export succeeds; any
     * exception instead stores its stack text as the export's error message. The search arguments
     * are modified in place.
     */
    public void doExpOrderItem(OrderSearchArgs orderSearchArgs, String sheetName, String exportId, int maxSheetnumb) {

        try {
            onSheetMaxNum = maxSheetnumb;
            SearchResults searchResult;
            orderSearchArgs.setFetchCount(1);
            orderSearchArgs.setFromPath(0);
            searchResult = IsoneFulltextSearchEngine.searchServices.search(orderSearchArgs);

            int rowCount = searchResult.getTotal();

            exportOrder(orderSearchArgs, sheetName, exportId, searchCount, 0, rowCount);

            ExportResultUtil.noteExportState(exportId, "2");
        } catch (Exception ex) {
            ex.printStackTrace();

            ExportResultUtil.noteExportErrMsg(exportId, ExceptionUtil.getStackMsg(ex));
        }

    }

    /**
     * Pages from start to rowCount in steps of readAmount, moving the search offset forward by the
     * number of ids actually returned. A page with no ids ends the loop early, so a total that
     * shrinks during paging cannot cause an endless loop. SXSSFWorkbook(100) keeps only a window
     * of 100 rows in memory and spills older rows to temporary files, which dispose() removes in
     * the finally block.
     */
    public void exportOrder(OrderSearchArgs orderSearchArgs, String sheetName, String exportId, int readAmount, int start, int rowCount) throws Exception {

        Workbook workbook = new SXSSFWorkbook(100);
        try {
        JSONObject export = IsoneOrderEngine.exportService.getExport(exportId);

        String fields = export.optString("exportFields");

        while (start < rowCount) {
            orderSearchArgs.setFetchCount(readAmount);

            orderSearchArgs.setFromPath(start);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(orderSearchArgs);
            List<String> ids = searchResult.getLists();
            if (ids == null || ids.size() == 0) break;

            if (StringUtils.isNotBlank(fields)) {

                // Re-parsed on every page, so subclasses see the stored configuration before
                // writing the first row.
                setExportFields(new JSONArray(fields));
            }
            doWriteOrderRowInfo(ids, sheetName, workbook);

            start += ids.size();
            // Adds this page's count to the export's progress after its rows are written.
            ExportResultUtil.noteExportExpNumb(exportId, ids.size());
        }

        // The record is read again here, so the upload fields are added to its current state
        // rather than to the copy read before paging.
        export = IsoneOrderEngine.exportService.getExport(exportId);
        StringBuffer fileName = new StringBuffer();
        fileName.append(exportId).append(".xlsx");

        JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(workbook,fileName.toString());
        String fileId = fileObject.optString("fileId");
        String fileHttp = IsoneBaseEngine.fileService.getFullPath(fileId);
        // Values accumulate with a ";" separator, so an export that already holds "a;" becomes
        // "a;b;" after a second upload.
        export.put("fileId", export.optString("fileId") + fileId + ";");
        export.put("fileHttp", export.optString("fileHttp") + fileHttp + ";");
        IsoneOrderEngine.exportService.saveExport(export, export.optString("modifyUserId"));
        } finally {
            ((SXSSFWorkbook) workbook).dispose();
        }

    }


    /**
     * orders 写到sheet 中去
     */
    private void doWriteOrderRowInfo(List<String> orderIds, String sheetName,
                                     Workbook workbook) throws Exception {

        // An empty page creates no cell style and no sheet.
        if (orderIds == null || orderIds.size() == 0) {
            return;
        }

        CellStyle hssfCellStyle = workbook.createCellStyle();
        hssfCellStyle.setWrapText(true);
        hssfCellStyle.setAlignment(HorizontalAlignment.CENTER);
        hssfCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        Sheet sheet = null;
        int start = 0;
        // Splits the ids into chunks of readCount; with 2500 ids and readCount 1000 the chunks are
        // [0,1000), [1000,2000) and [2000,2500), with end capped at the list size.
        int end = readCount;
        while (start < orderIds.size()) {
            if (end > orderIds.size()) end = orderIds.size();
            List<String> ids = orderIds.subList(start, end);
            // Rows continue on the last sheet in the workbook. A new sheet is named sheetName plus
            // its position, so the first sheet of "orders" is "orders1".
            if (workbook.getNumberOfSheets() > 0) {
                sheet = workbook.getSheetAt(workbook.getNumberOfSheets() - 1);
                //每个sheet 若已经超过MAXNUM条数据就 新建一个sheet
                if (sheet.getPhysicalNumberOfRows() > onSheetMaxNum) {

                    sheet = workbook.createSheet(sheetName + (workbook.getNumberOfSheets() + 1));
                    sheet.setDefaultColumnWidth(20);
                    writeRowTitleInf(sheet, hssfCellStyle);
                }
            } else {
                sheet = workbook.createSheet(sheetName + (workbook.getNumberOfSheets() + 1));
                sheet.setDefaultColumnWidth(20);
                writeRowTitleInf(sheet, hssfCellStyle);
            }

            int rowIndex = 1;
            List<JSONObject> jOrders = IsoneOrderEngine.orderService.getOrders(ids);
            for (JSONObject jOrder : jOrders) {
                // Ids that yield no order are skipped without taking a row.
                if (jOrder == null) continue;
                rowIndex = doWriteOrderRow(jOrder, sheet, hssfCellStyle, rowIndex);
                // Rechecked after every order: with a limit of 60000, the order that brings the
                // sheet to 60001 physical rows, title row included, makes the next order go to a
                // new sheet.
                if (sheet.getPhysicalNumberOfRows() > onSheetMaxNum) {

                    sheet = workbook.createSheet(sheetName + (workbook.getNumberOfSheets() + 1));
                    sheet.setDefaultColumnWidth(20);
                    writeRowTitleInf(sheet, hssfCellStyle);
                    rowIndex = 1;
                }
            }
            start = start + ids.size();
            end = end + ids.size();
        }
    }


    /**
     * Builds one text line of timestamps joined by " | ", starting with the creation time. Pay
     * type "300" adds the p201 pay state, then the p102 and p112 process states. Pay type "301"
     * adds p101, p102 and p112, then p201. A state appears only if it exists and its
     * lastModifyTime is above zero. Any other pay type gives an empty string.
     */
    public String getAllOrderStateProcessTime(JSONObject jOrder) throws Exception {
        StringBuilder result = new StringBuilder();


        JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        JSONObject processStates = OrderUtil.getOrderStateValueOfStateType(jOrderStates,
                OrderStateType.processState);
        JSONObject payStates = OrderUtil.getOrderStateValueOfStateType(jOrderStates,
                OrderStateType.payState);
        String payType = OrderUtil.getOrderPayType(jOrder);

        if (payType.equals("300")) {
            result.append("提交订单:").append(OrderUtil.getOrderCreateTime(jOrder));

            JSONObject jP201 = payStates.optJSONObject(OrderState.p201.name());
            if (jP201 != null) {
                long lastModifyTime = jP201.optLong("lastModifyTime");
                if (lastModifyTime > 0) {
                    result.append(" | 付款成功:").append(DateUtil.getLongDate(lastModifyTime));
                }
            }

            JSONObject jP102 = processStates.optJSONObject(OrderState.p102.name());
            if (jP102 != null) {
                long lastModifyTime = jP102.optLong("lastModifyTime");
                if (lastModifyTime > 0) {
                    result.append(" | 包裹已出库:").append(DateUtil.getLongDate(lastModifyTime));
                }
            }
            JSONObject jP112 = processStates.optJSONObject(OrderState.p112.name());
            if (jP112 != null) {
                long lastModifyTime = jP112.optLong("lastModifyTime");
                if (lastModifyTime > 0) {
                    result.append(" | 包裹已送达:").append(DateUtil.getLongDate(lastModifyTime));
                }
            }
        } else if (payType.equals("301")) {
            result.append("提交订单:").append(OrderUtil.getOrderCreateTime(jOrder));

            JSONObject jP101 = processStates.optJSONObject(OrderState.p101.name());
            if (jP101 != null) {
                long lastModifyTime = jP101.optLong("lastModifyTime");
                if (lastModifyTime > 0) {
                    result.append(" | 订单已确认:").append(DateUtil.getLongDate(lastModifyTime));
                }
            }
            JSONObject jP102 = processStates.optJSONObject(OrderState.p102.name());
            if (jP102 != null) {
                long lastModifyTime = jP102.optLong("lastModifyTime");
                if (lastModifyTime > 0) {
                    result.append(" | 包裹已出库:").append(DateUtil.getLongDate(lastModifyTime));
                }
            }
            JSONObject jP112 = processStates.optJSONObject(OrderState.p112.name());
            if (jP112 != null) {
                long lastModifyTime = jP112.optLong("lastModifyTime");
                if (lastModifyTime > 0) {
                    result.append(" | 包裹已送达:").append(DateUtil.getLongDate(lastModifyTime));
                }
            }

            JSONObject jP201 = payStates.optJSONObject(OrderState.p201.name());
            if (jP201 != null) {
                long lastModifyTime = jP201.optLong("lastModifyTime");
                if (lastModifyTime > 0) {
                    result.append(" | 已支付:").append(DateUtil.getLongDate(lastModifyTime));
                }
            }

        }

        return result.toString();
    }


    /**
     * Returns the finish time as a long date. It returns "" when there is no finish info, when
     * finishTime is 0, or when reading it throws.
     */
    String getFinishTime(JSONObject jOrder) {
        String result = "";
        try {
            JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
            if (jFinishInfo != null) {
                long finishTime = jFinishInfo.optLong("finishTime");
                if (finishTime != 0) result = DateUtil.getLongDate(finishTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rules as getFinishTime, but formats the time as a short date.
     */
    String getFinishDate(JSONObject jOrder) {
        String result = "";
        try {
            JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
            if (jFinishInfo != null) {
                long finishTime = jFinishInfo.optLong("finishTime");
                if (finishTime != 0) result = DateUtil.getShortDate(finishTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
