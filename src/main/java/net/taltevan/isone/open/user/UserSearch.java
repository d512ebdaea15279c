/*
 * Serves a paged user search, and only to the "head_merchant" app. getUsers reads paging, filter
 * and sort options from the request and checks page and page_size. It fills a UserSearchArgs so
 * the full-text search returns one page of user ids sorted by createTime. It then loads those
 * users through memberService and trims each to the requested fields with getSmallUser from
 * AbstractUserGet. The reply carries code 0, the trimmed users, and the total reported by the
 * search.
 */
package net.taltevan.isone.open.user;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.modules.user.tools.UserValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接口功能：完成查询用户 或者 查询用户的信息返回列表
 **/
public class UserSearch extends AbstractUserGet implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		if (!appMerchantId.equals("head_merchant")) {
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}
		return getUsers(jParamInfo);
	}

	public static JSONObject getUsers(JSONObject jSearchArgs) throws Exception {
		JSONObject jResult = new JSONObject();
		// enableGetAll is only passed to the page_size check as an extra flag, and
		// RequestParamsUtil decides what it allows.
		boolean enableGetAll = jSearchArgs.optBoolean("enableGetAll");
		String page = jSearchArgs.optString("page");
		String page_size = jSearchArgs.optString("page_size");
		String keyword = jSearchArgs.optString("keyword");
		String fields = jSearchArgs.optString("fields");
		String beginCreateTime = jSearchArgs.optString("beginCreateTime");
		String endCreateTime = jSearchArgs.optString("endCreateTime");
		String merchantToAdmin = jSearchArgs.optString("merchantToAdmin");
		String parentId = jSearchArgs.optString("parentId");
		String fillParentId = jSearchArgs.optString("fillParentId");
		String source_isOnline = jSearchArgs.optString("source_isOnline");
		String source = jSearchArgs.optString("source");
		String groupId = jSearchArgs.optString("groupId");
		String birthday = jSearchArgs.optString("birthday");
		String orderBy = jSearchArgs.optString("orderBy");
		// page must pass RequestParamsUtil.checkNumber for the range 1 to 10000000. page_size is
		// checked for 1 to 100 together with enableGetAll.
		if (!RequestParamsUtil.checkNumber(page, 1, 10000000)) {
			return MessageHelper.getMessage("101", "page参数为空或者不合法");
		}
		if (!RequestParamsUtil.checkNumber(page_size, 1, 100, enableGetAll)) {
			return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
		}
		int intPage = Integer.parseInt(page);
		int intLimit = Integer.parseInt(page_size);
		// A page or page size of 0 falls back to page 1 and 10 records.
		if (intPage == 0) {
			intPage = 1;
		}
		if (intLimit == 0) {
			intLimit = 10;
		}

		// Zero-based offset of the first hit: page 3 with page_size 20 gives start (3 − 1) × 20 =
		// 40.
		int start = (intPage - 1) * intLimit;
		UserSearchArgs searchArgs = new UserSearchArgs();
		searchArgs.setSearchType(SearchTypes.USER);
		// Each criterion is set only when its parameter is non-blank, so a missing or
		// whitespace-only value leaves that filter unset rather than matching empty text.
		if (StringUtils.isNotBlank(keyword)) {
			searchArgs.setKeyword(keyword);
		}
		if (StringUtils.isNotBlank(beginCreateTime)) {
			// Create-time bounds arrive as strings and are turned into long times by
			// DateUtil.getLongTime before they reach the search args.
			searchArgs.setBeginCreateTime(DateUtil.getLongTime(beginCreateTime));
		}
		if (StringUtils.isNotBlank(endCreateTime)) {
			searchArgs.setEndCreateTime(DateUtil.getLongTime(endCreateTime));
		}
		if (StringUtils.isNotBlank(parentId)) {
			searchArgs.setParentID(parentId);
		}
		if (StringUtils.isNotBlank(fillParentId)) {
			searchArgs.setFillParentId(fillParentId);
		}
		if (StringUtils.isNotBlank(source_isOnline)) {
			searchArgs.setSourceIsOnline(source_isOnline);
		}

		if (StringUtils.isNotBlank(source)) {
			searchArgs.setSource(source);
		}
		if (StringUtils.isNotBlank(groupId)) {
			searchArgs.setMemberGroup(groupId);
		}
		if (StringUtils.isNotBlank(birthday)) {
			searchArgs.setBirthday(birthday);
		}
		if (StringUtils.isNotBlank(merchantToAdmin)) {
			searchArgs.setMerchantToAdmin(merchantToAdmin);
		}

		// Results are newest first by default. Only the exact lowercase value "asc" switches to
		// ascending createTime.
		boolean reverse = true;
		if (orderBy != null && orderBy.equals("asc")) {
			reverse = false;
		}
		SortField[] sortFields = new SortField[] { new SortField("createTime",
				SortField.Type.LONG, reverse) };
		searchArgs.setSortFields(sortFields);
		searchArgs.setFromPath(start);
		searchArgs.setFetchCount(intLimit);

		SearchResults results = IsoneFulltextSearchEngine.searchServices
				.search(searchArgs);
		int totalCount = results.getTotal();
		List<String> ids = results.getLists();

		// Identity types and the user source config are loaded once per request and shared by
		// every getSmallUser call in the loop below.
		JSONArray jIdentityTypes = UserUtil.getIdentityTypes();
		JSONObject userSourceConfig = IsoneModulesEngine.memberService
				.getUserSourceConfig();
		JSONObject jReturnColumns = getReturnColumns(fields);
		List<JSONObject> userLists = IsoneModulesEngine.memberService
				.getListDataByIds(ids, false);
		List<JSONObject> recordList = new ArrayList<JSONObject>();
		// Each user's id is read back from its loaded record with UserValueUtil rather than taken
		// from the id list.
		for (JSONObject jUser : userLists) {
			String userId = UserValueUtil.getUserId(jUser);
			recordList.add(getSmallUser(userId, jUser, jReturnColumns,
					jIdentityTypes, userSourceConfig));
		}

		jResult.put("code", "0");
		jResult.put("users", recordList);
		// total comes from the search result, while users holds only the records loaded for this
		// page.
		jResult.put("total", totalCount);
		return jResult;
	}
}
