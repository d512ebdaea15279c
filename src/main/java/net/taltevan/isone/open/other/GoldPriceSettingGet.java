/*
 * Returns a merchant's gold price settings as a flat list of categories with their current prices.
 * exec scopes the merchant, and getRecordList validates the request and builds the list. The two
 * static getters read the raw settings JSON and each price string from the Pigeon flex object
 * store, using keys built from the merchant id.
 */
package net.taltevan.isone.open.other;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoldPriceSettingGet implements IOpenService {
	
	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String merchantId = jParamInfo.optString("merchantId");
		// Apps other than "head_merchant" or an id starting with "og_" may only read their own
		// data, so the requested merchantId is overwritten with the app id.
		if (!appMerchantId.equals("head_merchant") && !appMerchantId.startsWith("og_")) {
			merchantId = appMerchantId;
		}
		jParamInfo.put("merchantId", merchantId);
		return getRecordList(appMerchantId, jParamInfo);
	}
	
	/**
	 * Passing a null app id skips the privilege check, for callers inside the application.
	 */
	public static JSONObject getRecordList(JSONObject jParamInfo) throws Exception {
		return getRecordList(null, jParamInfo);
	}
	
	public static JSONObject getRecordList(String appMerchantId,JSONObject jParamInfo) throws Exception {
		JSONObject jResult = new JSONObject();
		
		final String merchantId = jParamInfo.optString("merchantId");
		if (StringUtils.isBlank(merchantId)) {
			return MessageHelper.getMessage("101", "必要的merchantId参数为空");
		}
		if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
			return MessageHelper.getMessage("102", "当前应用无权操作该商品");
		}
		
		JSONObject jSettings = getGoldPriceSettings(merchantId);
		JSONArray recordList = new JSONArray();
		
		// If there are no stored settings or no categories array, the call still returns code "0"
		// with an empty settings array.
		if (jSettings != null) {
			JSONArray categories = jSettings.optJSONArray("categories");
			if (categories != null) {
				for (int i=0;i<categories.length();i++) {
					JSONObject jCat = categories.optJSONObject(i);
					String code = jCat.optString("code");
					
					String columnId = jCat.optString("catId");
					String columnPath = IsoneBaseEngine.columnService.getColumnNamePath(columnId, "c_10000", "|");
					// Each category's price is stored separately; for merchantId m1 and code au
					// the key is goldPrice_m1_au, and a missing price becomes "" in the record.
					String price = getPrice(merchantId, code);
					if (StringUtils.isBlank(price)) {
						price = "";
					}
					
					JSONObject jRecord = new JSONObject();
					jRecord.put("columnId", columnId);
					jRecord.put("columnPath", columnPath);
					jRecord.put("code", code);
					jRecord.put("price", price);
					jRecord.put("name",  jCat.optString("name"));
					jRecord.put("priceExpression",  jCat.optString("priceExpression"));
					recordList.put(jRecord);
				}
			}
		}
		
		jResult.put("code", "0");
		jResult.put("msg", "操作成功");
		jResult.put("settings", recordList);
		return jResult;
	}
	
	public static JSONObject getGoldPriceSettings(String merchantId) throws Exception {
		// The settings document lives under one key per merchant; null is returned when the
		// content is blank, so callers treat absent and empty alike.
		String id = "goldPrice_Settings_" + merchantId;
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}
	
	public static String getPrice(String merchantId,String code) throws Exception {
		String id = "goldPrice_" + merchantId + "_" + code;
		return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
	}
}
