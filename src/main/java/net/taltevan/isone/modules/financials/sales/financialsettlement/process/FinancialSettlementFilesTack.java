/*
 * A job that loads one settlement, named by "fsId" in its JSON params, and builds sales report
 * search args from its pay date range and seller. With those args and the "mid" merchant id it
 * then produces three export files for the settlement, in the order list, collect, items. init
 * must store the params before exec runs. Blank params, an empty JSON object or a missing
 * settlement end exec with no files written.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.process;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.financialsettlement.AbstractExportFinancialSettlementFile;
import net.taltevan.isone.modules.financials.sales.financialsettlement.impl.ExportSalesReportCollectFile;
import net.taltevan.isone.modules.financials.sales.financialsettlement.impl.ExportSalesReportItemsFile;
import net.taltevan.isone.modules.financials.sales.financialsettlement.impl.ExportSalesReportListFile;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.jobs.ITask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class FinancialSettlementFilesTack implements ITask{
    private static Log log = LogFactory.getLog(FinancialSettlementFilesTack.class);

    /**
     * The raw JSON string kept by init and parsed by exec.
     */
    String params;

    public void init(String params) throws Exception {
        this.params = params;
    }

    public String getParams() throws Exception {
        return params;
    }

    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) return;
        JSONObject jParams = new JSONObject(params);
        if (jParams == null || jParams.length() == 0) return;
        String fsId = jParams.optString("fsId");
        String merchantId = jParams.optString("mid");
        // A missing fsId becomes "", which getFinancialSettlementById turns into null, so exec
        // stops at the next check.
        JSONObject jFinancialSettlement = IsoneOrderEngine.financialSettlementService.getFinancialSettlementById(fsId);

        if (jFinancialSettlement == null || jFinancialSettlement.length() == 0) return;

        // All three exports share this one args object and the same merchant id.
        SalesReportSearchArgs salesReportSearchArgs = setSearchArgs(jFinancialSettlement);

        AbstractExportFinancialSettlementFile exportFinancialSettlementFile = new ExportSalesReportListFile();
        exportFinancialSettlementFile.setFsId(fsId);
        // The empty second argument is passed unchanged to each of the three createFile calls.
        exportFinancialSettlementFile.createFile(merchantId, "", salesReportSearchArgs);

        exportFinancialSettlementFile = new ExportSalesReportCollectFile();
        exportFinancialSettlementFile.setFsId(fsId);
        exportFinancialSettlementFile.createFile(merchantId, "", salesReportSearchArgs);

        exportFinancialSettlementFile = new ExportSalesReportItemsFile();
        exportFinancialSettlementFile.setFsId(fsId);
        exportFinancialSettlementFile.createFile(merchantId, "", salesReportSearchArgs);

    }

    /**
     * Missing or zero pay dates (optLong gives 0) leave that bound unset, and a blank sellerId
     * leaves the seller unset.
     */
    private static SalesReportSearchArgs setSearchArgs( JSONObject jFinancialSettlement) throws Exception {

        long beginPayDate = jFinancialSettlement.optLong("beginPayDate");
        long endPayDate = jFinancialSettlement.optLong("endPayDate");

        JSONObject seller = jFinancialSettlement.optJSONObject("seller");

        SalesReportSearchArgs salesReportSearchArgs = new SalesReportSearchArgs();
        if(beginPayDate != 0){
            salesReportSearchArgs.setBeginPayTime(beginPayDate);
        }
        if(endPayDate != 0){
            salesReportSearchArgs.setEndPayTime(endPayDate);
        }
        if(StringUtils.isNotBlank(seller.optString("sellerId") )){
            salesReportSearchArgs.setSellerId(seller.optString("sellerId"));
        }

        return salesReportSearchArgs;
    }
}
