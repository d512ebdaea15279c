/*
 * Builds shop page paths for a merchant's storefront template, both the layout JSP and its
 * stylesheet, and looks up template objects by id or by merchant. Each path method first resolves
 * the merchant and then the template, using the merchant's own template when none is given. It
 * then gets the merchant's current style for that template and joins the file-name fields into a
 * path. A missing merchant or template gives null, while a missing field in the template or style
 * object makes getString throw.
 */
package net.taltevan.isone.functions.templates;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

@Deprecated
public class TemplatesFunction {
	
	/**
	 * 生成 css 文件的路径，如果为各种错误，返回null
	 * @param contextPath
	 * @param merchantId
	 * @param templateId
	 * @return
	 * @throws Exception
	 */
	public static String getStylePath(String contextPath, String merchantId,
			String templateId) throws Exception {
		if(StringUtils.isBlank(merchantId)){
			return null;
		}
		JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
		if(jMerchant == null){
			return null;
		}
		if(StringUtils.isBlank(templateId)){
			templateId = MerchantUtil.getMerchantTemplate(jMerchant);
		}
		JSONObject jTemplate = IsoneModulesEngine.templatesService.getTemplates(templateId);
		if(jTemplate == null){
			return null;
		}
		JSONObject jStyle = IsoneModulesEngine.templatesService.getCurrentStyle(merchantId, templateId);
		
		StringBuffer stylePath = new StringBuffer();
		stylePath.append(contextPath+"/shop/");
		stylePath.append(jTemplate.getString("columnId")+"/");
		stylePath.append(jTemplate.getString("templateFileName")+"/");
		stylePath.append(jStyle.getString("layoutFileName")+"/styles/");
		// Example: contextPath "/app", columnId "c1", templateFileName "t1", layoutFileName "main"
		// and styleFileName "blue.css" give "/app/shop/c1/t1/main/styles/blue.css", so the
		// stylesheet sits in a styles folder under the layout directory.
		stylePath.append(jStyle.getString("styleFileName"));
		return stylePath.toString();
	}

	/**
	 * 生成 jsp 文件的路径，如果为各种错误，返回null
	 * @param contextPath
	 * @param merchantId
	 * @param templateId
	 * @return
	 * @throws Exception
	 */
	public static String getLayoutPath(String contextPath, String merchantId,String templateId) throws Exception {
		if(StringUtils.isBlank(merchantId)){
			return null;
		}
		JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
		if(jMerchant == null){
			return null;
		}
		if(StringUtils.isBlank(templateId)){
			templateId = MerchantUtil.getMerchantTemplate(jMerchant);
		}
		// If the merchant has no template either, there is nothing to resolve and the path is
		// null.
		if(StringUtils.isBlank(templateId)){
			return null;
		}
		JSONObject jTemplate = IsoneModulesEngine.templatesService.getTemplates(templateId);
		if(jTemplate == null){
			return null;
		}
		JSONObject jStyle = IsoneModulesEngine.templatesService.getCurrentStyle(merchantId, templateId);
		StringBuffer layoutPath = new StringBuffer();
		layoutPath.append(contextPath+"/shop/");
		layoutPath.append(jTemplate.getString("columnId")+"/");
		layoutPath.append(jTemplate.getString("templateFileName")+"/");
		// Uses the same prefix as the stylesheet path but ends at the layout file, e.g.
		// "/app/shop/c1/t1/main".
		layoutPath.append(jStyle.getString("layoutFileName"));
		return layoutPath.toString();
	}

    /**
     * 生成 jsp 文件的路径和css路径
     * @param merchantId
     * @return 返回路径和此路径的样式，如果为null，则出错，不为空，则有两个元素，第一个为路径，第二路径和的样式
     * @throws Exception
     */
    public static String[] getLayoutPath(String merchantId) throws Exception {
        // Slot 0 holds the layout path and slot 1 the stylesheet path; both start at "/shop/" with
        // no context path, unlike the overloads above.
        String[] result = new String[2];
        JSONObject jTemplate = getTemplateByMerchantId(merchantId);
        if(jTemplate == null){
            return null;
        }
        // The template's own id field identifies it here, since no template id is passed in.
        JSONObject jStyle = IsoneModulesEngine.templatesService.getCurrentStyle(merchantId, jTemplate.optString("id"));

        StringBuffer layoutPath = new StringBuffer();
        layoutPath.append("/shop/");
        layoutPath.append(jTemplate.getString("columnId")+"/");
        layoutPath.append(jTemplate.getString("templateFileName")+"/");
        layoutPath.append(jStyle.getString("layoutFileName"));

        StringBuffer stylePath = new StringBuffer();
        stylePath.append("/shop/");
        stylePath.append(jTemplate.getString("columnId")+"/");
        stylePath.append(jTemplate.getString("templateFileName")+"/");
        stylePath.append(jStyle.getString("layoutFileName")+"/styles/");
        stylePath.append(jStyle.getString("styleFileName"));

        result[0] = layoutPath.toString();
        result[1] = stylePath.toString();
        return result;
    }

	/**
	 * 根据模板id获取模板的JSONObject
	 * @param templateId
	 * @return 此模板的 JSONObject
	 * @throws Exception
	 */
	public static JSONObject getTemplate(String templateId)throws Exception{
		// A blank id returns null without asking the templates service.
		if(StringUtils.isBlank(templateId)){
			return null;
		}
		return IsoneModulesEngine.templatesService.getTemplates(templateId);
	}
	
	public static JSONObject getTemplateByMerchantId(String merchantId)throws Exception{
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        if(jMerchant==null){
            return null;
        }
		// Only a non-blank template id from the merchant record is looked up; otherwise the result
		// is null.
		String temId = MerchantUtil.getMerchantTemplate(jMerchant);
		if(StringUtils.isNotBlank(temId)){
			return getTemplate(temId);
		}else{
			return null;
		}
	}
}
