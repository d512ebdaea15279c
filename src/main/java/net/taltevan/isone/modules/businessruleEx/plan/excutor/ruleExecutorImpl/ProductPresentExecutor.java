/*
 * Works out which free products a single cart or order item earns under a product present rule,
 * and attaches them to that item. getRuleResults measures the item either by piece count or by
 * paid total, as the rule's range type says. It takes the matching ranges from the inherited
 * getAmount, derives a present multiplier, builds prompt messages and asks the inherited helpers
 * for the available present records. applyRuleResult runs that whole evaluation again and appends
 * the resulting presents to the item.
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
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.PresentResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

import org.apache.commons.lang.StringUtils;

public class ProductPresentExecutor extends GeneralPresentExecutor implements IRuleExecutor {

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId,
                                     BusinessRule rule) throws Exception {
        ProductPresentRule r = (ProductPresentRule) rule;
        // A null return tells the caller that the item does not reach the rule's minimum cost;
        // applyRuleResult passes that null on unchanged instead of building an impossible result.
        if (!checkMinCost(item, r)) {
            return null;
        }
        BigDecimal effectiveAmount = null;
        String rangeType = r.getRangeType();
        String unitName = "";
        // Only the exact string "byAmount" counts the item's pieces, with the unit 件 (pieces). Any
        // other range type measures the total pay price, with the unit 元 (yuan). The unit appears
        // only in the default prompt.
        if (rangeType.equals("byAmount")) {
            effectiveAmount = item.getNumber();
            unitName = "件";
        } else {
            effectiveAmount = item.getTotalPayPrice();
            unitName = "元";
        }
        PresentResult result = new PresentResult();
        List<Range> ranges = getAmount(effectiveAmount, r.getRanges());
        if (ranges.size() > 0) {
            Range r0 = ranges.get(0);
            // A begin amount of 0.00 counts as zero here, whatever its scale.
            // Only the first range is checked, and only when it begins at exactly zero is
            // the present amount set.
            if (r0.getBeginAmount().compareTo(BigDecimal.ZERO) == 0) {
                // intValue drops any fraction, so a range amount of 2.7 gives a multiplier of 2;
                // when this branch is skipped the amount stays as the new PresentResult holds it.
                result.setAmount(r0.getAmount().intValue());
                // 数量记录在result中的
            }
        }
        List<String> messages = new ArrayList<String>();
        // Ranges that begin above zero become upsell prompts, and the begin amount is shown as the
        // quantity still to buy. Under byAmount, a range beginning at 3 with amount 1 yields "buy
        // 3 more 件, get 1 more present". Custom text fills {more}, {ruleName} and {amount} instead
        // and never receives the unit name.
        if (StringUtils.isBlank(rule.getRecommend())) {
            if (ranges.size() > 0) {
                for (int i = 0; i < ranges.size(); i++) {
                    Range range = ranges.get(i);
                    if (range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0) {
                        String message = "再多买" + range.getBeginAmount().toPlainString() + unitName + ", 就能多获得"
                                + range.getAmount().toPlainString() + "件赠品。";
                        messages.add(message);
                    }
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
        // Each present record's number is its own amount times the multiplier: a record amount of
        // 3 with a multiplier of 2 gives 6, and a multiplier of 0 gives 0.
        List<PresentRecord> records = convert(null, r.getPresentProducts(), item.getItemId(), item.getCartId(), userId, merchantId);
        for (int i = 0; i < records.size(); i++) {
            PresentRecord record = records.get(i);
            /**
             * 赠品数量 * 满足多少个的赠品
             */
            record.setNumber(record.getAmount().multiply(new BigDecimal(result.getAmount())));
        }
        result.setAvailablePresents(getPresentRecords(userId, merchantId, item.getItemId(), item.getCartId(),
                rule.getId(), records, item));
        // At least one available present is what makes the result executable, and need-user-action
        // is false, so the buyer is not asked to choose.
        if (result.getAvailablePresents().size() > 0) {
            result.setExecutable(true);
        }
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        result.setNeedUserAction(false);
        result.setRule(rule);
        result.setRecommendStrings(messages);
        // A result can be both executable and impossible, for example when presents exist but the
        // multiplier is 0.
        if (result.getAvailablePresents() == null || result.getAmount() == 0) {
            result.setImpossible(true);
        }
        return result;
    }

    @Override
    public PresentResult applyRuleResult(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId,
                                         String userId, BusinessRule rule) throws Exception {
        PresentResult result = (PresentResult) (getRuleResults(oc, item, plan, merchantId, userId, rule));
        if (result == null) {
            return null;
        }
        List<PresentRecord> freePresents = new ArrayList<PresentRecord>();
        // Every present is stamped with the rule id before it is added, so presents that several
        // rules stack on the same item stay tied to the rule that granted them.
        for (PresentRecord present : result.getAvailablePresents()) {
            present.setRuleId(rule.getId());
            freePresents.add(present);
        }
        // now,don't apply to cart,only apply to buyItem
        if (item.getFreePresents() == null) {
            item.setFreePresents(freePresents);
        } else {
            item.getFreePresents().addAll(freePresents);
        }
        return result;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId,
                                      String userId, BusinessRule rule) throws Exception {
        // The multi-item variant grants nothing and returns null; this executor acts per item
        // only.
        return null;
    }


}
