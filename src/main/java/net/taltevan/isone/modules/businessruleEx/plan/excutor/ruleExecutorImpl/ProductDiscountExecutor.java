/*
 * Turns a tiered product discount rule into a discount on a single cart or order item.
 * getRuleResults runs the inherited minimum-cost check and asks the inherited getAmount for the
 * ranges that match the rule's range type and the item's total pay price. It then builds a
 * DiscountResult from the first range only. applyRuleResult runs that evaluation again and adds a
 * positive discount to the item's running total discount. The list-based applyRuleResult returns
 * null.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.DiscountResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

public class ProductDiscountExecutor extends AbstractBuyFlowRuleExecutor implements IRuleExecutor{
    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item,
                                     BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule)
            throws Exception{
        ProductDiscountRule r = (ProductDiscountRule) rule;
        // An item below the minimum cost gets null rather than a non-executable result, so callers
        // see no entry for this rule.
        if(!super.checkMinCost(item, r)) return null;
        List<Range> amounts = getAmount(r.getRangeType(), item.getTotalPayPrice(), r.getDiscounts());

        BigDecimal discount = null;
        BigDecimal buyMoreAmount = null;
        // No matching range also yields null, and the order of the list that getAmount returns
        // decides which tier is read.
        if(amounts.size() > 0){
            Range r0 = amounts.get(0);
            // A first range starting at zero sets the discount. A first range starting above zero
            // only reports its begin amount as buyMoreAmount and leaves the discount null. For
            // example, a first range beginning at 50 with amount 5 gives buyMoreAmount 50, no
            // discount, and a result that is not marked executable.
            if(r0.getBeginAmount().equals(BigDecimal.ZERO)){
                discount = r0.getAmount();
            }
            if(r0.getBeginAmount().compareTo(BigDecimal.ZERO) > 0){
                buyMoreAmount = r0.getBeginAmount();
            }
            DiscountResult result = new DiscountResult();
            result.setDiscount(discount);
            if(result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) > 0){
                result.setExecutable(true);
            }
            result.setType(rule.getType());
            result.setRuleId(rule.getId());
            result.setSkuId(item.getSkuId());
            result.setProductId(item.getProductId());
            result.setNeedUserAction(false);
            result.setRule(rule);
            result.setBuyMoreAmount(buyMoreAmount);
            return result;
        }
        return null;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item,
                                      BuyFlowPlan plan, String merchantId, String userId,
                                      BusinessRule rule) throws Exception{
        DiscountResult result = (DiscountResult) getRuleResults(oc, item, plan, merchantId, userId, rule);
        if(result == null) return null;
        List<String> itemIds = new ArrayList<String>();
        itemIds.add(item.getItemId());
        result.setItemIds(itemIds);
        // Executable is reset first, so afterwards it is true exactly when the discount was added
        // to the item.
        result.setExecutable(false);
        if(result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) > 0){
            // Adding to the item's existing total lets several rules stack discounts on the same
            // item; the item's total discount must already be non-null here.
            item.setTotalDiscount(item.getTotalDiscount().add(result.getDiscount()));
            result.setExecutable(true);
            result.setApplied(true);
        }else{
            result.setApplied(false);
        }
        return result;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items,
                                      BuyFlowPlan plan, String merchantId, String userId,
                                      BusinessRule rule) throws Exception{

        return null;
    }
}
