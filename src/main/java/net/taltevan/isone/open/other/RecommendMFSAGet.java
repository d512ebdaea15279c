/*
 * Looks up recommendation rules for the requested member groups in one stored JSON document and
 * returns only the requested fields of each. exec limits the API to the head_merchant app, and
 * getRules reads and filters the document. getReturnDatas turns the fields parameter into a set of
 * keys, and getSmallData copies those keys from a rule and its enclosing document.
 */
package net.taltevan.isone.open.other;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.CommonUtil;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 返回指定会员组的推荐规则
 */
public class RecommendMFSAGet implements IOpenService{

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String userGroups = jParamInfo.optString("userGroups");
		String fields = jParamInfo.optString("fields");
		
		String appMerchantId = jParamInfo.optString("appMerchantId");
		// Any other app id, including a missing one read as "", gets code "100".
		if(!appMerchantId.equals("head_merchant")){
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}
		List<JSONObject>  rules =   getRules(userGroups,fields);
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("rules", rules);
		// total is the count of returned rules; there is no paging.
		jResult.put("total", rules.size());
		return jResult;
	}
	

	public List<JSONObject> getRules(String userGroups,String fields)
			throws Exception {
		List<JSONObject> result  =	new ArrayList<JSONObject>();
		List<String> ids = CommonUtil.id2List(userGroups);
		if (ids.size() == 0) {
			return result;
		}
		// All rules sit in a single flex object under this fixed key, whichever caller asks.
		String id = "recMFSA_10000";
		String recMFSAStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(recMFSAStr)) {
			JSONObject recMFSA = new JSONObject(recMFSAStr);
			JSONArray rules = recMFSA.optJSONArray("rules");
			JSONObject returnData = getReturnDatas(fields);
			if (rules != null && rules.length() > 0) {
				for (int i = 0; i < rules.length(); i++) {
					JSONObject rule = rules.optJSONObject(i);
					if (rule == null || rule.length() == 0) {
						continue;
					}
					String recommendUserGroupId = rule.optString("recommendUserGroupId");
					if (StringUtils.isBlank(recommendUserGroupId)) {
						continue;
					}
					// One entry is added for each element of ids that equals the rule's group, so
					// every matching element adds its own copy.
					for (String id2 : ids) {
						if (StringUtils.equals(id2, recommendUserGroupId)) {
							result.add(getSmallData(recMFSA, rule, returnData));
						}
					}
				}
			}
		}
		return result;
	}
	static JSONObject getReturnDatas(String fields) throws Exception {
		JSONObject returnDatas = new JSONObject();
		if (StringUtils.isBlank(fields)) {
			// This default field set is used when fields is blank; names that getSmallData does
			// not handle are accepted but produce nothing.
			fields = "recommendRate,recommendUserGroupId,loginId,createTime,lastmodifiedTime,includeVoucherOrder,state";
		}
		String[] fieldList = fields.split("[,]");
		for (String field : fieldList) {
			if (!StringUtils.isBlank(field)) {
				// Only the presence of a key matters, because getSmallData tests each one with
				// isNull.
				returnDatas.put(field, "1");
			}
		}
		return returnDatas;
	}
	
	static  JSONObject getSmallData(JSONObject obj , JSONObject rule, JSONObject returnData) throws Exception {
		JSONObject smallData = new JSONObject();
		if (smallData == null || returnData == null || returnData.length() == 0) {
			return smallData;
		}
		if (!returnData.isNull("recommendRate")) {
			smallData.put("recommendRate", rule.optString("recommendRate"));
		}
		if (!returnData.isNull("recommendUserGroupId")) {
			smallData.put("recommendUserGroupId", rule.optString("recommendUserGroupId"));
		}
		// Rate and group id come from the rule, while loginId, the times, includeVoucherOrder and
		// state come from the enclosing document, so every returned rule shows the same values for
		// these.
		if (!returnData.isNull("loginId")) {
			smallData.put("loginId", obj.optString("loginId"));
		}
		if (!returnData.isNull("createTime")) {
			// optLong gives 0 for a missing time, and that 0 is still passed to
			// DateUtil.getLongDate.
			smallData.put("createTime", DateUtil.getLongDate(obj.optLong("createTime")));
		}
		if (!returnData.isNull("lastmodifiedTime")) {
			smallData.put("lastmodifiedTime", DateUtil.getLongDate(obj.optLong("lastmodifiedTime")));
		}
		if (!returnData.isNull("includeVoucherOrder")) {
			smallData.put("includeVoucherOrder", obj.optString("includeVoucherOrder"));
		}
		if (!returnData.isNull("state")) {
			smallData.put("state", obj.optString("state"));
		}
		
		return smallData;
	}

}
