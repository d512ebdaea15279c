/*
 * Computes an order-level delivery fee discount from tiered ranges and applies it to the order or
 * cart. The list-based applyRuleResult first calls getRuleResults. That call returns null when the
 * minimum-cost or region check fails; otherwise it returns a DeliveryFeeResult with the reached
 * discount and buy-more prompts. The private overload then folds that discount into the order's
 * running delivery fee discount. The per-item applyRuleResult does nothing, so this rule only
 * works on the whole item list.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.DeliveryFeeResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDeliveryFeeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class OrderDeliveryFeeExecutor extends AbstractBuyFlowRuleExecutor {

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items,
                                     BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule)
            throws Exception {
        OrderDeliveryFeeRule r = (OrderDeliveryFeeRule) rule;

        // check min cost
        if (!this.checkMinCost(items, (GeneralOrderBuyFlowRule) rule)) {
            return null;
        }

        if (!isAreaOk(oc, r.getIncludedRegions(), r.getExcludedRegions())) {
            return null;
        }
        BigDecimal discount = null;
        // The effective total price is matched against the rule's discount ranges. A first range
        // with a zero begin amount is the tier already reached, and ranges with a positive begin
        // amount feed the buy-more prompts below.
        List<Range> amounts = getAmount(getEffectiveTotalPrice(items, r), r.getDiscounts());

        if (amounts.size() > 0) {
            Range r0 = amounts.get(0);
            if (r0.getBeginAmount().equals(BigDecimal.ZERO)) {
                discount = r0.getAmount();
                // 如果折扣大于本身的运费,返回本身的运费
                if (oc.getTotalDeliveryFee() != null && discount.compareTo(oc.getTotalDeliveryFee()) >= 0) {
                    // For example, a range amount of 15 against a delivery fee of 10 yields a
                    // discount of 10, while a null fee leaves the range amount unchanged.
                    discount = oc.getTotalDeliveryFee();
                }
            }
        }

        List<String> messages = new ArrayList<String>();
        // Without a custom recommend text, fixed prompts are built from each range's begin amount.
        // A range amount of exactly -1 gets the full-waiver wording, and any other amount is
        // quoted as the extra fee saved.
        if (StringUtils.isBlank(rule.getRecommend())) {
            for (int i = 0; i < amounts.size(); i++) {
                Range range = amounts.get(i);
                if (range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0) {
                    String message;
                    if (range.getAmount().compareTo(BigDecimal.ONE.negate()) == 0) {
                        message = "再买" + range.getBeginAmount().toPlainString() + "元, 就能获得运费全免优惠";
                    } else {
                        message = "再买" + range.getBeginAmount().toPlainString() + "元, " + "就能多获得" +
                                range.getAmount().toPlainString() + "元运费优惠";
                    }
                    messages.add(message);
                }
            }
        } else {
            // The custom template has {ruleName}, {more} and {amount} replaced by the rule name,
            // the range's begin amount and its amount. Only ranges with a positive begin amount
            // yield a message.
            for (int i = 0; i < amounts.size(); i++) {
                Range range = amounts.get(i);
                if (range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0) {
                    String message = rule.getRecommend();
                    message = message.replace("{ruleName}", rule.getName());
                    message = message.replace("{more}", range.getBeginAmount().toPlainString());
                    message = message.replace("{amount}", range.getAmount().toPlainString());
                    messages.add(message);
                }
            }
        }
        DeliveryFeeResult result = new DeliveryFeeResult();
        result.setDiscount(discount);
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setNeedUserAction(false);
        result.setRule(rule);
        result.setRecommendStrings(messages);
        return result;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item,
                                      BuyFlowPlan plan, String merchantId, String userId,
                                      BusinessRule rule) throws Exception {
        // Returns null because the delivery fee discount is only worked out over the whole item
        // list.
        return null;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc,
                                      List<BuyItem> items, BuyFlowPlan plan, String merchantId,
                                      String userId, BusinessRule rule) throws Exception {
        // The result is recomputed here rather than passed in, so all checks run again and a null
        // means the rule does not apply.
        DeliveryFeeResult result = (DeliveryFeeResult) getRuleResults(oc, items, plan, merchantId, userId, rule);
        if (result == null) {
            return null;
        }

        applyRuleResult(oc, items, result);
        return result;
    }

    private void applyRuleResult(BuyOrderOrCart oc,
                                 List<BuyItem> items, RuleResult ruleResult) throws Exception {
        DeliveryFeeResult result = (DeliveryFeeResult) ruleResult;
        // A non-negative discount is added to the existing delivery fee discount. A negative
        // discount, such as the -1 waiver amount, sets the order's discount to -1. A null discount
        // marks the result impossible and not applied.
        if (result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) >= 0) {
            ruleResult.setApplied(true);
            // set total delivery discount
            if (oc.getTotalDeliveryFee() == null || oc.getTotalDeliveryFee().compareTo(BigDecimal.ZERO) < 0
                    || oc.getTotalDeliveryFeeDiscount().compareTo(BigDecimal.ZERO) < 0) {
                // no need
            } else {
                // This sum is reached only when the fee is present and neither the fee nor the
                // current discount is negative, so an earlier -1 is kept. Example: with a fee of
                // 10 and a current discount of 3, a new 5 gives 8, which is stored as is. A new 8
                // gives 11, which is capped to the fee of 10.
                BigDecimal feeDiscount = oc.getTotalDeliveryFeeDiscount().add(result.getDiscount());
                if (oc.getTotalDeliveryFee().subtract(feeDiscount).compareTo(BigDecimal.ZERO) > 0) {
                    oc.setTotalDeliveryFeeDiscount(feeDiscount);
                } else {
                    oc.setTotalDeliveryFeeDiscount(oc.getTotalDeliveryFee());
                }
            }
        } else if (result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) < 0) {
            ruleResult.setApplied(true);
            oc.setTotalDeliveryFeeDiscount(new BigDecimal(-1));
        } else {
            ruleResult.setApplied(false);
            ruleResult.setImpossible(true);
        }
        return;
    }
}
