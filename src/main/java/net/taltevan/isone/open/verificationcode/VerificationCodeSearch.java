/*
 * Pages through verification codes for the calling app. For an app other than "head_merchant",
 * exec forces the merchantId filter to that app's own id, while the head merchant may pass any
 * merchantId or none. getVerificationCodes checks paging and sets only the non-blank filters on
 * VerificationCodeSearchArgs. It fetches one page of ids sorted by id descending, loads those
 * records through verificationCodeService and trims each to the requested fields. The reply holds
 * code 0, recordList and total.
 */
package net.taltevan.isone.open.verificationcode;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderVerificationCode.VerificationCodeSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 接口功能：完成多条件查询 或者 复杂查询
 **/
public class VerificationCodeSearch extends AbstractVerificationCodeGet
		implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		if (!appMerchantId.equals("head_merchant")) {
			// Any merchantId the app sent is replaced here, so it cannot filter on another
			// merchant's codes.
			jParamInfo.put("merchantId", appMerchantId);
		}
		return getVerificationCodes(jParamInfo);
	}

	public static JSONObject getVerificationCodes(JSONObject jSearchArgs)
			throws Exception {
		JSONObject jResult = new JSONObject();

		String merchantId = jSearchArgs.optString("merchantId");
		String orderAliasCode = jSearchArgs.optString("orderAliasCode");
		String validateCodeValue = jSearchArgs.optString("validateCodeValue");
		String phone = jSearchArgs.optString("phone");

		String useState = jSearchArgs.optString("useState");
		String fields = jSearchArgs.optString("fields");
		String page = jSearchArgs.optString("page");
		String page_size = jSearchArgs.optString("page_size");

		// page is checked for the range 1 to 100000000 and page_size for 1 to 100, with no get-all
		// flag here.
		if (!RequestParamsUtil.checkNumber(page, 1, 100000000)) {
			return MessageHelper.getMessage("101", "page参数为空或者不合法");
		}
		if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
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

		// The offset is computed as a long so it cannot wrap. Page 100000000 with size 100 gives
		// 9,999,999,900, which is above Integer.MAX_VALUE, so the request is refused with 101
		// instead of being cast.
		long longStart = (long) (intPage - 1) * intLimit;
		if (longStart > Integer.MAX_VALUE) {
			return MessageHelper.getMessage("101", "page参数为空或者不合法");
		}
		int start = (int) longStart;

		VerificationCodeSearchArgs searchArgs = new VerificationCodeSearchArgs();
		if (StringUtils.isNotBlank(merchantId)) {
			searchArgs.setMerchantId(merchantId);
		}
		if (StringUtils.isNotBlank(orderAliasCode)) {
			searchArgs.setAliasCode(orderAliasCode);
		}
		if (StringUtils.isNotBlank(validateCodeValue)) {
			searchArgs.setValidateCodeValue(validateCodeValue);
		}
		if (StringUtils.isNotBlank(useState)) {
			searchArgs.setWhetherHaveUsed(useState);
		}
		if (StringUtils.isNotBlank(phone)) {
			searchArgs.setPhone(phone);
		}

		// The sort is fixed: id compared as a string, in descending order, with no request option
		// to change it.
		boolean reverse = true;
		SortField[] sortFields = new SortField[] { new SortField("id",
				SortField.Type.STRING, reverse) };
		searchArgs.setSortFields(sortFields);
		searchArgs.setFromPath(start);
		searchArgs.setFetchCount(intLimit);
		SearchResults results = IsoneFulltextSearchEngine.searchServices
				.search(searchArgs);
		int totalCount = results.getTotal();
		List<String> ids = results.getLists();

		// When fields is blank, each record in recordList carries only its id.
		JSONObject jReturnColumns = getReturnColumns(fields);

		List<JSONObject> orderLists = IsoneModulesEngine.verificationCodeService
				.getListDataByIds(ids, false);
		List<JSONObject> recordList = new ArrayList<JSONObject>();
		for (JSONObject jVerificationCode : orderLists) {
			recordList.add(getSmallVerificationCode(jVerificationCode,
					jReturnColumns));
		}

		jResult.put("code", "0");
		jResult.put("recordList", recordList);
		jResult.put("total", totalCount);
		return jResult;
	}

}
