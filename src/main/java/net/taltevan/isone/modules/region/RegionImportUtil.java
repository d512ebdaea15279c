/*
 * Imports regions from a spreadsheet into the column tree. The batch method parses the workbook at
 * the given URL into JSON and walks the rows of the first sheet that has any. For each row it
 * reads the cell at column index 0 as a "|"-separated path and passes it to the per-path method.
 * That method resolves each level under a fixed root, reusing a child with the same name and
 * creating it otherwise. Progress and per-row failures go to one log object, and totals with
 * elapsed time are written when the run ends.
 */
package net.taltevan.isone.modules.region;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionImportUtil {

    /**
     * This is a regex for String.split, so the pipe is escaped; "A|B|C" yields three levels.
     */
    static String SPLIT_FLAG = "\\|";

    public static void doImportRegion(String userId, JSONObject jConfig, String excelUrl) throws Exception {
        long executeBeginTime = System.currentTimeMillis();
        ExecuteReport executeReport = new ExecuteReport();

        final String merchantId = "head_merchant";

        // Each run writes one log record; saveLog returns the object the next call must use, so
        // jLog is reassigned after every save.
        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(
                merchantId, userId, "BatchImportRegionLog");

        try {
            if (StringUtils.isBlank(excelUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入文件url为空");
                return;
            }
            // The URL is HTML-escaped because log entries, including the link built below, are
            // stored as HTML.
            String excelUrlHtml = StringEscapeUtils.escapeHtml(excelUrl);
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入文件地址：<a href=\""
                    + excelUrlHtml + "\" target='_blank'>" + excelUrlHtml + "</a>");

            JSONObject jWeek = null;
            try {
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取文件【" + excelUrlHtml + "】失败，请重新上传文件后再试。");
                    return;
                }
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // jWeek is null both when parsing threw and when the text was not valid JSON, because
            // the inner catch only prints the exception.
            if (jWeek == null) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等");
                return;
            }

            // beginLine and endLine are 1-based and inclusive. With beginLine 2 and endLine 5, the
            // loop visits indices 1 to 4; an endLine of -1 means read to the last row.
            int beginLine = jConfig.optInt("beginLine", 1);
            int endLine = jConfig.optInt("endLine", -1);

            JSONArray jSheets = jWeek.optJSONArray("sheets");
            for (int i = 0; i < jSheets.length(); i++) {

                JSONObject jSheet = jSheets.optJSONObject(i);
                JSONArray jRows = jSheet.optJSONArray("rows");
                if (jRows == null || jRows.length() == 0)
                    continue;

                for (int r = beginLine - 1; r < jRows.length() && (endLine == -1 || r <= endLine - 1); r++) {
                    JSONObject jRow = jRows.optJSONObject(r);
                    JSONArray jCells = jRow.optJSONArray("cells");
                    try {
                        // 添加一个地区
                        String regionPath = getPathName(jCells, 0);
                        JSONObject jAddResult = doImportRegion(regionPath, jConfig);
                        String resultCode = jAddResult.optString("code");
                        String resultMsg = jAddResult.optString("msg");
                        // Only code "0" counts as a success. Any other code, including the one
                        // returned for a blank path, is counted as skipped and logged with its
                        // 1-based row number.
                        if (resultCode.equals("0")) {
                            executeReport.incTotalAddSuccess(1);
                        } else {
                            executeReport.incTotalSkip(1);
                            String logInfo = "第[" + (r + 1) + "]行 地区为【" + StringEscapeUtils.escapeHtml(regionPath) + "】，" + StringEscapeUtils.escapeHtml(resultMsg);
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 " + StringEscapeUtils.escapeHtml(e.getMessage()));
                        executeReport.incTotalSkip(1);
                    }
                }
                // The loop stops after the first sheet that has rows, so later sheets are never
                // read.
                break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog,
                "导入商品出现异常，异常信息为："+StringEscapeUtils.escapeHtml(e.getMessage()));
        }finally{


            long executeEndTime = System.currentTimeMillis();
            // This runs on every exit, including the early returns for a blank URL or an
            // unreadable file, so totals are saved even when they are zero.
            jLog = finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }

    /**
     * 添加一个地区，按<路经>进行添加
     * 返回 {'code':'0','msg':'', "regionId":"c_region_3245673"}
     *
     * @param regionPath [北京市|北京市|东城区]
     */
    public static JSONObject doImportRegion(String regionPath, final JSONObject config) {
        // The result is code "0" with the id of the deepest level, "201" for a blank path, or
        // "100" with the exception message. Levels created before a failure stay in the tree.
        JSONObject jResult = new JSONObject();
        String infoTitle = "";
        try {
            if (StringUtils.isBlank(regionPath)) {
                return MessageHelper.getMessage("201", "必要的regionPath参数为空");
            }

            infoTitle = regionPath;
            // This is the root of the region tree, the same id that RegionUtil's path lookups use.
            String rootColumnId = "c_region_1602";

            String columnId = addColumn(regionPath, rootColumnId);


            jResult.put("code", "0");
            jResult.put("msg", "地区导入成功");
            jResult.put("regionId", columnId);

            return jResult;
        } catch (Exception e) {
            try {
                if (StringUtils.isBlank(infoTitle))
                    infoTitle = "未知";
                jResult.put("code", "100");
                jResult.put("msg", "商品【" + infoTitle + "】导入失败，原因是" + e.getMessage());
            } catch (JSONException e1) {
            }
            return jResult;
        }

    }

    // INIT返回id
    private static String addColumn(String columnPathName, String rootColumnId) throws Exception {

        // Each trimmed segment is resolved under the id returned for the previous one, so "A | B |
        // C" walks three levels and returns C's id.
        String[] cns = columnPathName.split(SPLIT_FLAG);

        String parentId = rootColumnId;
        for (int i = 0; i < cns.length; i++) {
            String rootName = cns[i];
            parentId = addChildColumn(parentId, rootName.trim());
        }
        return parentId;
    }

    private static String addChildColumn(String parentId, String columnName)
            throws Exception {
        // An existing child with an exactly equal name is reused. Only when none matches is a new
        // column built and added, with its new id put back on it, so both branches read "id" the
        // same way. Among same-named siblings, the first in list order wins.
        JSONObject jColumn = getColumn(parentId, columnName);
        String id;
        if (jColumn == null) {// init
            jColumn = initColumn(columnName, parentId);
            id = IsoneBaseEngine.columnService.addToColumn(parentId, jColumn);
            jColumn.put("id", id);
        }

        return jColumn.optString("id");
    }


    private static JSONObject getColumn(String parentId, String columnName)
            throws Exception {

        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(parentId);
        for (JSONObject jColumn : children) {
            String name = jColumn.optString("name");
            if (name.equals(columnName)) {
                return jColumn;
            }
        }
        return null;
    }

    private static JSONObject initColumn(String name, String parentId) throws Exception {
        JSONObject column = new JSONObject();
        column.put("name", name);
        column.put("title", name);
        column.put("parentId", parentId);
        // Every created level gets this fixed position and the region column type, which
        // getRegionIdByFullPath filters on.
        column.put("pos", "100");
        column.put("columntype", "coltype_RegionMgt");
        column.put("fullname", "");
        return column;
    }

    private static JSONObject getCell(JSONArray jCells, int columnIndex) throws Exception {
        for (int i = 0; i < jCells.length(); i++) {
            JSONObject jCell = jCells.optJSONObject(i);
            // Cells are matched by their stored columnIndex rather than their place in the array.
            // A cell without that key reads as 0, and null is returned when no cell matches.
            int cIndex = jCell.optInt("columnIndex");
            if (cIndex == columnIndex)
                return jCell;
        }
        return null;
    }

    private static String getPathName(JSONArray jCells, int columnIndex) throws Exception {
        JSONObject jCell = getCell(jCells, columnIndex);
        if (jCell == null)
            return null;
        return jCell.optString("value");
    }


    private static JSONObject finalLog(JSONObject jLog, long beginTime, long endTime, ExecuteReport executeReport) throws Exception {
        // The summary reads, for example, 总耗时=1500毫秒。共成功导入数量=3; 未导入总数量=1.
        String logInfo = "总耗时="+(endTime-beginTime)+"毫秒";
        logInfo += "。共成功导入数量="+executeReport.getTotalAddSuccess();
        logInfo += "; 未导入总数量="+executeReport.getTotalSkip();
        jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
        return jLog;
    }
}
