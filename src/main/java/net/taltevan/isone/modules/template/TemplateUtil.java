/*
 * Static helpers for template JSON: they narrow a template's "styles" array to one chosen "style"
 * object, read the folder and the style's page path, build a small display object, and resolve a
 * merchant's template directory. formatTemplate and getStylePath expect a template already passed
 * through formatTemplateByStyleId, since they read the single "style" object it writes.
 */
package net.taltevan.isone.modules.template;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUtil {

	
	/**
	 * 根据样式ID，找到对应的模板样式 并把这个样式放到 模板的样式属性“style”，删除 模版样式数组属性 "styles"
	 * @param jTemplate 一个模版的JSONObject
	 * @param styleId 样式ID
	 * @return 如果模板没有该样式 则返回null
	 * @throws JSONException
	 */
	public static JSONObject formatTemplateByStyleId(JSONObject jTemplate,String styleId) throws JSONException {
		// A style matches when its "folder" field equals styleId. The template is changed in place
		// and the same object is returned, so every holder of it sees "styles" removed. If nothing
		// matches, the template is left untouched and null is returned.
		if (jTemplate==null || StringUtils.isBlank(styleId)) {
			return null;
		}
		JSONArray jStyles =jTemplate.optJSONArray("styles");
		if (jStyles==null) {
			return null;
		}
		int iStyleCount =jStyles.length();
		boolean hasStyle = false;
		JSONObject jStyle =null;
		for(int i=0;i<iStyleCount;i++){
			jStyle= jStyles.optJSONObject(i);
			if (jStyle == null) {
				continue;
			}
			if (styleId.equals(jStyle.optString("folder"))) {
				jTemplate.put("style", jStyle);
				hasStyle =true;
				break;
			}
		}
		if (!hasStyle) {
			return null;
		}
		jTemplate.remove("styles");
		return jTemplate;
	}
	
	/**
	 * 取出模版的folder
	 * @param jTemplate
	 * @return ""  or  "xxx"
	 */
	public static String getTemplateFolder(JSONObject jTemplate){
		String result ="";
		if (jTemplate==null) {
			return result;
		}
		result =jTemplate.optString("folder");
		return result;
	}
	
	/**
	 * 取出style中的path，也就是真正页面的路径
	 * 
	 * @param jTemplate 是经过formatTemplateByStyleId()处理过的jTemplate
	 * @return ""  or  "xxx"
	 */
	public static String getStylePath(JSONObject jTemplate){
		String result ="";
		if (jTemplate==null) {
			return result;
		}
		JSONObject jStyle= jTemplate.optJSONObject("style");
		if (jStyle==null) {
			return result;
		}
		result =jStyle.optString("path");
		return result;
	}
	
	/**
	 * 收藏的时候前台展示需要的参数整理
	 * @param jTemplate
	 * @return { id:"xxx",name:"yyy",folder:"zzz",stylePath:"xxx" }
	 */
	public static JSONObject formatTemplate(JSONObject jTemplate){
		JSONObject jResult =new JSONObject();
		try {
			if (jTemplate==null) {
				return jResult;
			}
			jResult.put("id", jTemplate.optString("id"));
			jResult.put("name",jTemplate.optString("name"));
			jResult.put("folder",jTemplate.optString("folder"));
			// stylePath is empty unless the input carries a "style" object. A JSONException is
			// printed and the partly filled object is still returned.
			jResult.put("stylePath", getStylePath(jTemplate));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jResult;
	}
	
	/**
	 * 根据商家ID获取其模板规范路径
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public static String getTemplatePath(String merchantId) throws Exception {
		if (StringUtils.isBlank(merchantId)) {
			return null;
		}
		
		JSONObject jTemplate = null;
		// Ids starting with "og_" are looked up through the organization service and all others
		// through the merchant service, in both single-platform and multi-merchant mode.
		if (merchantId.startsWith("og_")){
			jTemplate = IsoneModulesEngine.organizationService.getTemplateByOrganizationId(merchantId);
		} else {
			jTemplate = IsoneModulesEngine.merchantService.getTemplateByMerchantId(merchantId);
		}	
		
		if (jTemplate == null) {
			return null;
		}
	    
		String folder = jTemplate.optString("folder");
		if (StringUtils.isBlank(folder)) return null;
		
		// The root depends on the multi-merchant flag. For folder "blue" in multi-merchant mode,
		// "og_12" gives "/templates/city/blue", "head_merchant" gives "/templates/platform/blue"
		// and other ids give "/templates/shop/blue". In single-platform mode every id gives
		// "/templates/merchant/blue".
		boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		String templateTypeRoot ;
		if (isMulMerchant) {
			if ("head_merchant".equals(merchantId)){
				//平台页面根目录
				templateTypeRoot = "/platform";
			} else {
				//判断是否是城市商家ID，"og_"开头
				if (merchantId.startsWith("og_")) {
					//城市商家根目录
					templateTypeRoot = "/city";
				} else {
					//店铺商家根目录
					templateTypeRoot = "/shop";
				}
			}
		} else {
			//单平台
			templateTypeRoot = "/merchant";
		}
		return "/templates" + templateTypeRoot + "/"+folder;
	}
}
