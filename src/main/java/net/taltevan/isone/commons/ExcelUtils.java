/*
 * Converts between Excel workbooks and JSON. parseExcel fetches a workbook from a URL and renders
 * every sheet, row and cell as displayed text. createExcelList builds an xls sheet from column
 * definitions and JSON records, stores it through the file service and registers it with the
 * export file service. The two methods share no state.
 */
package net.taltevan.isone.commons;

import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading uploaded Excel files (xls or xlsx) into JSON, and writing lists of records as xls
 * export files.
 */
public class ExcelUtils {

    /**
     * Reads the workbook at the URL into {"sheets":[{"name":..,"rows":[{"cells":[{"columnIndex":0,
     * "value":".."}]}]}]}. Row i of the JSON is row i of the sheet (empty rows have no cells);
     * values are the text Excel shows, dates as "yyyy-MM-dd HH:mm:ss".
     */
    public static String parseExcel(String url) throws Exception {
        // The stream is opened before the try, so a failed open throws without reaching the
        // finally; once it is open, it is closed on every path.
        InputStream in = new URL(url).openStream();
        try {
            // WorkbookFactory detects the format from the content, so xls and xlsx take the same
            // path.
            Workbook workbook = WorkbookFactory.create(in);
            // The evaluator lets formula cells show their computed result instead of the formula
            // text.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            DataFormatter formatter = new DataFormatter();
            // A new SimpleDateFormat is made for each call, so concurrent calls share no
            // formatter.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONArray jSheets = new JSONArray();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                JSONArray jRows = new JSONArray();
                // getLastRowNum is the index of the last row, hence <=. A missing row gives null
                // and still adds an entry with no cells, so JSON row i stays sheet row i.
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    JSONArray jCells = new JSONArray();
                    // getLastCellNum is one past the last cell index, and it is negative for a row
                    // without cells, so the loop then does nothing. Null cells are skipped, which
                    // is why each cell carries its columnIndex.
                    for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                        Cell cell = row.getCell(c);
                        if (cell == null) {
                            continue;
                        }
                        String value;
                        // Dates are checked first so that they always come out in the fixed
                        // pattern instead of the cell's own display format. Only numeric cells are
                        // checked, so formula cells go to the formatter.
                        if (cell.getCellTypeEnum() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                            value = dateFormat.format(cell.getDateCellValue());
                        } else {
                            value = formatter.formatCellValue(cell, evaluator);
                        }
                        JSONObject jCell = new JSONObject();
                        jCell.put("columnIndex", c);
                        jCell.put("value", value);
                        jCells.put(jCell);
                    }
                    JSONObject jRow = new JSONObject();
                    jRow.put("cells", jCells);
                    jRows.put(jRow);
                }
                JSONObject jSheet = new JSONObject();
                jSheet.put("name", sheet.getSheetName());
                jSheet.put("rows", jRows);
                jSheets.put(jSheet);
            }
            JSONObject jWorkbook = new JSONObject();
            jWorkbook.put("sheets", jSheets);
            return jWorkbook.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the records as one xls sheet, one column per title ({"index","columnWidth","field",
     * "title"}, in index order), stores it in the file system and files it as an export file of
     * fileType under ownerId. A blank file name becomes the current time. Returns "ok" or "error".
     */
    public static String createExcelList(String ownerId, String fileName, String fileType,
                                         List<JSONObject> titles, List<JSONObject> records) {
        try {
            // Sorting a copy leaves the caller's titles list in its order.
            List<JSONObject> columns = new ArrayList<JSONObject>(titles);
            Collections.sort(columns, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    // A title without an index counts as 0.
                    return a.optInt("index") - b.optInt("index");
                }
            });
            Workbook workbook = new HSSFWorkbook();
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                JSONObject column = columns.get(c);
                header.createCell(c).setCellValue(column.optString("title"));
                int width = column.optInt("columnWidth");
                if (width > 0) {
                    // Widths are in units of 1/256 of a character and capped at 255 characters;
                    // for example, a columnWidth of 20 gives 5120. A width of 0 or less keeps the
                    // default width.
                    sheet.setColumnWidth(c, Math.min(width, 255) * 256);
                }
            }
            for (int r = 0; r < records.size(); r++) {
                // Row 0 holds the header, so record r goes to row r+1.
                Row row = sheet.createRow(r + 1);
                JSONObject record = records.get(r);
                for (int c = 0; c < columns.size(); c++) {
                    // A missing field gives null and leaves the cell out. A Number becomes a
                    // numeric cell; anything else is written as its text.
                    Object value = record.opt(columns.get(c).optString("field"));
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue(String.valueOf(value));
                    }
                }
            }
            long sysTime = System.currentTimeMillis();
            if (StringUtils.isBlank(fileName)) {
                // A blank name becomes the save time as "yyyy-MM-dd HH:mm:ss".
                fileName = net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(sysTime));
            } else {
                // The trailing ".xls" is cut so it is not doubled; "report.xls" is stored as
                // "report.xls" and filed as "report".
                fileName = StringUtils.removeEnd(fileName, ".xls");
            }
            JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(workbook, fileName + ".xls");
            // An upload without a fileId counts as failed, and nothing is filed.
            if (StringUtils.isBlank(fileObject.optString("fileId"))) {
                return "error";
            }
            fileObject.put("fileName", fileName);
            // createTime is the same millisecond time used for a default name, stored as text.
            fileObject.put("createTime", String.valueOf(sysTime));
            IsoneBaseEngine.exportFileService.addExportFile(ownerId, fileType, fileObject);
            return "ok";
        } catch (Exception e) {
            // Any failure, including from the two services, is printed and reported as "error".
            e.printStackTrace();
            return "error";
        }
    }
}
