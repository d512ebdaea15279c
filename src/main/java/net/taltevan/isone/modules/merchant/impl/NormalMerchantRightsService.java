/*
 * Decides which apps a merchant may use from shared dispatch rules. Each rule in the
 * "allRightsDispatchRules" list is tested against the merchant by checkRule; a matching rule
 * points to a template whose "apps" array lists the app ids it grants. isAppAvailable stops at the
 * first template granting the asked app, while getAvailableApps collects the ids from all matching
 * templates. All three methods are static and read storage through StaticPigeonEngine.pigeon.
 */
package net.taltevan.isone.modules.merchant.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalMerchantRightsService {
	

	
	/**
	 * 判断应用对商家是否可用
	 * 1、查询权限表allRightsDispatchRules满足条件的权限规则
	 * 2、通过规则找出对应的应用模板json数据
	 * 3、取应用模板信息，取是否拥有该应用
	 */
	public static boolean isAppAvailable(String merchantId,String appId) throws Exception{
		// Every rule is loaded and tested in list order on each call; nothing is cached.
		ISortList irules=StaticPigeonEngine.pigeon.getListFactory().getList("allRightsDispatchRules", true);
		List<JSONObject> rules=Util.getObjects(irules, 0, -1, StaticPigeonEngine.pigeon.getFlexObjectFactory());
		for(JSONObject jrule:rules){
			if(checkRule(jrule,merchantId)){
				String  templateId=jrule.optString("templateId");
				String templateStr=StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(templateId);
				// Templates whose content is blank or the literal text "null" are skipped instead
				// of failing to parse.
				if(StringUtils.isBlank(templateStr)||StringUtils.equals(templateStr, "null")){
					continue;
				}
				JSONObject jTemplate=new JSONObject(templateStr);
				JSONArray japps=jTemplate.optJSONArray("apps");
				if(japps==null){
					continue;
				}
				for(int i=0;i<japps.length();i++){
					JSONObject japp=japps.optJSONObject(i);
					String ruleAppId=japp.optString("appId");
					// The first matching rule whose template lists the app decides the result.
					if(StringUtils.equals(appId, ruleAppId)){
						return true;
					}
				}
			}	else{
				// Printed for each rule the merchant does not match, even when a later rule grants
				// the app.
				System.out.println("isAvailable:merchantId="+merchantId+",appId="+appId+",checkrule false");
			}
		}
		return false;
	}
	/**
	 * 获取商家拥有的权限应用
	 * 1、查询权限表allRightsDispatchRules满足条件的权限规则
	 * 2、通过规则找出对应的应用模板json数据
	 * 3、取应用模板中的全部应用
	 */
	public static Collection<String> getAvailableApps(String merchantId) throws Exception{
		ISortList irules=StaticPigeonEngine.pigeon.getListFactory().getList("allRightsDispatchRules", true);
		List<JSONObject> rules=Util.getObjects(irules, 0, -1, StaticPigeonEngine.pigeon.getFlexObjectFactory());
		// A set, so an app granted by several templates appears once; the order of the result is
		// not defined.
		Set<String> apps=new HashSet<String>();
		for(JSONObject jrule:rules){
			if(checkRule(jrule,merchantId)){
				String  templateId=jrule.optString("templateId");
				// Unlike isAppAvailable, a rule with no templateId is skipped before any content
				// lookup.
				if(StringUtils.isBlank(templateId)){
					continue;
				}
				String templateStr=StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(templateId);
				if(StringUtils.isBlank(templateStr)||StringUtils.equals(templateStr, "null")){
					continue;
				}
				JSONObject jTemplate=new JSONObject(templateStr);
				JSONArray japps=jTemplate.optJSONArray("apps");
				if(japps==null){
					continue;
				}
				for(int i=0;i<japps.length();i++){
					JSONObject japp=japps.optJSONObject(i);
					String ruleAppId=japp.optString("appId");
					apps.add(ruleAppId);
				}
			}	
		}
		return apps;
	}
	/**
	 * 检查规则是否是对应商家
	 */
	public static boolean checkRule(JSONObject rule,String merchantId) throws Exception{
		//先判断商家是否在规则列表白名单中
		String includeMerIds=rule.optString("includeMerIds");
		if(StringUtils.isNotBlank(includeMerIds)){
			// Ids are compared as exact tokens after splitting on commas, so in "m1, m2" the
			// second token is " m2" and does not match "m2".
			String[] arr=includeMerIds.split(",");
			if(ArrayUtils.contains(arr, merchantId)){
				return true;
			}
		}
		//排除在排除名单中的商家
		String excldueMerIds=rule.optString("excludeMerIds");
		if(StringUtils.isNotBlank(excldueMerIds)){
			// Reached only when the merchant is not in the include list, so inclusion wins over
			// exclusion.
			String[] arr=excldueMerIds.split(",");
			if(ArrayUtils.contains(arr, merchantId)){
				return false;
			}
		}
		//判断商家的组织机构、等级、主营类目是否满足要求
		JSONObject jMerchant=IsoneModulesEngine.merchantService.getMerchant(merchantId, false);
		String orgId=jMerchant.optString("columnId");
		String region=jMerchant.optString("region");
		String mainColumnId=jMerchant.optString("mainColumnId");
		JSONObject noversionObj=jMerchant.optJSONObject("noversion");
		String merchantGradeId=null;
		if(noversionObj!=null){
			// The grade comes from the merchant's "noversion" object; without it the grade stays
			// null.
			merchantGradeId=noversionObj.optString("merchantGradeId");
		}
		
		boolean isMatchOrg=false;
		boolean isMatchLevel=false;
		boolean isMatchMainColumn=false;
		String ruleOrgId=rule.optString("orgId");
		String ruleLevelId=rule.optString("levelId");
		String ruleMainColumnId=rule.optString("mainCategoryId");
		// If all three conditions are blank, the rule applies to every merchant not excluded. A
		// blank condition puts no limit; each condition set is checked below.
		if(StringUtils.isBlank(ruleOrgId)&&StringUtils.isBlank(ruleLevelId)&&StringUtils.isBlank(ruleMainColumnId)){
			return true;
		}
		//判断组织机构是否满足
		if(StringUtils.isNotBlank(ruleOrgId)&&!ruleOrgId.equals("col_merchant_all")){
			// A rule value equal to the root column id puts no limit. Otherwise it matches when it
			// appears among the columns returned for the merchant's column up to the root, e.g.
			// rule "orgA" matches a merchant whose path contains "orgA".
			List<JSONObject> cols = IsoneBaseEngine.columnService.getColumnPath(orgId, "col_merchant_all", true);
			for(JSONObject jcol:cols){
				if(StringUtils.equals(ruleOrgId, jcol.optString("id"))){
					isMatchOrg=true;
					break;
				}
			}
			if(!isMatchOrg) return false;
		}
		 
		//判断商家等级是否满足
		if(StringUtils.isNotBlank(ruleLevelId)&&!ruleLevelId.equals("col_merchant_merchantgrade")){
			// Same path test for the grade, rooted at "col_merchant_merchantgrade"; a failed
			// condition rejects the rule at once.
			List<JSONObject> cols = IsoneBaseEngine.columnService.getColumnPath(merchantGradeId, "col_merchant_merchantgrade", true);
			for(JSONObject jcol:cols){
				if(StringUtils.equals(ruleLevelId, jcol.optString("id"))){
					isMatchLevel=true;
					break;
				}
			}
			if(!isMatchLevel) return false;
		}
		//判断主营类目是否满足 
		if(StringUtils.isNotBlank(ruleMainColumnId)&&!ruleMainColumnId.equals("col_merchant_sort")){
			// Same path test for the main category, rooted at "col_merchant_sort".
			List<JSONObject> cols = IsoneBaseEngine.columnService.getColumnPath(mainColumnId, "col_merchant_sort", true);
			for(JSONObject jcol:cols){
				if(StringUtils.equals(ruleMainColumnId, jcol.optString("id"))){
					isMatchMainColumn=true;
					break;
				}
			}
			if(!isMatchMainColumn) return false;
		}
		// Every condition set matched.
		return true;
	}
}
