/*
 * Open-API service that returns one page of account transaction records. exec turns away callers
 * whose appMerchantId is not head_merchant, answering with code 100. getAccounts checks the paging
 * arguments, builds a filter from the non-blank search arguments, and queries
 * AccountFunction.getAccountRecordsByParams. Each returned row is then cut down through
 * getReturnDatas and getSmallAccount.
 */
package net.taltevan.isone.open.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLogSearch extends AbstractAccountGet implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception{
		String appMerchantId = jParamInfo.optString("appMerchantId");
		// optString gives "" for a missing key, so this never throws, and a caller with no
		// appMerchantId is rejected.
		if (!appMerchantId.equals("head_merchant")){
			return MessageHelper.getMessage("100","当前应用无此API接口权限");
		}
		return getAccounts(jParamInfo);
	}
	/**
	 * 获取余额收支记录
	 *
	 * @param jSearchArgs
	 *
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getAccounts(JSONObject jSearchArgs) throws Exception {
		JSONObject jResult = new JSONObject();

		String page = jSearchArgs.optString("page");//页码
		String page_size = jSearchArgs.optString("page_size");//每页记录数
		String objId = jSearchArgs.optString("objId");//用户ID
		String direction = jSearchArgs.optString("direction");//收支方向
		String objTypeId = jSearchArgs.optString("objTypeId");//用户类型
		String beginTime = jSearchArgs.optString("beginTime");//起始时间
		String endTime = jSearchArgs.optString("endTime");//结束时间
		String accountType = jSearchArgs.optString("accountType");//账户类型
		String transactionType = jSearchArgs.optString("transactionType");//交易类型
		String fields = jSearchArgs.optString("fields");//返回字段
		// page is limited by checkNumber to 1..1000 and page_size to 1..100. A failure returns
		// code 101 or 102 before any query runs.
		if(!RequestParamsUtil.checkNumber(page, 1,1000)){
			return MessageHelper.getMessage("101","page参数为空或者不合法");
		}
		if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
			return MessageHelper.getMessage("102","page_size参数为空或者不合法");
		}

		int intPage = Integer.parseInt(page);//页码
		int intLimit = Integer.parseInt(page_size);//每页记录数

		if (intPage == 0) {
			intPage = 1;
		}

		if (intLimit == 0) {
			intLimit = 10;
		}

		// Converts the page into a zero-based row offset, e.g. page 3 with page_size 20 gives
		// start 40.
		int start = (intPage - 1) * intLimit;


		JSONObject params = new JSONObject();
		if (StringUtils.isNotBlank(objId)) {
			params.put("objId", objId);
		}
		if (StringUtils.isNotBlank(direction)) {
			params.put("direction", direction);
		}
		if (StringUtils.isNotBlank(objTypeId)) {
			params.put("objTypeId", objTypeId);
		}
		if (StringUtils.isNotBlank(beginTime)) {
			params.put("beginTime", beginTime);
		}
		if (StringUtils.isNotBlank(endTime)) {
			params.put("endTime", endTime);
		}
		if (StringUtils.isNotBlank(accountType)) {
			params.put("accountType", accountType);
		}
		if (StringUtils.isNotBlank(transactionType)) {
			params.put("transactionType", transactionType);
		}
		// Offset and limit travel to the query as strings under str_start and str_limit.
		params.put("str_start", start + "");
		params.put("str_limit", intLimit + "");
		Map map = AccountFunction.getAccountRecordsByParams(params);

		JSONObject jReturnDatas = getReturnDatas(fields);

		List<JSONObject> lists = new ArrayList<JSONObject>();

		// A null or empty result still yields code 0 with an empty accounts list.
		if(map!=null && map.size()>0){
			JSONArray arrays = (JSONArray)map.get("lists");

			for (int i = 0; i < arrays.length(); i++) {
				JSONObject obj = arrays.optJSONObject(i);
				// The row's id field is passed as accountId, so it appears only if the caller asks
				// for accountId.
				String accountId = obj.optString("id");
				lists.add(getSmallAccount(accountId, obj, jReturnDatas));
			}
		}

		jResult.put("code", "0");
		jResult.put("accounts", lists);
		// total is the number of rows on this page, not the count of all matching records.
		jResult.put("total", lists.size());

		return jResult;
	}

}
