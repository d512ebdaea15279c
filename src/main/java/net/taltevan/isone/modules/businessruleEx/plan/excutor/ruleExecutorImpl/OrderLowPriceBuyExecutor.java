/*
 * Handles a low-price add-on rule in which reaching a spend tier lets the buyer take a number of
 * presents. getRuleResults checks the minimum cost and matches the effective total price against
 * the rule's ranges to get the allowed present count and buy-more prompts. It also lists the
 * available presents through convert. The list-based applyRuleResult recomputes that result and
 * writes presents onto the order. They go on either all at the allowed count or from the user's
 * own selections up to that count.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.LowPriceBuytResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

import org.apache.commons.lang.StringUtils;

/**
 * 订单加价购执行器
 */
public class OrderLowPriceBuyExecutor extends GeneralPresentExecutor {

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items,
                                     BuyFlowPlan plan, String merchantId, String userId,
                                     BusinessRule rule) throws Exception {
        OrderLowPriceBuyRule r = (OrderLowPriceBuyRule) rule;
        // check min cost
        if (!this.checkMinCost(items, (GeneralOrderBuyFlowRule) rule)) {
            return null;
        }

        BigDecimal effectiveAmount = null;
        effectiveAmount = getEffectiveTotalPrice(items, r);
        String unitName = "";
        unitName = "元";
        LowPriceBuytResult result = new LowPriceBuytResult();
        // Only a first range with a zero begin amount sets the allowed count, truncated by
        // intValue (2.5 gives 2). Without such a range, the count keeps the value the new result
        // starts with.
        List<Range> ranges = getAmount(effectiveAmount, r.getRanges());
        if (ranges.size() > 0) {
            Range r0 = ranges.get(0);
            if (r0.getBeginAmount().equals(BigDecimal.ZERO)) {
                result.setAmount(r0.getAmount().intValue());
            }
        }

        List<String> messages = new ArrayList<String>();
        if (ranges.size() > 0) {
            // Prompts come only from ranges with a positive begin amount. They use either a fixed
            // text naming the extra spend in 元 and the extra present count, or the rule's template
            // with {more}, {ruleName} and {amount} replaced.
            if (StringUtils.isBlank(rule.getRecommend())) {
                for (int i = 0; i < ranges.size(); i++) {
                    Range range = ranges.get(i);
                    if (range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0) {
                        String message = "再多买 " + range.getBeginAmount().toPlainString() + unitName + ", " +
                                "就能多获得 " + range.getAmount().toPlainString() + " 件赠品。";
                        messages.add(message);
                    }
                }
            } else {
                for (int i = 0; i < ranges.size(); i++) {
                    Range range = ranges.get(i);
                    if (range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0) {
                        String message = rule.getRecommend().replace("{more}", range.getBeginAmount().toPlainString());
                        message = message.replace("{ruleName}", rule.getName());
                        message = message.replace("{amount}", range.getAmount().toPlainString());
                        messages.add(message);
                    }
                }
            }
        }

        // 可选赠品
        String cartId = oc == null ? "" : oc.getCartKey();
        // The cart id is empty when no order is passed, and the available presents are built from
        // the rule's low type and product list.
        result.setAvailablePresents(convert(r.getLowType(), r.getLowPriceBuyProducts(), null, cartId, userId, merchantId));
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setNeedUserAction(false);
        result.setRule(rule);
        result.setRecommendStrings(messages);

        if (result.getAvailablePresents() != null
                && result.getAmount() == 0) {
        }
        return result;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item,
                                      BuyFlowPlan plan, String merchantId, String userId,
                                      BusinessRule rule) throws Exception {
        // Returns null because presents are only worked out across the whole item list.
        return null;
    }

    @Override
    public LowPriceBuytResult applyRuleResult(BuyOrderOrCart oc,
                                              List<BuyItem> items, BuyFlowPlan plan, String merchantId,
                                              String userId, BusinessRule rule) throws Exception {
        LowPriceBuytResult result = (LowPriceBuytResult) getRuleResults(oc, items, plan, merchantId, userId, rule);
        if (result == null) {
            return null;
        }


        // 判断是价格促销还是数量促销
        if (result.getAvailablePresents().size() == 1
                && result.getAvailablePresents().get(0).getPrice().compareTo(BigDecimal.ZERO) == 0) {
            // 价格型赠品
            oc.setLowPricePresents(result.getAvailablePresents());

            // Reached when exactly one available present is priced at zero. The order's low-price
            // list is replaced by the available list, and every record gets the allowed count.
            for (PresentRecord record : oc.getLowPricePresents()) {
                record.setNumber(new BigDecimal(result.getAmount()));
            }
        } else {
            // 数量型赠品

            // 剩余可选的赠品数量
            int leftNum = result.getAmount();
            // Otherwise, the user's selections for this rule are matched to available presents and
            // given numbers until the allowed count runs out. Example: with a count of 3,
            // selections of 2 and 5 get 2 and then 1, leaving 0 and stopping the loop.
            List<PresentRecord> presents = new ArrayList<PresentRecord>();
            List<PresentRecord> userSelected = getPresentsByRuleId(oc.getUserSelectedLowPricePresents(), rule.getId());
            if (userSelected != null) {

                for (PresentRecord present : userSelected) {
                    // 找到对应的真实赠品
                    PresentRecord p = getPresent(result.getAvailablePresents(), present);
                    if (p != null) {
                        // Each matched present takes the smaller of the selected number and what
                        // is left, and is tagged with this rule's id.
                        if (present.getNumber().intValue() >= leftNum) {
                            p.setNumber(new BigDecimal(leftNum));
                        } else {
                            p.setNumber(present.getNumber());
                        }
                        leftNum -= p.getNumber().intValue();

                        p.setRuleId(rule.getId());
                    }
                    presents.add(p);
                    if (leftNum == 0) {
                        break;
                    }
                }
            }
            // The count not used by selections is stored on the result; for example, 3 allowed
            // with 2 selected leaves 1.
            result.setLeftNumber(leftNum);
            // getPresentRecords builds records from the collected presents. These are appended to
            // any low-price presents already on the order rather than replacing them, unlike the
            // zero-price branch.
            List<PresentRecord> records = getPresentRecords(oc.getBuyerId(), oc.getMerchantId(), null,
                    oc.getCartKey(), rule.getId(), presents, oc);
            if (oc.getLowPricePresents() == null) {
                oc.setLowPricePresents(records);
            } else {
                oc.getLowPricePresents().addAll(records);
            }
        }
        return result;
    }
}
