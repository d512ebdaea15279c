package net.taltevan.isone.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.open.businessrule.BusinessRuleAdd;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of section F (promotions and marketing), through the engines the program wires. */
public class PromotionJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Job 63: a rule added through the open API lands in the merchant's effective buy-flow plan. */
    @Test
    public void promotionRuleJoinsEffectivePlan() throws Exception {
        String mid = uniq("m_");
        BuyFlowPlan plan = new BuyFlowPlan();
        plan.setName("plan");
        plan.setProductRules(new ArrayList<GeneralObject>());
        plan.setOrderRules(new ArrayList<GeneralObject>());
        String planId = IsoneBusinessRuleEngineEx.buyFlowPlanService.addPlan(mid, plan);
        IsoneBusinessRuleEngineEx.buyFlowPlanService.setEffectiveBusinessPlanNow(mid, planId, EnumExecutionPoint.BUY_FLOW);

        JSONObject params = new JSONObject("{ruleType:'pds',merchantId:'" + mid + "',rule:{name:'10 off',enabled:true,"
                + "beginDate:" + (System.currentTimeMillis() - 86400000L) + ",endDate:" + (System.currentTimeMillis() + 86400000L) + ","
                + "discounts:[{beginAmount:100,amount:10}]}}");
        assertEquals("0", BusinessRuleAdd.addRule(params).optString("code"));

        BuyFlowPlan stored = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(mid, planId);
        assertEquals(1, stored.getProductRules().size());
        BusinessRule rule = IsoneBusinessRuleEngineEx.ruleService.getRule(stored.getProductRules().get(0).getId());
        assertTrue(rule instanceof ProductDiscountRule);
        assertEquals("10 off", rule.getName());

        params.getJSONObject("rule").put("discounts", new org.json.JSONArray("[{beginAmount:100,amount:-1}]"));
        assertEquals("11", BusinessRuleAdd.addRule(params).optString("code"));
        params.put("ruleType", "x");
        assertEquals("100", BusinessRuleAdd.addRule(params).optString("code"));
    }
}
