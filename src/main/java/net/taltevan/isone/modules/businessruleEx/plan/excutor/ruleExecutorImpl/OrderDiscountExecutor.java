/*
 * Turns an order-level discount rule into a DiscountResult and adds the reached discount to the
 * order's total order discount. The list-based applyRuleResult calls getRuleResults, which returns
 * null when the minimum cost is not met or no range comes back for the effective total price. It
 * then records the ids of the items and adds a positive discount to the running total.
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
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

/**
 * 订单优惠（折扣或返还）
 */

public class OrderDiscountExecutor extends AbstractBuyFlowRuleExecutor {

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId,
                                     String userId, BusinessRule rule) throws Exception {
        OrderDiscountRule r = (OrderDiscountRule) rule;
        // check min cost
        if (!this.checkMinCost(items, (GeneralOrderBuyFlowRule) rule)) {
            return null;
        }

        BigDecimal discount = null;
        BigDecimal buyMoreAmount = null;
        BigDecimal effectivePrice = getEffectiveTotalPrice(items, r);
        // The rule's range type goes to getAmount with the effective price. A first range starting
        // at zero gives the discount already earned, while a positive begin amount becomes
        // buyMoreAmount instead, so at most one of the two is set.
        List<Range> amounts = getAmount(r.getRangeType(), effectivePrice, r.getDiscounts());
        if (amounts.size() > 0) {
            Range r0 = amounts.get(0);
            if (r0.getBeginAmount().equals(BigDecimal.ZERO)) {
                discount = r0.getAmount();
            }

            if (r0.getBeginAmount().compareTo(BigDecimal.ZERO) > 0) {
                buyMoreAmount = r0.getBeginAmount();
            }

            DiscountResult result = new DiscountResult();
            result.setDiscount(discount);
            result.setType(rule.getType());
            result.setRuleId(rule.getId());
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
                                      BusinessRule rule) throws Exception {
        // Returns null because this discount is only applied across the whole item list.
        return null;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc,
                                      List<BuyItem> items, BuyFlowPlan plan, String merchantId,
                                      String userId, BusinessRule rule) throws Exception {
        DiscountResult result = (DiscountResult) getRuleResults(oc, items, plan, merchantId, userId, rule);
        if (result == null) {
            return null;
        }

        // Every item's id is recorded as given, since the loop does no filtering, not even on the
        // checked flag.
        ArrayList<String> itemIds = new ArrayList<String>();
        for (BuyItem item : items) {
            itemIds.add(item.getItemId());
        }
        result.setItemIds(itemIds);

        // A null or zero discount, as when only a buy-more range matched, leaves the order total
        // untouched and marks the result not applied.
        if (result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) > 0) {
            oc.setTotalOrderDiscount(oc.getTotalOrderDiscount().add(result.getDiscount()));
            result.setApplied(true);
        } else {
            result.setApplied(false);
        }
        return result;
    }

}
