/*
 * Applies a discount when the count of qualifying items reaches a tier's N, taking a share of the
 * qualifying price off the order. getEffectiveItems filters the items and sums their count and pay
 * price. getRuleResults picks the highest tier that count reaches and turns its rate into a money
 * amount. The list-based applyRuleResult recomputes that result, records item ids and adds a
 * positive amount to the order's total order discount.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.DiscountResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.OrderFullNDiscountResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.DiscountRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderFullNDiscountRule;

/**
 * 满件折扣
 */
public class OrderFullNDiscountExecutor extends AbstractBuyFlowRuleExecutor {

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items,
                                     BuyFlowPlan plan, String merchantId, String userId,
                                     BusinessRule rule) throws Exception {
        OrderFullNDiscountRule r = (OrderFullNDiscountRule) rule;
        // check min cost
        if (!this.checkMinCost(items, (GeneralOrderBuyFlowRule) rule)) {
            return null;
        }

        Map<String, BigDecimal> calcResult = getEffectiveItems(items, r);
        BigDecimal effectiveTotalNumber = calcResult.get("effectiveNumber");
        BigDecimal effectivePrice = calcResult.get("effectivePrice");
        BigDecimal maxN = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        List<DiscountRange> ranges = r.getDiscounts();
        DiscountRange range;
        // Null ranges and ranges without N are skipped. Among the rest, the largest N not above
        // the effective count wins, whatever the list order. Example: tiers N=2 at rate 9 and N=5
        // at rate 8, with 4 effective items, select N=2 and rate 9.
        for (int i = 0; i < ranges.size(); i++) {
            range = ranges.get(i);
            if (range == null || range.getTheN() == null) {
                continue;
            }
            if (range.getTheN().compareTo(maxN) > 0 && effectiveTotalNumber.compareTo(range.getTheN()) >= 0) {
                maxN = range.getTheN();
                discount = range.getAmount();
            }
        }

        BigDecimal totalDiscount = BigDecimal.ZERO;
        // The rate counts tenths of the price, so the discount is price × (10 − rate) / 10; a
        // qualifying price of 200 at rate 8 gives 200 × 2 / 10 = 40. Dividing by ten always
        // terminates, so no rounding mode is needed. With no tier reached, the discount stays
        // zero.
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal ten = new BigDecimal(10);
            totalDiscount = effectivePrice.multiply(ten.add(discount.negate())).divide(ten);
        }
        BigDecimal buyMoreAmount = null;
        // A result is returned whenever the rule has any range, even with a zero discount, and
        // buyMoreAmount is always null here.
        if (ranges.size() > 0) {
            DiscountResult result = new OrderFullNDiscountResult();
            result.setDiscount(totalDiscount);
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
        // Returns null because this discount is only worked out across the whole item list.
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

        ArrayList<String> itemIds = new ArrayList<String>();
        for (BuyItem item : items) {
            itemIds.add(item.getItemId());
        }
        result.setItemIds(itemIds);

        // A zero discount, as when no tier was reached, marks the result not applied and leaves
        // the order total alone.
        if (result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) > 0) {
            oc.setTotalOrderDiscount(oc.getTotalOrderDiscount().add(result.getDiscount()));
            result.setApplied(true);
        } else {
            result.setApplied(false);
        }
        return result;
    }

    /**
     * @param items:
     * @param r
     * @return Map<String, BigDecimal> 里面有两个key, 分别关联有效N件数，有效价格
     */
    Map<String, BigDecimal> getEffectiveItems(List<BuyItem> items, GeneralOrderBuyFlowRule r) {
        // The map always holds exactly "effectiveNumber" and "effectivePrice", both starting at
        // zero. An empty list, or one with no qualifying items, therefore yields zeros.
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        BigDecimal effectiveNumber = BigDecimal.ZERO;
        BigDecimal effectivePrice = BigDecimal.ZERO;
        for (BuyItem item : items) {
            // Unchecked items are skipped. Items carrying free or low-price presents are skipped
            // unless the rule includes them, and combined or special-priced items are skipped
            // unless the rule allows them.
            if (!item.isChecked()) {
                continue;
            }
            if (!r.isIncludeProductWithPresent() && (
                    (item.getFreePresents() != null && item.getFreePresents().size() > 0) ||
                            (item.getLowPricePresents() != null && item.getLowPricePresents().size() > 0)
            )) {
                continue;
            }
            if (!r.isCombinedProductOk() && item.isCombiProduct()) {
                continue;
            }
            if (!r.isSpecialPricedProductOk() && item.isSpecialPrice()) {
                continue;
            }
            // A null total pay price adds nothing to the price, but the item's number still counts
            // toward N.
            if (item.getTotalPayPrice() != null) {
                effectivePrice = effectivePrice.add(item.getTotalPayPrice());
            }

            // When the rule includes present prices, each low-price present adds price × number;
            // for example, two presents at 5 add 10.
            if (r.isIncludePresentPrice() && item.getLowPricePresents() != null) {
                for (PresentRecord p : item.getLowPricePresents()) {
                    effectivePrice = effectivePrice.add(p.getPrice().multiply(p.getNumber()));
                }
            }

            effectiveNumber = effectiveNumber.add(item.getNumber());
        }
        result.put("effectiveNumber", effectiveNumber);
        result.put("effectivePrice", effectivePrice);

        return result;
    }
}
