/*
 * Base for exporters that write a financial settlement file from sales report search arguments:
 * subclasses implement createFile, and creteExcelTitle builds the JSON description of one
 * spreadsheet column. The settlement id is held in a settable field that subclasses in this
 * package can read.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement;

import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;

import org.json.JSONObject;

public abstract class AbstractExportFinancialSettlementFile {

    String fsId;
    public String getFsId() {
        return fsId;
    }
    public void setFsId(String fsId) {
        this.fsId = fsId;
    }
    public abstract String createFile(String userPath, String newFileName, SalesReportSearchArgs args) throws Exception;

    /**
     * Each argument is stored as a string, so a column at index 0 and width 20 is described as
     * {"index":"0","columnWidth":"20",…} and any numbers reach the reader as text.
     */
    public JSONObject creteExcelTitle(String index,String columnWidth,String field,String title) throws Exception{
        JSONObject json = new JSONObject();
        
        json.put("index",index);                //列index
        json.put("columnWidth",columnWidth);    //列宽
        json.put("field",field);                //查询字段
        json.put("title",title);              //列标题
        return json;
    }
}
