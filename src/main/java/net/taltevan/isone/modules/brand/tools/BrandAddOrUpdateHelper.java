/*
 * Static helpers that read and write brand fields held in org.json objects: option flags from a
 * config object, and name, code, merchantId and the nested merchantCodes map on brand data.
 * Setters ignore a null target, but the getters for brand data do not check for null. getBrandCode
 * also validates the code format.
 */
package net.taltevan.isone.modules.brand.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BrandAddOrUpdateHelper {

	/**
	 * Matches the whole string against one or more ASCII letters or digits, e.g. "AB12" passes
	 * while "AB-12" and "品牌" fail.
	 */
	private static Pattern brandCodePattern = Pattern.compile("^[A-Za-z0-9]+$");
	
	public static boolean isCheckCode(JSONObject jConfig) throws Exception{
		if(jConfig==null){
			return false;
		}	
		// optBoolean yields false when the key is missing or not convertible, so an absent flag
		// reads as off.
		return jConfig.optBoolean("isCheckCode");
	}
	
	public static boolean isDoBindAsExist(JSONObject jConfig) throws Exception{
		if(jConfig==null){
			return false;
		}		
		return jConfig.optBoolean("isDoBindAsExist");
	}
	
	public static String getBrandName(JSONObject jBrandInfo) throws Exception {
		return jBrandInfo.optString("name");
	}

	public static void setBrandName(JSONObject jBrandInfo, String name)
			throws Exception {
		if (jBrandInfo == null) {
			return;
		}
		jBrandInfo.put("name", name);
	}

	public static String getBrandCode(JSONObject jBrandInfo) throws Exception {
		// A blank code is returned unchecked, so the code is optional. A non-blank code that fails
		// the pattern throws an exception saying the code must combine letters or digits.
		String code = jBrandInfo.optString("code");
		if (StringUtils.isNotBlank(code)) {
			Matcher matcher = brandCodePattern.matcher(code);
			if (!matcher.matches()) {
				throw new Exception("品牌编码必须为英文字母或数字的组合");
			}
		}
		return code;
	}

	public static void setBrandCode(JSONObject jBrandInfo, String code)
			throws Exception {
		if (jBrandInfo == null) {
			return;
		}
		jBrandInfo.put("code", code);
	}

	public static void setMerchantCode(JSONObject jBrand, String merchantId,
			String merchantBrandCode) throws Exception {
		if (jBrand == null) {
			return;
		}

		// The nested map is created on first use. A later put for the same merchant replaces its
		// code, e.g. ("m1","AB12") gives {"merchantCodes":{"m1":"AB12"}}.
		JSONObject jMerchantCodes = jBrand.optJSONObject("merchantCodes");
		if (jMerchantCodes == null) {
			jMerchantCodes = new JSONObject();
			jBrand.put("merchantCodes", jMerchantCodes);
		}

		jMerchantCodes.put(merchantId, merchantBrandCode);
	}

	public static String getMerchantId(JSONObject jBrandInfo) throws Exception {
		return jBrandInfo.optString("merchantId");
	}

	public static void setMerchantId(JSONObject jBrandInfo, String merchantId)
			throws Exception {
		if (jBrandInfo == null) {
			return;
		}

		jBrandInfo.put("merchantId", merchantId);
	}
}
