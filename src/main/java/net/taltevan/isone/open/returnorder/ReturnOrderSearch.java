/*
 * Open-API handler that lists return orders for the calling app. exec turns the caller's
 * appMerchantId into a merchant or organization filter. getReturnOrders then validates paging,
 * copies each non-blank request field into an AfterServiceSearchArgs and runs a full-text search
 * for one page of ids plus a total count. It loads the records for those ids and trims each one to
 * the requested fields using helpers inherited from AbstractReturnOrderGet. A non-"0" code from
 * the search is passed back to the caller unchanged.
 */
package net.taltevan.isone.open.returnorder;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.retrunproduct.AfterServiceSearchArgs;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ReturnOrderSearch extends AbstractReturnOrderGet implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		// head_merchant adds no scope filter here, so this step does not narrow the search to one
		// merchant or organization.
		if (!appMerchantId.equals("head_merchant")) {
			// Ids with the og_ prefix scope the search by organization, and any other id scopes it
			// by merchant; the value overwrites whatever the request carried under that key.
			if (appMerchantId.startsWith("og_")) { // 分组id
				jParamInfo.put("organizationId", appMerchantId);
			} else { // 商户id
				jParamInfo.put("merchantId", appMerchantId);
			}
		}
		JSONObject jDoResult = getReturnOrders(jParamInfo);
		// Validation errors such as code 101 or 102 are returned as they are, message included.
		if (!jDoResult.optString("code").equals("0")) {
			return jDoResult;
		}
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("returnOrders", jDoResult.optJSONArray("returnOrders"));
		// getReturnOrders stores total as an int, and optString turns it into a string, so 37
		// becomes "37".
		jResult.put("total", jDoResult.optString("total"));
		return jResult;
	}

	/**
	 * Can also be called directly with an argument object that is already scoped. On success it
	 * returns code 0, returnOrders as a list of trimmed records, and total as the full match count
	 * rather than the page size.
	 */
	public static JSONObject getReturnOrders(
			JSONObject jSearchArgs) throws Exception {

		JSONObject jResult = new JSONObject();

		String organizationId = jSearchArgs.optString("organizationId");
		String merchantId = jSearchArgs.optString("merchantId");
		String buyerUserId = jSearchArgs.optString("buyerUserId");
		String aliasCode = jSearchArgs.optString("aliasCode");
		String orderAliasCode = jSearchArgs.optString("orderAliasCode");
		String processState = jSearchArgs.optString("processState");
		String warehousingState = jSearchArgs.optString("warehousingState");
		String beginCreateTime = jSearchArgs.optString("beginCreateTime");
		String endCreateTime = jSearchArgs.optString("endCreateTime");
		String beginWarehousingTime = jSearchArgs.optString("beginWarehousingTime");
		String endWarehousingTime = jSearchArgs.optString("endWarehousingTime");
		String page = jSearchArgs.optString("page");
		String page_size = jSearchArgs.optString("page_size");
		String keyword = jSearchArgs.optString("keyword");
		String fields = jSearchArgs.optString("fields");
    	String orderType = jSearchArgs.optString("orderType");

		// Paging is validated before parseInt below, with bounds 1..1000 for page and 1..100 for
		// page_size; a rejected page gives code 101 and a rejected page_size gives code 102.
		if (!RequestParamsUtil.checkNumber(page, 1, 1000)) {
			return MessageHelper.getMessage("101", "page参数为空或者不合法");
		}
		if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
			return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
		}
		int intPage = Integer.parseInt(page);
		int intLimit = Integer.parseInt(page_size);

		// A zero page falls back to 1 and a zero page size falls back to 10.
		if (intPage == 0){intPage = 1;}
		if (intLimit == 0){intLimit = 10;}

		// Zero-based offset of the first hit: page 3 with page_size 20 gives (3 - 1) * 20 = 40, so
		// hits 40..59 are fetched.
		int start = (intPage - 1) * intLimit;

		AfterServiceSearchArgs searchArgs = new AfterServiceSearchArgs();
		// Without orderType, the search defaults to returnProduct orders.
		if(StringUtils.isNotBlank(orderType)){
			searchArgs.setOrderType(orderType);
		}else
			searchArgs.setOrderType("returnProduct");

		// head_merchant as a merchantId is ignored here as well, which leaves the search unscoped
		// by merchant.
		if(!StringUtils.isBlank(merchantId) && !merchantId.equals("head_merchant")){
			searchArgs.setMerchantId(merchantId);
		}

		if (StringUtils.isNotBlank(organizationId)) {
			searchArgs.setOrganizationId(organizationId);
		}

		if (StringUtils.isNotBlank(buyerUserId)) {
			searchArgs.setBuyerUserId(buyerUserId);
		}

		if (StringUtils.isNotBlank(aliasCode)) {
			searchArgs.setAliasCode(aliasCode);
		}

		if (StringUtils.isNotBlank(orderAliasCode)) {
			searchArgs.setOrderAliasCode(orderAliasCode);
		}

		if (StringUtils.isNotBlank(keyword)) {
			searchArgs.setKeyword(keyword);
		}

		// The request's processState maps onto the approve-state filter.
		if (StringUtils.isNotBlank(processState)) {
			searchArgs.setApproveState(processState);
		}

		if (StringUtils.isNotBlank(warehousingState)) {
			searchArgs.setWarehousingState(warehousingState);
		}

		// Each time bound is optional and applied on its own; DateUtil.getLongTime converts the
		// request string to a long.
		if (StringUtils.isNotBlank(beginCreateTime)) {
			searchArgs.setBeginCreateTime(DateUtil.getLongTime(beginCreateTime));
		}

		if (StringUtils.isNotBlank(endCreateTime)) {
			searchArgs.setEndCreateTime(DateUtil.getLongTime(endCreateTime));
		}

		if (StringUtils.isNotBlank(beginWarehousingTime)) {
			searchArgs.setBeginWarehousingTime(DateUtil.getLongTime(beginWarehousingTime));
		}

		if (StringUtils.isNotBlank(endWarehousingTime)) {
			searchArgs.setEndWarehousingTime(DateUtil.getLongTime(endWarehousingTime));
		}
		// There is a single sort key: createTime, compared as a string type.
		SortField[] sortFields = new SortField[1];
		sortFields[0] = new SortField("createTime",SortField.Type.STRING, true);
		searchArgs.setSortFields(sortFields);

	    searchArgs.setFromPath(start);
	    searchArgs.setFetchCount(intLimit);

		// The search yields only the ids for the requested window plus the overall total, and full
		// records are loaded afterwards.
		SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

		int totalCount = results.getTotal();
		List<String> ids = results.getLists();

		// The fields string decides which columns each returned record keeps, and records are
		// trimmed in the order the loader returns them.
		JSONObject jReturnColumns = getReturnColumns(fields);
		List<JSONObject> returnOrderLists = IsoneOrderEngine.afterService.getListDataByIds(ids, false);
		List<JSONObject> recordList = new ArrayList<JSONObject>();
		for (JSONObject jReturnOrder : returnOrderLists) {
			recordList.add(getSmallReturnOrder(jReturnOrder, jReturnColumns));
		}

		jResult.put("code", "0");
		jResult.put("returnOrders", recordList);
		jResult.put("total", totalCount);
		return jResult;
	}
}
