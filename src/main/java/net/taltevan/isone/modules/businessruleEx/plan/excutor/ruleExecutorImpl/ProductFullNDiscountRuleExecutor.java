/*
 * Prices a quantity-tier discount for one item. Among the tiers the quantity reaches, the one with
 * the largest N sets a rate out of ten, and the saving on every unit of the item comes from that
 * rate. getRuleResults runs the inherited minimum-cost check and returns a result whenever it
 * passes, even when the discount is zero. The three-argument applyRuleResult then either adds the
 * discount to the item's total discount and marks it applied, or marks the result impossible.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.DiscountResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.ProductDiscountResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.DiscountRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductFullNDiscountRule;

public class ProductFullNDiscountRuleExecutor extends AbstractBuyFlowRuleExecutor implements IRuleExecutor{

    /**
     * Returns the total amount saved, not the price to pay, and returns zero when the quantity
     * reaches no tier.
     */
    BigDecimal getDiscountAmount(BigDecimal unitPrice, BigDecimal amount, List<DiscountRange> ranges){
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal maxN = BigDecimal.ZERO;

        for(int i = 0; i < ranges.size(); i++){
            DiscountRange range = ranges.get(i);
            if(range != null && range.getTheN() != null){
                // Among ranges whose N the quantity reaches, the largest N wins regardless of list
                // order. On equal N the earlier range is kept, and null ranges or null N values
                // are skipped.
                if(range.getTheN().compareTo(maxN) > 0){
                    if(amount.compareTo(range.getTheN()) >= 0){
                        maxN = range.getTheN();
                        discount = range.getAmount();
                    }
                }
            }
        }

        BigDecimal totalDiscount = BigDecimal.ZERO;
        if(discount.compareTo(BigDecimal.ZERO) > 0){
            BigDecimal ten = new BigDecimal(10);
            // Saving is quantity times unitPrice times (10 minus rate) over ten. With unit price
            // 100, quantity 3, and tiers N=2 rate 9 and N=3 rate 8, the N=3 tier wins and the
            // discount is 3 × 100 × 2 / 10 = 60. Dividing by ten always terminates, so divide
            // needs no rounding mode.
            totalDiscount = amount.multiply(unitPrice.multiply(ten.add(discount.negate())).divide(ten));
        }
        return totalDiscount;
    }

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item,
                                     BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception{
        ProductFullNDiscountRule r = (ProductFullNDiscountRule) rule;
        if(!super.checkMinCost(item, r)) return null;

        BigDecimal discount = getDiscountAmount(item.getUnitPrice(), item.getNumber(),
                r.getDiscounts());


        DiscountResult result = new ProductDiscountResult();
        result.setDiscount(discount);
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        result.setNeedUserAction(false);
        result.setRule(rule);
        // Recommendation strings are cleared, so this rule produces no buy-more hints.
        result.setRecommendStrings(null);
        return result;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item,
                                      BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception{
        DiscountResult ruleResult = (DiscountResult) getRuleResults(oc, item, plan, merchantId, userId, rule);
        if(ruleResult == null) return null;
        applyRuleResult(oc, item, ruleResult);
        return ruleResult;

    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items,
                                      BuyFlowPlan plan, String merchantId, String userId,
                                      BusinessRule rule) throws Exception{

        // Only single items are handled; the list form yields null.
        return null;
    }

    /**
     * Applies a computed result to the item. A positive discount is added to the item's existing
     * total discount and the result is marked applied.
     */
    public void applyRuleResult(BuyOrderOrCart oc, BuyItem item, RuleResult ruleResult) throws Exception{
        DiscountResult result = (DiscountResult) ruleResult;
        if(result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) > 0){
            item.setTotalDiscount(item.getTotalDiscount().add(result.getDiscount()));
            ruleResult.setApplied(true);
        }
        else{
            // A zero or null discount marks the result impossible instead of applied and leaves
            // the item's total discount unchanged.
            ruleResult.setImpossible(true);
        }
    }
}
