/*
 * Decides whether an order-level card rule can be used and which cards it offers, then records the
 * usable cards on the order. getRuleResults has three outcomes. It is impossible when the user
 * holds no card within the rule's card ranges and not executable when the items miss the minimum
 * cost. Otherwise it is executable and lists card records priced on the items' effective total.
 * applyRuleResult runs it and, unless the result is impossible, passes those card records with the
 * rule id to statCanUseCardBatchAmount.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.UseCardResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderCardRule;

public class OrderUseCardExecutor extends GeneralCardRuleExecutor {

    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        OrderCardRule r = (OrderCardRule) rule;

        boolean userHasValidCards = userHasCards(oc, userId, ((OrderCardRule) rule).getCardRanges());
        if (!userHasValidCards) { // the rule cannot be used by this person.
            // This result carries only the impossible flag; type, rule id and card records stay
            // unset.
            UseCardResult result = new UseCardResult();
            result.setImpossible(true);
            return result;
        }

        boolean isMinCostOK = checkMinCost(items, (GeneralOrderBuyFlowRule) rule);
        if (isMinCostOK == false) {
            // Unlike the no-card case this is not impossible, only not executable, so
            // applyRuleResult does not stop on it.
            UseCardResult result = new UseCardResult();
            result.setImpossible(false);
            result.setExecutable(false);
            return result;
        }

        UseCardResult result = new UseCardResult();

        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setRuleVid(rule.getVid());
        result.setAvailableCardRules(getCardRecords(oc, plan, merchantId, userId, r.getCardRanges(), getEffectiveTotalPrice(items, r)));
        result.setNeedUserAction(false);
        result.setRule(rule);
        result.setExecutable(true);

        ArrayList<String> userFriendlyMessages = new ArrayList<String>();
        // The rule's name is the only user-facing message.
        userFriendlyMessages.add(rule.getName());
        result.setUserFriendlyMessages(userFriendlyMessages);

        return result;
    }

    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        return null;
    }

    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        UseCardResult result = (UseCardResult) getRuleResults(oc, items, plan, merchantId, userId, rule);
        if (result == null) {
            return null;
        }

        // An impossible result is returned before any card tally, so the order's card counts are
        // left alone.
        if (result.isImpossible()) {
            return result;
        }

        // The tally is keyed by this rule's id, which it writes onto the order's matched card
        // batches.
        statCanUseCardBatchAmount(oc, result.getAvailableCardRules(), rule.getId());

        return result;
    }

}
