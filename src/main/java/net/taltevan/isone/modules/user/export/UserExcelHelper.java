/*
 * Runs a user export end to end: it pages user ids out of the full-text search, loads the users in
 * batches, writes them through a subclass into a streaming workbook, then uploads the file and
 * records its location on the export record. doExpUserItem counts the matches, calls exportUser
 * and records success or the error text. exportUser hands each search page to doWriteUserRowInfo,
 * which opens titled sheets as needed and calls doWriteUserRow per user.
 */
package net.taltevan.isone.modules.user.export;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.order.OrderFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UserExcelHelper {

    /**
     * Row count a sheet may exceed before a new sheet is opened; doExpUserItem overwrites it with
     * its maxSheetnumb argument.
     */
    int onSheetMaxNum = 60000;
    /**
     * Ids per batch passed to getListDataByIds.
     */
    int readCount = 1000;
    /**
     * Ids fetched per search page.
     */
    int searchCount = 10000;

    /**
     * Empty means no configured fields, so subclasses use their default columns; exportUser
     * replaces it from the export record.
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


    /**
     * init
     */
    abstract void init();

    /**
     * 写标题
     *
     * @param sheet
     */
    abstract void writeRowTitleInf(Sheet sheet, CellStyle hssfCellStyle);

    /***
     * 写用户信息
     *
     * @param jUser
     * @param sheet
     * @param hssfCellStyle
     * @param k
     */
    abstract int doWriteUserRow(JSONObject jUser, Sheet sheet, CellStyle hssfCellStyle, int k) throws Exception;

    /**
     * 执行导出工作【公共】
     *
     * @param userSearchArgs
     * @param sheetName
     * @param exportId
     */
    public void doExpUserItem(UserSearchArgs userSearchArgs, String sheetName, String exportId, int maxSheetnumb) {
        try {

            onSheetMaxNum = maxSheetnumb;

            // A one-hit search suffices: only the total is used, as the upper bound for paging.
            userSearchArgs.setFetchCount(1);
            userSearchArgs.setFromPath(0);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(userSearchArgs);
            int rowCount = searchResult.getTotal();

            exportUser(userSearchArgs, sheetName, exportId, searchCount, 0, rowCount);

            // State "2" is recorded only when the whole export, upload included, returns without
            // an exception; any failure records the stack text instead.
            ExportResultUtil.noteExportState(exportId, "2");
        } catch (Exception ex) {
            ex.printStackTrace();
            ExportResultUtil.noteExportErrMsg(exportId, ExceptionUtil.getStackMsg(ex));
        }
    }

    /**
     * 开始导出用户及用户订单
     *
     * @param userSearchArgs
     * @param sheetName
     * @param exportId
     * @param readAmount
     * @param start
     * @param rowCount
     */
    public void exportUser(UserSearchArgs userSearchArgs, String sheetName, String exportId, int readAmount, int start, int rowCount) throws Exception {

        // SXSSFWorkbook keeps only the last 100 rows of each sheet in memory and flushes older
        // ones to temporary files, which dispose in the finally block removes whether or not the
        // export succeeds.
        Workbook workbook = new SXSSFWorkbook(100);
        try {
        JSONObject export = IsoneModulesEngine.userExportService.getExport(exportId);
        String fields = export.optString("exportFields");
        // With rowCount 25000 and readAmount 10000 the pages start at 0, 10000 and 20000; an empty
        // page ends the loop early.
        while (start < rowCount) {
            userSearchArgs.setFetchCount(readAmount);
            userSearchArgs.setFromPath(start);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(userSearchArgs);
            List<String> ids = searchResult.getLists();
            if (ids == null || ids.size() == 0) break;

            if (StringUtils.isNotBlank(fields)) {
                // The fields must be set before the first page is written, since every new sheet
                // builds its title row from them.
                setExportFields(new JSONArray(fields));
            }

            int sheetRowCount = doWriteUserRowInfo(ids, sheetName, workbook, exportId);
            start += ids.size();
            ExportResultUtil.noteExportExpNumb(exportId, sheetRowCount);
        }

        export = IsoneModulesEngine.userExportService.getExport(exportId);

        // 文件写入 开始
        StringBuffer fileName = new StringBuffer();
        fileName.append(exportId);
        fileName.append(".xlsx");
        JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(workbook, fileName.toString());
        String fileId = fileObject.optString("fileId");
        String fileHttp = IsoneBaseEngine.fileService.getFullPath(fileId);
        //记录导出文件路径
        export.put("fileId", export.optString("fileId") + fileId + ";");
        export.put("fileHttp", export.optString("fileHttp") + fileHttp + ";");
        // 保存文件路径
        IsoneModulesEngine.userExportService.saveExport(export, export.optString("modifyUserId"));
        } finally {
            ((SXSSFWorkbook) workbook).dispose();
        }
    }

    /**
     * 将用户数据写入工作册
     *
     * @param userIds   用户ID
     * @param sheetName
     * @param workbook
     * @return
     * @throws Exception
     */
    private int doWriteUserRowInfo(List<String> userIds, String sheetName, Workbook workbook, String exportId) throws Exception {

        int totalResult = 0;

        if (userIds == null || userIds.size() == 0) {
            return totalResult;
        }

        CellStyle hssfCellStyle = workbook.createCellStyle();
        hssfCellStyle.setWrapText(true);
        hssfCellStyle.setAlignment(HorizontalAlignment.CENTER);
        hssfCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        Sheet sheet = null;

        // Batch example: 2500 ids give sublists [0,1000), [1000,2000) and [2000,2500), the last
        // end clamped to the list size.
        int start = 0, end = readCount;
        while (start < userIds.size()) {

            if (end > userIds.size()) {
                end = userIds.size();
            }

            List<String> ids = userIds.subList(start, end);

            // Each batch continues on the workbook's last sheet; a sheet is created and titled
            // only for the first batch or once the last sheet exceeds onSheetMaxNum rows. Names
            // add the new sheet's 1-based number, so name s gives s1, s2.
            if (workbook.getNumberOfSheets() > 0) {
                sheet = workbook.getSheetAt(workbook.getNumberOfSheets() - 1);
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

            int k = 1;

            List<JSONObject> jUsers = IsoneModulesEngine.userService.getListDataByIds(ids, false);

            String oService = "c_o_u_1000";
            for (JSONObject jUser : jUsers) {


                if (jUser == null) {
                    continue;
                }


                // For export ids containing "userOrders", users whose first page of up to 10000
                // orders is null or empty are skipped and add nothing to the total.
                if (exportId.indexOf("userOrders") >= 0) {
                    ConcurrentHashMapExt oMap = OrderFunction.getMyOrderList(jUser.optString("id"), oService, "all", 1, 10000);
                    if (oMap == null) {
                        continue;
                    }
                    List<JSONObject> lists = (List<JSONObject>) oMap.get("lists");
                    if (lists == null || lists.size() == 0) {
                        continue;
                    }
                }

                k = doWriteUserRow(jUser, sheet, hssfCellStyle, k);

                // Adds what the subclass returns: 1 per user for the user layout, the number of
                // item rows for the order layout.
                totalResult += k;

                // With limit 60000 a sheet rolls over once it holds more than 60000 rows, i.e. the
                // title plus 60000 one-row users; multi-row writers can overshoot before this
                // check.
                if (sheet.getPhysicalNumberOfRows() > onSheetMaxNum) {
                    sheet = workbook.createSheet(sheetName + (workbook.getNumberOfSheets() + 1));
                    sheet.setDefaultColumnWidth(20);
                    writeRowTitleInf(sheet, hssfCellStyle);
                }
            }

            start += ids.size();
            end += ids.size();
        }

        return totalResult;
    }


}
