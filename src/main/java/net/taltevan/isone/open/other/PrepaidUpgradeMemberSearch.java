/*
 * Searches prepaid upgrade-member rules through the full-text search service and returns one page
 * of them. exec applies the same merchant scoping as the other open services. getRules then turns
 * the request fields into a PrepaidUpgradeMemberSearchArgs, runs the search for matching ids,
 * loads the rule records by those ids, and reformats their time and amount fields for output. The
 * reported total is the search hit count, not the size of the returned page.
 */
package net.taltevan.isone.open.other;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.prepaidupgrademember.search.PrepaidUpgradeMemberSearchArgs;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.open.IOpenService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrepaidUpgradeMemberSearch implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		
		String merchantId = jParamInfo.optString("merchantId");
		// Only "head_merchant" and "og_"-prefixed apps keep the merchantId they send; all others
		// get their own app id written back into the parameters.
		if (!appMerchantId.equals("head_merchant") && !appMerchantId.startsWith("og_")) {
			merchantId = appMerchantId;
		}
		jParamInfo.put("merchantId", merchantId);
		
		return getRules(jParamInfo);
	}
	
	public static JSONObject getRules(JSONObject jSearchArgs) throws Exception {
		JSONObject jResult = new JSONObject();
		String state = jSearchArgs.optString("state");
		String beginUserGroupsStr = jSearchArgs.optString("beginUserGroups");
		String endUserGroupsStr = jSearchArgs.optString("endUserGroups");
		String beginCreateTimeStr = jSearchArgs.optString("beginCreateTime");
		String endCreateTimeStr = jSearchArgs.optString("endCreateTime");
		// optInt returns 0 for a missing or non-numeric value, which the next lines turn into page
		// 1 with 10 per page.
		int page = jSearchArgs.optInt("page");
		int limit = jSearchArgs.optInt("page_size");
		if(page == 0) {page = 1;}
		if(limit == 0) {limit = 10;}
		// Zero-based offset of the page: page 3 with page_size 20 gives start 40.
		int start = (page - 1) * limit;
		PrepaidUpgradeMemberSearchArgs search = new PrepaidUpgradeMemberSearchArgs();
		search.setOt("PREPAIDUPGRADEMEMBER");
		if(StringUtils.isNotBlank(state)) {
			search.setState(state);
		}
		
		//起始等级
		if(StringUtils.isNotBlank(beginUserGroupsStr)){
			List<String> beginUserGroupIds = new ArrayList<>();
			// The value is a comma-separated list; blank pieces are dropped, so "g1,,g2" yields
			// [g1, g2], and the filter is set only when at least one id remains.
			String[] beginUserGroups = beginUserGroupsStr.split(",");
			for(int i = 0 ; i < beginUserGroups.length ; i++){
				if(!StringUtils.isBlank(beginUserGroups[i])){
					beginUserGroupIds.add(beginUserGroups[i]);
				}
			}
			if(beginUserGroupIds.size() > 0){
				search.setBeginUserGroupIds(beginUserGroupIds);
			}
		}
		
		//目标等级
		if(StringUtils.isNotBlank(endUserGroupsStr)){
			List<String> endUserGroupIds = new ArrayList<>();
			String[] endUserGroups = endUserGroupsStr.split(",");
			for(int i = 0 ; i < endUserGroups.length ; i++){
				if(!StringUtils.isBlank(endUserGroups[i])){
					endUserGroupIds.add(endUserGroups[i]);
				}
			}
			if(endUserGroupIds.size() > 0){
				search.setEndUserGroupIds(endUserGroupIds);
			}
		}
		
		//起始创建日期
		if(StringUtils.isNotBlank(beginCreateTimeStr)) {
			// Date bounds are converted to long times by DateUtil.getLongTime before they are set
			// on the search.
			long beginCreateTime = DateUtil.getLongTime(beginCreateTimeStr);
			search.setCreateBeginDate(beginCreateTime);
		}
		//结束创建日期
		if(StringUtils.isNotBlank(endCreateTimeStr)) {
			long endCreateTime = DateUtil.getLongTime(endCreateTimeStr);
			search.setCreateEndDate(endCreateTime);
		}
		SortField[] sortFields = new SortField[1];
		// There is a single sort key, createTime, compared as a string, with the flag set to true.
		sortFields[0] =new SortField("createTime",SortField.Type.STRING,true);
		search.setSortFields(sortFields);		
		search.setFromPath(start);
		search.setFetchCount(limit);
		SearchResults results = IsoneFulltextSearchEngine.searchServices.search(search);
		int totalCount = results.getTotal();
		List<String> ids = results.getLists();
		// Rule bodies are fetched by the ids from the search, so the returned fields come from
		// stored records, not from the index.
		List<JSONObject> ruleList = IsoneOrderEngine.salesReportService.getListDataByIds(ids, false);
		List<JSONObject> recordList = new ArrayList<>();
		for(JSONObject rule : ruleList) {
			if(StringUtils.isNotBlank(rule.optString("createTime"))) {
				// Time fields are rewritten in place as "yyyy-MM-dd HH:mm:ss" strings; blank ones
				// are left untouched.
				String createTime = DateUtil.getLongDate(rule.optString("createTime"),"","yyyy-MM-dd HH:mm:ss");
				rule.put("createTime", createTime);
			}
			if(StringUtils.isNotBlank(rule.optString("lastmodifiedTime"))) {
				String lastmodifiedTime = DateUtil.getLongDate(rule.optString("lastmodifiedTime"),"","yyyy-MM-dd HH:mm:ss");
				rule.put("lastmodifiedTime", lastmodifiedTime);
			}
			JSONArray ranges = rule.optJSONArray("ranges");
			if(ranges != null && ranges.length() >0) {
				for(int i = 0 ; i < ranges.length() ; i++) {
					JSONObject range = ranges.optJSONObject(i);
					if(range == null) {
						continue;
					}
					if(StringUtils.isNotBlank(range.optString("beginAmount"))) {
						// Amounts are stored as whole numbers and replaced with the string from
						// PriceUtil.divide100, so a stored 12345 comes back as 12345 divided by
						// 100; null range entries are skipped.
						String price = PriceUtil.divide100(range.optLong("beginAmount"));
						range.put("beginAmount", price);
					}
					if(StringUtils.isNotBlank(range.optString("endAmount"))) {
						String price = PriceUtil.divide100(range.optLong("endAmount"));
						range.put("endAmount", price);
					}
				}
			}
			recordList.add(rule);
		}
		jResult.put("code","0");
		jResult.put("rules", recordList);
		jResult.put("total", totalCount);
		return jResult;
	}
	
}
