/*
 * Removes from a merchant's effective buy-flow plan the product rules tied to a given ERP
 * promotion, optionally only those that include a given product. deleteRule loads the plan, checks
 * the operator, resolves the plan's rule ids into full rules and rebuilds the plan's rule list
 * without the matches. The plan is saved and re-indexed only when at least one rule was dropped.
 * An exception is turned into a code 100 message instead of being thrown.
 */
package net.taltevan.isone.open.businessrule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes an ERP promotion's rules from the effective plan; exec hands its params to deleteRule.
 */
public class BusinessRuleDelete implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        return deleteRule(jParamInfo);
    }

    /**
     * Unlike exec, this method catches Exception itself and returns a JSON result in its place.
     */
    public static JSONObject deleteRule(JSONObject jParamInfo){
        JSONObject jResult = new JSONObject();
        try{
            String merchantId    = jParamInfo.optString("merchantId");
            String erpPromotionId = jParamInfo.optString("erpPromotionId");
            String productId      = jParamInfo.optString("productId");
            String operatorUserId = jParamInfo.optString("operatorUserId");
            BuyFlowPlan curEffectivePlan = null;
            IBusinessPlanService.EffectivePlan effectivePlan = IsoneBusinessRuleEngineEx.buyFlowPlanService.getEffectiveBusinessPlan(merchantId);
            if(effectivePlan!=null){
                curEffectivePlan = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(merchantId,effectivePlan.getPlanId());
            }
            if(curEffectivePlan==null){
                return MessageHelper.getMessage("101", "删除规则失败，原因是：当前没有生效的方案");
            }
            if( StringUtils.isBlank(operatorUserId)) {
                operatorUserId = "u_sys";
            }else{
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(operatorUserId);
                if(jUser==null){
                    return MessageHelper.getMessage("102", "operatorUserId为【" + operatorUserId + "】的用户不存在");
                }
            }
            // Plan entries hold only an id and a name, so the ids are collected and resolved
            // through ruleService.getRulesByIds to read each rule's ERP promotion id and products.
            List<String> ruleIds = new ArrayList<String>();
            List<GeneralObject> productRules = curEffectivePlan.getProductRules();
            for(GeneralObject obj:productRules){
                ruleIds.add(obj.getId());
            }
            boolean isUpdated = false;
            // The replacement list is built only from rules returned by getRulesByIds, in that
            // order, with each kept rule written as a fresh id-and-name entry.
            List<GeneralObject> newProductRules = new ArrayList<GeneralObject>();
            List<BusinessRule> rules = IsoneBusinessRuleEngineEx.ruleService.getRulesByIds(ruleIds);
            for(BusinessRule rule:rules){
                String tempErpPromotionId = getErpPromotionId(rule);
                // A rule's promotion id is the part before the first pipe. A blank one never
                // matches, so an empty erpPromotionId parameter removes nothing.
                if(StringUtils.isNotBlank(tempErpPromotionId) && tempErpPromotionId.equals(erpPromotionId)){
                    // With no productId, each matching rule is dropped. With a productId, only a
                    // ProductDiscountRule whose included products contain it is dropped; other
                    // rule types under the same promotion are kept.
                    if(StringUtils.isBlank(productId)){
                        isUpdated = true;
                        continue;
                    }else{
                        if(rule instanceof ProductDiscountRule){
                            boolean isExist = false;
                            ProductDiscountRule pdRule = (ProductDiscountRule)rule;
                            List<GeneralObject> includedProducts = pdRule.getIncludedProducts();
                            for(GeneralObject obj:includedProducts){
                                String pid = obj.getId();
                                if(productId.equals(pid)){
                                    isExist = true ;
                                    break;
                                }
                            }
                            if(isExist){
                                isUpdated = true;
                                continue;
                            }
                        }
                    }
                }
                GeneralObject obj = new GeneralObject();
                obj.setId(rule.getId());
                obj.setName(rule.getName());
                newProductRules.add(obj);
            }
            // When nothing matched, the plan is left unsaved and the result is still code 0, with
            // a message saying no matching rule was found.
            if(isUpdated){
                curEffectivePlan.setProductRules(newProductRules);
                IsoneBusinessRuleEngineEx.buyFlowPlanService.updatePlan(merchantId, curEffectivePlan,operatorUserId);
                IsoneBusinessRuleEngineEx.planTaskService.reIndexEffectiveBusinessPlan(merchantId, effectivePlan.getPlanId(), new Date());
                return MessageHelper.getMessage("0", "操作成功");
            }else{
                return MessageHelper.getMessage("0", "操作成功，但未发现匹配的规则");
            }

        }catch (Exception e) {
            // The exception's message is appended to the code 100 reply; a JSONException while
            // building that reply is ignored.
            e.printStackTrace();
            try {
                jResult.put("code", "100");
                jResult.put("msg", "操作出现异常，原因是：" + e.getMessage());
            } catch (JSONException e1) {
            }
            return jResult;
        }
    }
    /**
     * Returns the text before the first '|' of the rule's ERP promotion info, e.g. "P100|abc"
     * gives "P100", and returns an empty string when the info is null.
     */
    private static String getErpPromotionId(BusinessRule rule)throws Exception{
        String erpPromotionInfo = rule.getErpPromotionId();
        if(erpPromotionInfo!=null){
            String[] erpInfo =erpPromotionInfo.split("[|]");
            return erpInfo[0];
        }else{
            return "";
        }
    }
}
