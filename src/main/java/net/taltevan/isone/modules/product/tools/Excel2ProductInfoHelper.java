/*
 * Turns one spreadsheet row into a product info object. The row is a JSONArray of {columnIndex,
 * value} cells, and the work is driven by a column-mapping config shaped like the sample above
 * toProductInfo. toProductInfo runs five passes over the same row and config, each filling a
 * different part of the result. They produce plain keyed fields, one same-style "name:value"
 * string, a semicolon-joined inventory string, a semicolon-joined dynamic attribute string and a
 * temporary ERP object, and the last four are handed to ProductInfoHelper setters. Cells are found
 * by their columnIndex field, not their array position, so a row may skip empty columns. finalLog
 * separately saves an import timing and count summary.
 */
package net.taltevan.isone.modules.product.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Excel2ProductInfoHelper {

    /*
    {
        commonColumns:
        [
            {
                columnKey:"name",
                columnIndex:1
            },
            {
                columnKey:"",
                columnIndex:2
            }
        ],
        sameStyleColumn:
        {
            columnName:"",
            columnIndex:3
        },
        inventoryColumns:
        [
            {
                columnName:"",
                columnIndex:4
            },
            {
                columnName:"",
                columnIndex:5
            }
        ],
        dynaAttrColumns:
        [
            {
               columnName:"",
               columnIndex:6,
               valueType:"1"
            },
            {
                columnName: "",
                columnIndex: 7,
                valueType: "2"
             },
            {
                columnName: "",
                    columnIndex: 8,
                    valueType: "1"
             }
        ],
        erpColumns: [
        {
            columnKey: "",
            columnIndex: 9
        },
        {
            columnKey: "",
            columnIndex: 10
        }
    ]

    }

     */
    public static JSONObject toProductInfo(JSONArray jCells, JSONObject jConfig) throws Exception {
        // A config with a section missing just skips that pass. Outside the same-style section, a
        // blank or non-numeric columnIndex throws NumberFormatException from Integer.parseInt and
        // aborts the whole row.
        JSONObject jProductInfo = new JSONObject();
        //处理通用属性列
        setCommonColumnValues(jProductInfo, jCells, jConfig);
        //处理同款属性列（只处理一个同款属性列）
        setSameStyleColumnValues(jProductInfo, jCells, jConfig);
        //处理库存属性列
        setInventoryColumnValues(jProductInfo, jCells, jConfig);
        //处理动态属性列
        setDynaColumnValues(jProductInfo, jCells, jConfig);
        //处理erp相关信息
        setTempErpInfo(jProductInfo, jCells, jConfig);
        return jProductInfo;
    }


    /**
     * Writes each configured column's trimmed cell text under its columnKey. A column whose cell
     * is absent leaves the key unset rather than empty.
     */
    private static void setCommonColumnValues(JSONObject jProductInfo, JSONArray jCells, JSONObject jConfig) throws Exception {
        if (jProductInfo == null || jCells == null || jConfig == null) {
            return;
        }
        //获取通用属性列配置
        JSONObject commonColumns = getCommonColumns(jConfig);
        // Walks the key-to-index pairs built by getCommonColumns; the String casts hold because
        // that method stores each index through optString.
        Map map = commonColumns.getObjectMap();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String columnKey = (String) entry.getKey();
            String columnIndex = (String) entry.getValue();
            setValue(jProductInfo, columnKey, getCell(jCells, Integer.parseInt(columnIndex)));
        }
    }


    /**
     * Reads only the one sameStyleColumn object. With columnName "color" and cell "red" it
     * produces "color:red"; a missing cell gives "color:". A blank name or index writes nothing.
     */
    private static void setSameStyleColumnValues(JSONObject jProductInfo, JSONArray jCells, JSONObject jConfig) throws Exception {
        JSONObject jColumn = jConfig.optJSONObject("sameStyleColumn");
        if (jColumn == null) {
            return;
        }
        String columnName = jColumn.optString("columnName");
        String columnIndex = jColumn.optString("columnIndex");
        StringBuilder sameStylePropertyInfo = new StringBuilder();
        if (StringUtils.isNotBlank(columnName) && StringUtils.isNotBlank(columnIndex)) {
            String columnValue = "";
            JSONObject jCellValue = Excel2ProductInfoHelper.getCell(jCells, Integer.parseInt(columnIndex));
            if (jCellValue != null) {
                columnValue = jCellValue.optString("value");
            }
            sameStylePropertyInfo.append(columnName).append(":").append(columnValue);
        }
        // Non-empty exactly when the block above ran.
        if (sameStylePropertyInfo.length() > 0) {
            ProductInfoHelper.setSameStylePropertyInfo(jProductInfo, sameStylePropertyInfo.toString());
        }
    }

    /**
     * Joins "name:value" pairs with ";", e.g. size with M and color with red give
     * "size:M;color:red". Values go in untrimmed and unescaped.
     */
    private static void setInventoryColumnValues(JSONObject jProductInfo, JSONArray jCells, JSONObject jConfig) throws Exception {
        JSONArray columns = jConfig.optJSONArray("inventoryColumns");
        if (columns == null || columns.length() == 0) {
            return;
        }
        StringBuilder inventoryPropertyInfo = new StringBuilder();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject jColumn = columns.optJSONObject(i);
            String columnName = jColumn.optString("columnName");
            String columnIndex = jColumn.optString("columnIndex");
            String columnValue = "";
            JSONObject jCellValue = Excel2ProductInfoHelper.getCell(jCells, Integer.parseInt(columnIndex));
            if (jCellValue != null) {
                columnValue = jCellValue.optString("value");
            }
            // The separator is added only before the second and later pairs.
            if (inventoryPropertyInfo.length() > 0) {
                inventoryPropertyInfo.append(";").append(columnName).append(":").append(columnValue);
            } else {
                inventoryPropertyInfo.append(columnName).append(":").append(columnValue);
            }
        }
        // Always true here, since the array is non-empty and each iteration appends at least ":".
        if (inventoryPropertyInfo.length() > 0) {
            ProductInfoHelper.setInventoryPropertyInfo(jProductInfo, inventoryPropertyInfo.toString());
        }
    }

    /**
     * Joins "name,value,valueType" triples with ";", e.g. weight/5/1 and note/abc/2 give
     * "weight,5,1;note,abc,2". Inside each item the fields are separated by commas, unlike the
     * colon in the inventory form.
     */
    private static void setDynaColumnValues(JSONObject jProductInfo, JSONArray jCells, JSONObject jConfig) throws Exception {
        JSONArray columns = jConfig.optJSONArray("dynaAttrColumns");
        if (columns == null || columns.length() == 0) {
            return;
        }
        StringBuilder dynaPropertyInfo = new StringBuilder();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject jColumn = columns.optJSONObject(i);
            String columnName = jColumn.optString("columnName");
            String columnIndex = jColumn.optString("columnIndex");
            String valueType = jColumn.optString("valueType");
            String columnValue = "";
            JSONObject jCellValue = Excel2ProductInfoHelper.getCell(jCells, Integer.parseInt(columnIndex));
            if (jCellValue != null) {
                columnValue = jCellValue.optString("value");
            }
            if (dynaPropertyInfo.length() > 0) {
                dynaPropertyInfo.append(";").append(columnName).append(",").append(columnValue).append(",").append(valueType);
            } else {
                dynaPropertyInfo.append(columnName).append(",").append(columnValue).append(",").append(valueType);
            }
        }
        if (dynaPropertyInfo.length() > 0) {
            ProductInfoHelper.setDynaPropertyInfo(jProductInfo, dynaPropertyInfo.toString());
        }
    }


    /**
     * Linear scan that returns the first cell whose columnIndex matches, or null. optInt reads a
     * missing columnIndex as 0, so such cells match a request for column 0.
     */
    public static JSONObject getCell(JSONArray jCells, int columnIndex) throws Exception {
        for (int i = 0; i < jCells.length(); i++) {
            JSONObject jCell = jCells.optJSONObject(i);
            int cIndex = jCell.optInt("columnIndex");
            if (cIndex == columnIndex) {
                return jCell;
            }
        }
        return null;
    }


    /**
     * A cell without a "value" key stores "" under the key.
     */
    private static void setValue(JSONObject jProductInfo, String key, JSONObject jValue) throws Exception {
        if (jProductInfo == null || jValue == null) {
            return;
        }
        jProductInfo.put(key, jValue.optString("value").trim());
    }
  
    /**
     * Builds a columnKey-to-index-string object. With duplicate keys the later entry wins because
     * put overwrites, and a blank key is stored as well.
     */
    private static JSONObject getCommonColumns(JSONObject jConfig) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray columns = jConfig.optJSONArray("commonColumns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject jColumn = columns.optJSONObject(i);
                String columnKey = jColumn.optString("columnKey");
                if (checkColumnKey(columnKey)) {
                    result.put(columnKey, jColumn.optString("columnIndex"));
                }
            }
        }
        return result;
    }


    /**
     * Every key passes, so getCommonColumns keeps all configured columns.
     */
    private static boolean checkColumnKey(String columnKey) throws Exception {
        //目前所有通用属性列都允许导入
        return true;
    }


    /**
     * Unlike the other sections, an empty erpColumns array still reaches the setter, with an empty
     * object. Values are stored untrimmed, and columns whose cell is absent are left out.
     */
    private static void setTempErpInfo(JSONObject jProductInfo, JSONArray jCells, JSONObject jConfig) throws Exception {
        JSONArray erpColumns = jConfig.optJSONArray("erpColumns");
        if (erpColumns == null) {
            return;
        }
        JSONObject jTempErpInfo = new JSONObject();
        for (int i = 0; i < erpColumns.length(); i++) {
            JSONObject jColumn = erpColumns.optJSONObject(i);
            String columnKey = jColumn.optString("columnKey");
            String columnIndex = jColumn.optString("columnIndex");
            JSONObject jCellValue = Excel2ProductInfoHelper.getCell(jCells, Integer.parseInt(columnIndex));
            if (jCellValue != null) {
                String columnValue = jCellValue.optString("value");
                jTempErpInfo.put(columnKey, columnValue);
            }
        }
        ProductInfoHelper.setTempErpInfo(jProductInfo, jTempErpInfo);
    }


    /**
     * Returns "" both for an absent cell and for a cell without a value, so callers cannot tell
     * the two apart.
     */
    public static String getCellValue(JSONArray jCells, int index) throws Exception {
        JSONObject jCell = getCell(jCells, index);
        if (jCell == null) {
            return "";
        }
        return jCell.optString("value");
    }

    /**
     * Builds a Chinese summary of elapsed milliseconds plus success and skip counts; e.g. begin
     * 1000 and end 3500 give 2500. It returns whatever log object realSaveLog gives back, which
     * replaces the one passed in.
     */
    public static JSONObject finalLog(JSONObject jLog, long beginTime, long endTime, ExecuteReport executeReport) throws Exception {
        String logInfo = "总耗时=" + (endTime - beginTime) + "毫秒";
        logInfo += "。共成功导入数量=" + executeReport.getTotalAddSuccess();
        logInfo += "; 未导入总数量=" + executeReport.getTotalSkip();
        jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
        return jLog;
    }


}
