/*
 * Computes and applies a delivery-fee discount for one bought item. getRuleResults rejects items
 * outside the rule's regions and matches the item's total pay price against the rule's discount
 * ranges. It takes the discount from a reached range, capped at the order's delivery fee, and
 * builds messages for ranges not yet reached. applyRuleResult adds a non-negative discount onto
 * the order's total delivery fee discount, capped at the fee, while a negative discount sets that
 * total to -1, the full free marker. The list overload returns null, so the rule acts per item.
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
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.DiscountResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDeliveryFeeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

import org.apache.commons.lang.StringUtils;

public class ProductDeliveryFeeExecutor extends AbstractBuyFlowRuleExecutor implements IRuleExecutor {

    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        ProductDeliveryFeeRule r = (ProductDeliveryFeeRule) rule;

        // An excluded area yields null, which applyRuleResult passes straight back, so the order
        // is untouched.
        if (!isAreaOk(oc, r.getIncludedRegions(), r.getExcludedRegions()))
            return null;

        List<Range> amounts = getAmount(item.getTotalPayPrice(), r.getDiscounts());

        BigDecimal discount = null;
        if (amounts.size() > 0) {
            Range r0 = amounts.get(0);
            // equals also compares scale, so unlike compareTo a begin amount written as 0.00 does
            // not count as reached here; with no reached range the discount stays null.
            if (r0.getBeginAmount().equals(BigDecimal.ZERO)) {
                discount = r0.getAmount();

                // A null delivery fee leaves the amount uncut. With a fee of 10, a range
                // amount of 15 is cut to 10. A -1 amount is left as it is while the fee is not
                // negative.
                if (oc.getTotalDeliveryFee() != null && discount.compareTo(oc.getTotalDeliveryFee()) >= 0) { // 不能超过总运费
                    discount = oc.getTotalDeliveryFee();
                }
            }
        }

        // Without a custom recommend text the fixed messages below are used; otherwise the rule's
        // text is filled in for each unreached range.
        List<String> messages = new ArrayList<String>();
        // 计算推荐信息, 只显示错过的优惠.
        if (StringUtils.isBlank(rule.getRecommend())) {
            for (int i = 0; i < amounts.size(); i++) {
                Range range = amounts.get(i);

                if( range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0 ) {
                    String message = "";
                    // A range amount of -1 stands for full free delivery, so its message names no
                    // amount; a range beginning at 20 with amount 5 instead asks for 20 more to
                    // get 5 more off.
                    if(range.getAmount().compareTo(BigDecimal.ONE.negate()) == 0) {
                        message = "再买" + range.getBeginAmount().toPlainString() + "元, 就能获得运费全免优惠";
                    }
                    else {
                        message = "再买" + range.getBeginAmount().toPlainString() + "元, 就能多获得" + range.getAmount().toPlainString() + "元运费优惠";
                    }

                    messages.add(message);
                }
            }
        } else {
            for (int i = 0; i < amounts.size(); i++) {
                Range range = amounts.get(i);

                if( range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0 ) {
                    String message = rule.getRecommend();
                    // Each placeholder is replaced wherever it occurs; for a range beginning at 20
                    // with amount 5, {more} becomes 20 and {amount} becomes 5. String.replace
                    // throws NullPointerException if the rule's name is null.
                    message = message.replace("{ruleName}", rule.getName());
                    message = message.replace("{more}", range.getBeginAmount().toPlainString());
                    message = message.replace("{amount}", range.getAmount().toPlainString());
                    messages.add(message);
                }
            }
        }

        DiscountResult result = new DeliveryFeeResult();
        // The discount may be null here, which applyRuleResult treats as neither applied nor
        // possible.
        result.setDiscount(discount);
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        result.setNeedUserAction(false);
        result.setRule(rule);
        result.setRecommendStrings(messages);

        return result;
    }

    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        DiscountResult result = (DiscountResult) getRuleResults(oc, item, plan, merchantId, userId, rule);
        if (result == null) {
            return null;
        }
        // Hands the result to the three-argument overload, which is the only step that writes to
        // the order.
        applyRuleResult(oc, item, result);

        return result;
    }

    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        return null;
    }

    public void applyRuleResult(BuyOrderOrCart oc, BuyItem item, RuleResult ruleResult) throws Exception {

        if (ruleResult == null) {
            return;
        }

        DiscountResult result = (DiscountResult) ruleResult;

        // Below the rule's minimum cost nothing is applied and the order's totals stay as they are.
        if (!checkMinCost(item, (GeneralBuyFlowRule) ruleResult.getRule())) {
            ruleResult.setApplied(false);
            ruleResult.setImpossible(true);
            return;
        }

        // Adds onto the order's existing discount, which must be non-null. For example, 6 plus 5
        // with a fee of 10 is capped at 10. Nothing is added if the fee is null or negative, or
        // if the discount already holds the -1 full free marker.
        if (result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) >= 0) { // 正值
            // The result counts as applied even when the order totals below are left unchanged.
            ruleResult.setApplied(true);
            // 累加所有的折扣值.
            if (oc.getTotalDeliveryFee() != null && oc.getTotalDeliveryFee().compareTo(BigDecimal.ZERO) >= 0
                    && oc.getTotalDeliveryFeeDiscount().compareTo(BigDecimal.ZERO) >= 0) {
                BigDecimal totalDiscount = oc.getTotalDeliveryFeeDiscount().add(result.getDiscount());
                if (totalDiscount.compareTo(oc.getTotalDeliveryFee()) > 0) { // 不能超过总运费
                    totalDiscount = oc.getTotalDeliveryFee();
                }
                oc.setTotalDeliveryFeeDiscount(totalDiscount);
            }
        } else if (result.getDiscount() != null && result.getDiscount().compareTo(BigDecimal.ZERO) < 0) { // 负值
            // A negative discount replaces whatever total the order held with -1, and since that
            // total is then negative, later non-negative discounts skip the addition above.
            ruleResult.setApplied(true);
            // 设置为-1.
            oc.setTotalDeliveryFeeDiscount(new BigDecimal(-1));
        } else {
            // A null discount, from an item that reached no range, is neither applied nor
            // possible.
            ruleResult.setApplied(false);
            ruleResult.setImpossible(true);
        }
    }
}
