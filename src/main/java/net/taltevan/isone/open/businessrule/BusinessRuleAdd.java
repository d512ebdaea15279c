/*
 * Adds a discount rule to a merchant's currently effective buy-flow plan. addRule loads the
 * effective plan and picks a ProductDiscountRule or ProductNDiscountRule bean by ruleType. The
 * chosen helper parses the JSON rule, rejects negative discount amounts and stores the rule
 * through the rule service to get its id. addRule then checks the operator, appends the new rule's
 * id and name to the plan's product rules, saves the plan and re-indexes it. Each failure returns
 * a MessageHelper message early.
 */
package net.taltevan.isone.open.businessrule;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.DiscountRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductNDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Adds a rule to the merchant's effective buy-flow plan; exec hands its params to addRule.
 */
public class BusinessRuleAdd implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        return addRule(jParamInfo);
    }

    /**
     * Inputs are read with optString, so a missing merchantId, ruleType or operatorUserId becomes
     * an empty string, and an empty ruleType ends in the code 100 branch.
     */
    public static JSONObject addRule(JSONObject jParamInfo) throws Exception {
        String merchantId   = jParamInfo.optString("merchantId");
        String ruleType     = jParamInfo.optString("ruleType");
        String operatorUserId = jParamInfo.optString("operatorUserId");
        JSONObject jRule    = jParamInfo.optJSONObject("rule");
        BuyFlowPlan curEffectivePlan = null;
        // The plan id from the effective-plan record is used twice: here to load the full plan,
        // and at the end to re-index it.
        IBusinessPlanService.EffectivePlan effectivePlan = IsoneBusinessRuleEngineEx.buyFlowPlanService.getEffectiveBusinessPlan(merchantId);
        if(effectivePlan!=null){
            curEffectivePlan = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(merchantId,effectivePlan.getPlanId());
        }
        // A non-null plan here implies effectivePlan is non-null, which the re-index call at the
        // end depends on.
        if(curEffectivePlan==null){
            return MessageHelper.getMessage("110", "当前商家未应用购物优惠方案");
        }
        if(jRule==null){
            return MessageHelper.getMessage("110", "参数rule不能为空");
        }
        JSONObject jAddRule = null;
        if(ruleType.equals("pds")){
            jAddRule = addProductDiscountRule(jRule.toString());
            // Both helpers return code "0" with a rule object on success; any other code is passed
            // back to the caller unchanged.
            if(!jAddRule.optString("code").equals("0")){
                return jAddRule;
            }
        }else if(ruleType.equals("pnds")){
            jAddRule = addProductNDiscountRule(jRule.toString());
            if(!jAddRule.optString("code").equals("0")){
                return jAddRule;
            }
        }else{
            return MessageHelper.getMessage("100", "参数ruleType非法");
        }
        // A blank operator is recorded as u_sys; a given one must resolve through memberService,
        // else code 102 is returned. This check runs after the helper has already stored the rule.
        if( StringUtils.isBlank(operatorUserId)) {
            operatorUserId = "u_sys";
        }else{
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(operatorUserId);
            if(jUser==null){
                return MessageHelper.getMessage("102", "operatorUserId为【" + operatorUserId + "】的用户不存在");
            }
        }
        // jNewRule holds only the id returned by ruleService.addRule and the rule's name, which is
        // all the plan keeps for each rule.
        JSONObject jNewRule = jAddRule.optJSONObject("rule");
        setRuleToPlan(curEffectivePlan,jNewRule);
        IsoneBusinessRuleEngineEx.buyFlowPlanService.updatePlan(merchantId, curEffectivePlan,operatorUserId);
        // Re-indexing uses the current time and runs only after the plan has been saved with the
        // new rule.
        IsoneBusinessRuleEngineEx.planTaskService.reIndexEffectiveBusinessPlan(merchantId, effectivePlan.getPlanId(), new Date());
        return MessageHelper.getMessage("0", "添加成功");
    }
    /**
     * Appends an id-and-name entry to the list returned by getProductRules, without checking for
     * an existing entry with the same id.
     */
    private static void setRuleToPlan(BuyFlowPlan plan,JSONObject jNewRule)throws Exception{

        List<GeneralObject> productRules  = plan.getProductRules();
        GeneralObject newRule = new GeneralObject();
        newRule.setId(jNewRule.optString("id"));
        newRule.setName(jNewRule.optString("name"));
        productRules.add(newRule);
    }

    /**
     * Parses the rule JSON, as UTF-8 bytes, into a ProductDiscountRule; an IOException from
     * parsing yields code 100. A null discount list is accepted, but a range whose amount is below
     * zero, e.g. -5, yields code 11 and nothing is stored. On success it returns code 0 plus a
     * rule object with the new id and name.
     */
    private static JSONObject addProductDiscountRule(String jRule) throws Exception{
        ProductDiscountRule rule = null;
        try {
            rule = (ProductDiscountRule) Util.bytesToBean(jRule.getBytes("utf-8"), ProductDiscountRule.class);
        } catch (IOException e) {
            e.printStackTrace();
            return MessageHelper.getMessage("100", "满减规则格式错误");
        }
        List<Range> rangeList = rule.getDiscounts();
        if (null != rangeList) {
            for (Range range : rangeList) {
                if (range.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                    return MessageHelper.getMessage("11", "减免金额不允许为负数");
                }
            }
        }
        String ruleId = IsoneBusinessRuleEngineEx.ruleService.addRule(rule);

        JSONObject jSmallRule = new JSONObject();
        jSmallRule.put("id", ruleId);
        jSmallRule.put("name", rule.getName());

        JSONObject jResult = new JSONObject();
        jResult.put("code","0");
        jResult.put("rule", jSmallRule);
        jResult.put("msg", "添加成功");
        return jResult;

    }
    /**
     * Same steps as addProductDiscountRule, but for a ProductNDiscountRule with DiscountRange
     * entries and its own parse-error message.
     */
    private static JSONObject addProductNDiscountRule(String jRule) throws Exception{
        ProductNDiscountRule rule = null;
        try {
            rule = (ProductNDiscountRule) Util.bytesToBean(jRule.getBytes("utf-8"), ProductNDiscountRule.class);
        } catch (IOException e) {
            e.printStackTrace();
            return MessageHelper.getMessage("100", "第N件优惠规则格式错误");
        }
        List<DiscountRange> rangeList = rule.getDiscounts();
        if (null != rangeList) {
            for (DiscountRange range : rangeList) {
                if (range.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                    return MessageHelper.getMessage("11", "减免金额不允许为负数");
                }
            }
        }
        String ruleId = IsoneBusinessRuleEngineEx.ruleService.addRule(rule);

        JSONObject jSmallRule = new JSONObject();
        jSmallRule.put("id", ruleId);
        jSmallRule.put("name", rule.getName());

        JSONObject jResult = new JSONObject();
        jResult.put("code","0");
        jResult.put("rule", jSmallRule);
        jResult.put("msg", "添加成功");
        return jResult;
    }


}
