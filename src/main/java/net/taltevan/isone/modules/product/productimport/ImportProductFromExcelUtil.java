/*
 * Imports products from an Excel file given by URL. It parses the file into JSON, walks the rows
 * of the first sheet within the configured line range, turns each row's cells into product info
 * and passes that to the product import executor. Each row's outcome is added to a time log, and
 * an ExecuteReport counts successes and skips. Empty input, a parse failure or an exception ends
 * the run early, but the finally block still writes a closing summary with the elapsed time and
 * both counts.
 */
package net.taltevan.isone.modules.product.productimport;

import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.product.productimport.impl.AbstractProductImportExecutor;
import net.taltevan.isone.modules.product.tools.Excel2ProductInfoHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportProductFromExcelUtil extends AbstractProductImportExecutor {
    /**
     * 从excel导入商品
     */
    public static void doImportProducts(String merchantId, String userId, JSONObject jConfig, String excelUrl) throws Exception {
        // The start time is taken before any checks, so the summary's duration also covers early
        // returns.
        long executeBeginTime = System.currentTimeMillis();
        ExecuteReport executeReport = new ExecuteReport();

        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, "ImportProductFromExcelLog");
        try {
            if (StringUtils.isBlank(excelUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "excel文件url为空");
                return;
            }

            // 解析excel
            JSONObject jWeek = null;
            try {
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    String logInfo = "读取文件【" + excelUrl + "】失败，请重新上传文件后再试。";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    return;
                }
                // The parser's string output is expected to be JSON with a "sheets" array, where
                // each sheet has "rows" and each row has "cells".
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // jWeek is still null here only when parsing or JSON construction threw, because a
            // blank result has already returned.
            if (null == jWeek) {
                String logInfo = "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                return;
            }

            // Line numbers in the config are one-based and inclusive. An endLine of -1 means there
            // is no upper bound.
            int beginLine = jConfig.optInt("dataBeginLine");
            int endLine = jConfig.optInt("dataEndLine");

            JSONArray jSheets = jWeek.optJSONArray("sheets");
            if (null == jSheets) {
                String logInfo = "没有可导入的数据Sheet";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                return;
            }

            // Only the first sheet is imported. Any other sheets are ignored.
            JSONObject jSheet = jSheets.optJSONObject(0);
            JSONArray jRows = jSheet.optJSONArray("rows");
            if (null == jRows || jRows.length() == 0) {
                String logInfo = "没有可导入的数据行";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                return;
            }

            for (int r = beginLine - 1; r < jRows.length(); r++) {
                if (endLine != -1 && r > endLine - 1) {
                    break;
                }
                JSONObject jRow = jRows.optJSONObject(r);
                JSONArray jCells = jRow.optJSONArray("cells");
                JSONObject jProductInfo = Excel2ProductInfoHelper.toProductInfo(jCells, jConfig);

                // 真正导入
                JSONObject jAddResult = IsoneProductEngine.normalProductImportExecutor.doImportProduct(merchantId, userId, jProductInfo, jConfig);
                String resultCode = jAddResult.optString("code");
                String resultMsg = jAddResult.optString("msg");

                // r + 1 turns the index back into the one-based row number the user sees, with the
                // executor's msg after it.
                String logInfo = "第[" + (r + 1) + "]行 " + resultMsg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);

                // Only code "0" counts as a successful add. Every other code, including a missing
                // one read as an empty string, counts as a skip.
                if (resultCode.equals("0")) {
                    executeReport.incTotalAddSuccess(1);
                } else {
                    executeReport.incTotalSkip(1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入商品出现异常，异常信息为：" + e.getMessage());
        } finally {
            long executeEndTime = System.currentTimeMillis();
            // Because this runs in finally, the summary is written after every return path above
            // as well as after a caught exception.
            jLog = finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }

    //获取操作完成后的提示语
    public static JSONObject finalLog(JSONObject jLog, long beginTime, long endTime, ExecuteReport executeReport) throws Exception {
        String logInfo = "总耗时=" + (endTime - beginTime) + "毫秒";
        logInfo = logInfo + "。共成功导入商品数量=" + executeReport.getTotalAddSuccess();
        logInfo = logInfo + "; 未导入总数量=" + executeReport.getTotalSkip();
        // Unlike the saveLog calls, this uses realSaveLog for the final summary entry.
        jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
        return jLog;
    }
}
