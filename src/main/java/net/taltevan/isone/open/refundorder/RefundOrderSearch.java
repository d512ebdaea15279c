/*
 * Searches refund orders for an open-API app and returns one page of them. exec scopes the request
 * to the calling app and reshapes the result of getRefundOrders. getRefundOrders validates paging,
 * copies each non-blank filter into RefundSearchArgs and runs the full-text search for matching
 * ids. It then loads those refund orders and passes each through getSmallRefundOrder with the
 * columns chosen by fields.
 */
package net.taltevan.isone.open.refundorder;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderrefund.RefundSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RefundOrderSearch extends AbstractRefundOrderGet implements
		IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {

		String appMerchantId = jParamInfo.optString("appMerchantId");
		// head_merchant adds no scope; an og_ id is treated as an organization and any other id as
		// a merchant, overwriting whatever the caller sent under that key.
		if (!appMerchantId.equals("head_merchant")) {
			if (appMerchantId.startsWith("og_")) {
				jParamInfo.put("organizationId", appMerchantId);
			} else {
				jParamInfo.put("merchantId", appMerchantId);
			}
		}
		JSONObject jDoResult = getRefundOrders(jParamInfo);
		// Any non-zero code, such as the paging errors 101 and 102, is returned unchanged; on
		// success total is copied with optString, so it goes out as a string.
		if (!jDoResult.optString("code").equals("0")) {
			return jDoResult;
		}
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("refundOrders", jDoResult.optJSONArray("refundOrders"));
		jResult.put("total", jDoResult.optString("total"));
		return jResult;
	}

	public static JSONObject getRefundOrders(JSONObject jSearchArgs)
			throws Exception {
		JSONObject jResult = new JSONObject();
		String organizationId = jSearchArgs.optString("organizationId");
		String merchantId = jSearchArgs.optString("merchantId");
		String refundType = jSearchArgs.optString("refundType");
		String returnOrderAliasCode = jSearchArgs.optString("returnOrderAliasCode");
		String orderAliasCode = jSearchArgs.optString("orderAliasCode");
		String processState = jSearchArgs.optString("processState");
		String refundState = jSearchArgs.optString("refundState");
		String closeState = jSearchArgs.optString("closeState");
		String beginCreateTime = jSearchArgs.optString("beginCreateTime");
		String endCreateTime = jSearchArgs.optString("endCreateTime");
		String beginWarehousingTime = jSearchArgs.optString("beginWarehousingTime");
		String endWarehousingTime = jSearchArgs.optString("endWarehousingTime");
		String beginClosedTime = jSearchArgs.optString("beginClosedTime");
		String endClosedTime = jSearchArgs.optString("endClosedTime");
		String page = jSearchArgs.optString("page");
		String page_size = jSearchArgs.optString("page_size");
		String keyword = jSearchArgs.optString("keyword");
		String fields = jSearchArgs.optString("fields");
		// page must pass checkNumber with bounds 1 and 1000, and page_size with bounds 1 and 100;
		// a failure returns code 101 or 102 before any search runs.
		if (!RequestParamsUtil.checkNumber(page, 1, 1000)) {
			return MessageHelper.getMessage("101", "page参数为空或者不合法");
		}
		if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
			return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
		}
		int intPage = Integer.parseInt(page);
		int intLimit = Integer.parseInt(page_size);
		if (intPage == 0)
			intPage = 1;
		if (intLimit == 0)
			intLimit = 10;
		// start is the offset of the first hit: page 3 with page_size 20 gives (3 - 1) * 20 = 40.
		int start = (intPage - 1) * intLimit;
		RefundSearchArgs searchArgs = new RefundSearchArgs();
		if (StringUtils.isNotBlank(merchantId)) {
			// A head_merchant merchantId adds no merchant filter, so direct callers of
			// getRefundOrders get the same unscoped search that exec gives that app.
			if (!merchantId.equals("head_merchant")) {
				searchArgs.setMerchantId(merchantId);
			}
		}
		if (StringUtils.isNotBlank(organizationId)) {
			searchArgs.setOrganizationId(organizationId);
		}
		if (StringUtils.isNotBlank(refundType)) {
			searchArgs.setRefundType(refundType);
		}
		if (StringUtils.isNotBlank(returnOrderAliasCode)) {
			searchArgs.setReturnOrderAliasCode(returnOrderAliasCode);
		}
		if (StringUtils.isNotBlank(orderAliasCode)) {
			searchArgs.setOrderAliasCode(orderAliasCode);
		}
		if (StringUtils.isNotBlank(keyword)) {
			searchArgs.setKeyword(keyword);
		}
		// The request key processState is stored as the approve state of the search.
		if (StringUtils.isNotBlank(processState)) {
			searchArgs.setApproveState(processState);
		}
		if (StringUtils.isNotBlank(refundState)) {
			searchArgs.setRefundState(refundState);
		}
		if (StringUtils.isNotBlank(closeState)) {
			searchArgs.setCloseState(closeState);
		}
		// Time bounds are strings turned into longs by DateUtil.getLongTime; each bound is
		// optional and set on its own.
		if (StringUtils.isNotBlank(beginCreateTime)) {
			searchArgs.setBeginCreateTime(DateUtil
					.getLongTime(beginCreateTime));
		}
		if (StringUtils.isNotBlank(endCreateTime)) {
			searchArgs.setEndCreateTime(DateUtil.getLongTime(endCreateTime));
		}
		if (StringUtils.isNotBlank(beginWarehousingTime)) {
			searchArgs.setBeginWarehousingTime(DateUtil
					.getLongTime(beginWarehousingTime));
		}
		if (StringUtils.isNotBlank(endWarehousingTime)) {
			searchArgs.setEndWarehousingTime(DateUtil
					.getLongTime(endWarehousingTime));
		}
		if (StringUtils.isNotBlank(beginClosedTime)) {
			searchArgs.setBeginClosedTime(DateUtil
					.getLongTime(beginClosedTime));
		}
		if (StringUtils.isNotBlank(endClosedTime)) {
			searchArgs.setEndClosedTime(DateUtil.getLongTime(endClosedTime));
		}
		SortField[] sortFields = new SortField[1];
		// Hits are sorted on createTime compared as a string, so the text form of the stored value
		// decides the order.
		sortFields[0] = new SortField("createTime", SortField.Type.STRING, true);

		searchArgs.setSortFields(sortFields);
		searchArgs.setFromPath(start);
		searchArgs.setFetchCount(intLimit);
		SearchResults results = null;
		// The search returns only ids and the total hit count; total counts all matches, not just
		// the page of up to page_size ids.
		results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		int totalCount = results.getTotal();
		List<String> ids = results.getLists();
		JSONObject jReturnColumns = getReturnColumns(fields);
		// The full records are loaded from refundService by those ids and each is reduced with
		// getSmallRefundOrder, so the list follows the order of the loaded records.
		List<JSONObject> returnOrderLists = IsoneModulesEngine.refundService
				.getListDataByIds(ids, false);
		List<JSONObject> recordList = new ArrayList<JSONObject>();
		for (JSONObject jRefundOrder : returnOrderLists) {
			recordList.add(getSmallRefundOrder(jRefundOrder, jReturnColumns));
		}
		jResult.put("code", "0");
		jResult.put("refundOrders", recordList);
		jResult.put("total", totalCount);
		return jResult;
	}
}
