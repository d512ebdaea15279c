/*
 * Plain accessors for a brand object's id, name and code: getters return "" for a missing field,
 * and setters do nothing on a null object.
 */
package net.taltevan.isone.modules.brand.tools;

import org.json.JSONObject;

public class BrandValueUtil {

	/**
	 * Unlike the setters, the getters do not check for null, so a null object fails on the
	 * optString call.
	 */
	public static String getBrandId(JSONObject jBrand) throws Exception {
		return jBrand.optString("id");
	}
	
	public static void setBrandId(JSONObject jBrand,String brandId) throws Exception {
		if (jBrand == null) {
			return;
		}	
		jBrand.put("id", brandId);
	}
	
	public static String getBrandName(JSONObject jBrand) throws Exception {
		return jBrand.optString("name");
	}
	
	public static void setBrandName(JSONObject jBrand,String brandName) throws Exception {
		if (jBrand == null) {
			return;
		}	
		jBrand.put("name", brandName);
	}
	
	public static String getBrandCode(JSONObject jBrand) throws Exception {
		return jBrand.optString("code");
	}
	
	public static void setBrandCode(JSONObject jBrand,String brandCode) throws Exception {
		if (jBrand == null) {
			return;
		}	
		jBrand.put("code", brandCode);
	}
}
