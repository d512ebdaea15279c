/*
 * Answers an open-API sale report query. It maps the caller's appMerchantId onto a search scope,
 * runs a paged full-text search for report ids, loads those reports and trims each one to the
 * requested columns with the inherited getSmallSaleReport. exec only rewrites scope parameters and
 * then delegates to getSaleReports. getSaleReports validates paging first and returns a
 * MessageHelper error object (code 101 or 102) before any search is run. A successful call returns
 * code "0", the trimmed records and the total hit count.
 */
package net.taltevan.isone.open.salereport;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SaleReportSearch extends AbstractSaleReportGet implements IOpenService {


	/**
	 * Writes into the caller's jParamInfo and overwrites any existing value. An id starting with
	 * "og_" becomes organizationId, and any other id except "head_merchant" becomes merchantId.
	 * "head_merchant" leaves both keys as the caller sent them.
	 */
	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {

		String appMerchantId = jParamInfo.optString("appMerchantId");

		//人客户的appMerchantId="head_merchant"	组织的appMerchantId="og_"开头
		if (!appMerchantId.equals("head_merchant")) {
			if (appMerchantId.startsWith("og_")) {
				jParamInfo.put("organizationId", appMerchantId);
			} else {
				jParamInfo.put("merchantId", appMerchantId);
			}
		}
		return getSaleReports(jParamInfo);
	}


    /**
     * 获取全文检索结果列表
     */
    public static JSONObject getSaleReports(JSONObject jSearchArgs) throws Exception {


        JSONObject jResult = new JSONObject();


        String aliasCode = jSearchArgs.optString("aliasCode");
        String orderCreateBeginDate = jSearchArgs.optString("orderCreateBeginDate");
        String orderCreateEndDate = jSearchArgs.optString("orderCreateEndDate");

        String beginPayDate = jSearchArgs.optString("beginPayDate");
        String endPayDate = jSearchArgs.optString("endPayDate");
        String organizationId = jSearchArgs.optString("organizationId");

        String merchantId = jSearchArgs.optString("merchantId");
        String sellerId = jSearchArgs.optString("sellerId");
        String fields = jSearchArgs.optString("fields");
        String page = jSearchArgs.optString("page");
        String page_size = jSearchArgs.optString("page_size");

        // Both paging values must pass RequestParamsUtil.checkNumber with bounds 1 to 1000000.
        // Otherwise a numbered error message is returned instead of results.
        if (!RequestParamsUtil.checkNumber(page, 1, 1000000)) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }

        if (!RequestParamsUtil.checkNumber(page_size, 1, 1000000)) {
            return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
        }


        int intPage = Integer.parseInt(page);
        int intLimit = Integer.parseInt(page_size);


        if (intPage == 0) {
            intPage = 1;
        }
        if (intLimit == 0) {
            intLimit = 10;
        }
        // Offset of the first hit: page 3 with page_size 20 gives start (3-1)*20 = 40.
        int start = (intPage - 1) * intLimit;


        SalesReportSearchArgs salesReportSearchArgs = new SalesReportSearchArgs();

        // Any merchantId other than "head_merchant" becomes the seller filter. For
        // "head_merchant", sellerId is used unless it is blank or "-1", which leaves the search
        // without a seller filter.
        if (!StringUtils.equals(merchantId, "head_merchant")) {
            salesReportSearchArgs.setSellerId(merchantId);
        } else if (StringUtils.isNotBlank(sellerId) && !StringUtils.equals(sellerId, "-1")) {

            salesReportSearchArgs.setSellerId(sellerId);
        }


        if (StringUtils.isNotBlank(organizationId)) {
            salesReportSearchArgs.setOrganization(organizationId);
        }

        if (StringUtils.isNotBlank(aliasCode)) {
            salesReportSearchArgs.setOrderAliasCode(aliasCode);
        }
        // Each date bound is optional and is converted with DateUtil.getLongTime before it is set,
        // so begin and end can each be applied alone.
        if (StringUtils.isNotBlank(orderCreateBeginDate)) {
            salesReportSearchArgs.setOrderCreateBeginDate(DateUtil.getLongTime(orderCreateBeginDate));

        }
        if (StringUtils.isNotBlank(orderCreateEndDate)) {
            salesReportSearchArgs.setOrderCreateEndDate(DateUtil.getLongTime(orderCreateEndDate));
        }
        if (StringUtils.isNotBlank(beginPayDate)) {
            salesReportSearchArgs.setBeginPayTime(DateUtil.getLongTime(beginPayDate));
        }
        if (StringUtils.isNotBlank(endPayDate)) {
            salesReportSearchArgs.setEndPayTime(DateUtil.getLongTime(endPayDate));
        }


        salesReportSearchArgs.setFetchCount(intLimit);
        salesReportSearchArgs.setFromPath(start);
        // Both sort keys compare as strings in reverse order: first by alias code, and for equal
        // codes by pay time.
        boolean reverse = true;
        SortField[] sortFields = {new SortField("orderAliasCode", SortField.Type.STRING, reverse), new SortField("payTime", SortField.Type.STRING, reverse)};
        salesReportSearchArgs.setSortFields(sortFields);


        // total counts every match, while ids holds only the current page's ids, starting at start
        // and limited to intLimit.
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(salesReportSearchArgs);
        long totalCount = searchResult.getTotal();
        List<String> ids = searchResult.getLists();

        // The column set is parsed once and reused for every record on the page.
        JSONObject jReturnColumns = getReturnColumns(fields);


        List<JSONObject> saleList = IsoneOrderEngine.salesReportService.getListDataByIds(ids, false);
        JSONArray recordList = new JSONArray();

        JSONObject saleReport = null;

        // Records are trimmed and appended in the order getListDataByIds returns them.
        for (JSONObject jSaleItem : saleList) {

            saleReport = getSmallSaleReport(jSaleItem, jReturnColumns);

            recordList.put(saleReport);
        }
        jResult.put("code", "0");
        jResult.put("recordList", recordList);
        jResult.put("total", totalCount);
        return jResult;
    }
}
