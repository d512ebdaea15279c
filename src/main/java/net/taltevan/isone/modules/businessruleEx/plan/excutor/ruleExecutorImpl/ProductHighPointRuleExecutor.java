/*
 * Awards points on an item equal to its total pay price times the rule's multiplier.
 * getRuleResults returns null unless four conditions hold: the minimum-cost check passes, the item
 * has a pay price, the item has no points yet, and the rule defines a multiplier. The
 * three-argument applyRuleResult then writes the total and per-unit points onto the item. Because
 * applying sets the item's total points, a later evaluation on the same item returns null.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.HighPointResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.HighPointRule;

public class ProductHighPointRuleExecutor extends AbstractBuyFlowRuleExecutor implements IRuleExecutor{
    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item,
                                     BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception{
        HighPointRule hr = (HighPointRule) rule;
        if(!super.checkMinCost(item, hr)) return null;

        HighPointResult result = new HighPointResult();
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        result.setNeedUserAction(false);
        result.setRule(rule);

        BigDecimal finalPoints = null;
        // An item that already carries points is left alone, whether or not it has a pay price.
        if(item.getTotalPayPrice() == null && item.getTotalPoints() == null) return null;
        else if(item.getTotalPoints() != null) return null;
        else{
            if(hr.getHighTimes() == null) return null;
            if(item.getTotalPayPrice() == null) return null;
            finalPoints = item.getTotalPayPrice().multiply(hr.getHighTimes());
            // Rounded to two places with ties going down: a pay price of 33.335 with multiplier 3
            // gives 100.005, stored as 100.00.
            finalPoints = finalPoints.setScale(2, RoundingMode.HALF_DOWN);
        }

        result.setPoints(finalPoints);
        return result;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item,
                                      BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception{
        RuleResult ruleResult = getRuleResults(oc, item, plan, merchantId, userId, rule);
        if(ruleResult == null) return null;
        applyRuleResult(oc, item, ruleResult);
        return ruleResult;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items,
                                      BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception{

        return null;
    }

    public void applyRuleResult(BuyOrderOrCart oc, BuyItem item, RuleResult ruleResult) throws Exception{
        HighPointResult result = (HighPointResult) ruleResult;
        // Casting null is allowed, so a null result returns without touching the item.
        if(result == null)  return;

        if(result.getPoints()!=null){
            item.setTotalPoints(result.getPoints());
            // Unit points are the total divided by the item quantity to two places with ties to
            // even, so 100.00 over 3 gives 33.33. A zero quantity makes divide throw
            // ArithmeticException.
            item.setUnitPoints(result.getPoints().divide(item.getNumber(), 2, RoundingMode.HALF_EVEN));
            ruleResult.setApplied(true);
        }
    }
}
