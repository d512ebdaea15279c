/*
 * Prices a discount on every N-th unit of one item. The largest N among the ranges sets a
 * repeating group size. Each range applies to the unit at its position in every full group, and
 * also to the final partial group when that group is long enough. getRuleResults runs the
 * minimum-cost check and returns a result whenever it passes. The three-argument applyRuleResult
 * then adds a positive discount to the item's total discount and marks it applied, or marks the
 * result impossible.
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
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductNDiscountRule;

public class ProductNDiscountRuleExecutor extends AbstractBuyFlowRuleExecutor implements IRuleExecutor{

    /**
     * Returns the total amount saved. With rangeType byDiscount each range amount is read as a
     * rate out of ten; any other value reads it as a fixed amount off per counted unit.
     */
    BigDecimal getDiscountAmount(BigDecimal unitPrice, BigDecimal amount, List<DiscountRange> ranges, String rangeType){
        BigDecimal maxN = BigDecimal.ZERO;

        // This first pass only finds the group size, skipping null ranges and null N values.
        for(int i = 0; i < ranges.size(); i++){
            DiscountRange range = ranges.get(i);
            if(range != null && range.getTheN() != null){
                if(range.getTheN().compareTo(maxN) > 0){
                    maxN = range.getTheN();
                }
            }
        }

        BigDecimal totalDiscount = BigDecimal.ZERO;
        // No positive N gives a zero discount.
        if(maxN.compareTo(BigDecimal.ZERO) > 0){
            BigDecimal[] results = amount.divideAndRemainder(maxN);
            BigDecimal num = results[0];
            BigDecimal remainder = results[1];

            BigDecimal ten = new BigDecimal(10);
            for(DiscountRange range : ranges){
                if(range != null && range.getTheN() != null){
                    BigDecimal discountNumber = num;
                    // A range counts once per full group, plus once more when the leftover units
                    // reach its position. Take quantity 5 with fixed-amount ranges N=1 amount 2
                    // and N=3 amount 10: the group size is 3, giving one full group and a
                    // remainder of 2. N=1 counts twice for 4 and N=3 counts once for 10, a total
                    // of 14.
                    if(range.getTheN().compareTo(remainder) <= 0){
                        discountNumber = discountNumber.add(BigDecimal.ONE);
                    }

                    if(rangeType.equals("byDiscount")){
                        // Per counted unit the saving is unitPrice × (10 − rate) / 10. With unit
                        // price 40, rate 5, a single range N=2 and quantity 5, the range counts 2
                        // times and saves 2 × 20 = 40.
                        BigDecimal rangeDiscount = discountNumber.multiply
                                (unitPrice.multiply(ten.add(range.getAmount().negate()).divide(ten)));
                        totalDiscount = totalDiscount.add(rangeDiscount);
                    }
                    else{
                        // In fixed-amount mode each counted unit subtracts the range amount
                        // unchanged, whatever the unit price.
                        totalDiscount = totalDiscount.add(discountNumber.multiply(range.getAmount()));
                    }
                }
            }
        }
        return totalDiscount;
    }

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item,
                                     BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception{
        ProductNDiscountRule r = (ProductNDiscountRule) rule;
        if(!super.checkMinCost(item, r)) return null;

        BigDecimal discount = getDiscountAmount(item.getUnitPrice(), item.getNumber(),
                r.getDiscounts(), r.getRangeType());


        DiscountResult result = new ProductDiscountResult();
        result.setDiscount(discount);
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        result.setNeedUserAction(false);
        result.setRule(rule);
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
           // A zero or null discount marks the result impossible and leaves the item's total
           // discount unchanged.
           ruleResult.setImpossible(true);
        }
    }
}
