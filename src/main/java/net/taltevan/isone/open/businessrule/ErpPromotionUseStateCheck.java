/*
 * Answers whether an ERP promotion, optionally for one product, is used by a merchant's effective
 * buy-flow plan. checkUseState resolves the plan's rule ids into full rules. It returns code "1"
 * at the first rule whose promotion id matches, and code "0" otherwise. It applies the same
 * matching as BusinessRuleDelete but changes nothing.
 */
package net.taltevan.isone.open.businessrule;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Tells whether an ERP promotion is used by the effective plan; exec hands its params to checkUseState.
 */
public class ErpPromotionUseStateCheck  implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        return checkUseState(jParamInfo);
    }

    public static JSONObject checkUseState(JSONObject jParamInfo) throws Exception {
        String merchantId    = jParamInfo.optString("merchantId");
        String erpPromotionId = jParamInfo.optString("erpPromotionId");
        String productId      = jParamInfo.optString("productId");

        BuyFlowPlan curEffectivePlan = null;
        IBusinessPlanService.EffectivePlan effectivePlan = IsoneBusinessRuleEngineEx.buyFlowPlanService.getEffectiveBusinessPlan(merchantId);
        if(effectivePlan!=null){
            curEffectivePlan = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(merchantId,effectivePlan.getPlanId());
        }
        // A merchant with no effective plan is reported as not using the promotion, rather than as
        // an error.
        if(curEffectivePlan==null){
            return MessageHelper.getMessage("0", "未应用");
        }
        List<String> ruleIds = new ArrayList<String>();
        List<GeneralObject> productRules = curEffectivePlan.getProductRules();
        for(GeneralObject obj:productRules){
            ruleIds.add(obj.getId());
        }
        List<BusinessRule> rules = IsoneBusinessRuleEngineEx.ruleService.getRulesByIds(ruleIds);
        for(BusinessRule rule:rules){
            String tempErpPromotionId = getErpPromotionId(rule);
            if(StringUtils.isNotBlank(tempErpPromotionId) && tempErpPromotionId.equals(erpPromotionId)){
                // With no productId, any matching rule counts. With one, only a
                // ProductDiscountRule listing that product among its included products counts, so
                // matches of other rule types are ignored.
                if(StringUtils.isBlank(productId)){
                    return MessageHelper.getMessage("1", "已应用");
                }else{
                    if(rule instanceof ProductDiscountRule){
                        ProductDiscountRule pdRule = (ProductDiscountRule)rule;
                        List<GeneralObject> includedProducts = pdRule.getIncludedProducts();
                        for(GeneralObject obj:includedProducts){
                            String pid = obj.getId();
                            if(productId.equals(pid)){
                                return MessageHelper.getMessage("1", "已应用");
                            }
                        }
                    }
                }
            }
        }
        // Also reached when the plan has no product rules or getRulesByIds returns none.
        return MessageHelper.getMessage("0", "未应用");
    }

    /**
     * Splits on a literal pipe and keeps the first part, e.g. "P100|abc" gives "P100". Null info
     * gives an empty string, which never matches because of the blank check.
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
