/*
 * Works out the free gifts an order-level present rule grants for a set of items, then adds them
 * to the order. getRuleResults checks the rule's minimum cost and matches the items' effective
 * total price against the rule's ranges. It takes the number of portions from a first range whose
 * begin amount is zero and multiplies each gift's amount by it. applyRuleResult runs
 * getRuleResults, tags each gift with the rule id and appends the resulting records to the order's
 * free presents. The single-item overload returns null, so this rule only takes effect through the
 * list path.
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
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

public class OrderPresentExecutor extends GeneralPresentExecutor {

    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        OrderPresentRule r = (OrderPresentRule) rule;

        boolean isMinCostOK = checkMinCost(items, (GeneralOrderBuyFlowRule) rule);

        if (isMinCostOK == false) {
            // Below the minimum cost there is no result at all, so applyRuleResult also returns
            // null and the order's gifts stay unchanged.
            return null;
        }

        String unitName = "";
        BigDecimal effectiveAmount = null;
        effectiveAmount = getEffectiveTotalPrice(items, r);
        unitName = "元";

        PresentResult result = new PresentResult();

        List<Range> ranges = getAmount(effectiveAmount, r.getRanges());
        if (ranges.size() > 0) {
            // Only a first range whose begin amount is zero counts as reached; its amount,
            // truncated by intValue, becomes the number of portions used below.
            Range r0 = ranges.get(0);
            // compareTo ignores scale, so a begin amount written as 0.00 also matches here.
            if (r0.getBeginAmount().compareTo(BigDecimal.ZERO) == 0) {
                result.setAmount(r0.getAmount().intValue());
            }
        }

        if( ranges.size() > 0 ){
            // Each pass overwrites the buy-more and receive-more values, so after the loop they
            // hold those of the last range in the list.
            for(int i = 0; i < ranges.size(); i++){
                Range range = ranges.get(i);
                result.setBuyMoreAmount(range.getBeginAmount());
                result.setReceiveMoreAmount(range.getAmount());
            }
        }

        List<PresentRecord> records = convert(null, r.getPresentProducts(), null, null, userId, merchantId);

        // 每种赠品的数量乘以满足的份数
        for (int i = 0; i < records.size(); i++) {
            PresentRecord record = records.get(i);
            // For example, a gift with amount 2 under 3 portions gets number 6.
            record.setNumber(record.getAmount().multiply(new BigDecimal(result.getAmount())));
        }

        result.setAvailablePresents(getPresentRecords(userId, merchantId, null, null, rule.getId(), records, oc));

        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setNeedUserAction(false);
        result.setRule(rule);

        return result;
    }

    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        return null;
    }

    public PresentResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        PresentResult result = (PresentResult) getRuleResults(oc, items, plan, merchantId, userId, rule);
        if (result == null) {
            return null;
        }

        // 每个赠品记录所属的rule id.
        List<PresentRecord> freePresents = new ArrayList<PresentRecord>();
        // The rule id is set on the gift objects held by result itself, so the returned result
        // carries the same ids.
        for (PresentRecord present : result.getAvailablePresents()) {
            present.setRuleId(rule.getId());
            freePresents.add(present);
        }

        // The tagged gifts go through getPresentRecords again, now with the order's buyer,
        // merchant and cart key, and these records, not the result's list, are what the order
        // receives.
        List<PresentRecord> records = this.getPresentRecords(oc.getBuyerId(), oc.getMerchantId(), null, oc.getCartKey(), rule.getId(), freePresents, oc);

        // Creates the order's list on first use and appends otherwise, so gifts from earlier rules
        // are kept.
        if (oc.getFreePresents() == null) {
            oc.setFreePresents(records);
        } else {
            oc.getFreePresents().addAll(records);
        }

        return result;
    }

}
