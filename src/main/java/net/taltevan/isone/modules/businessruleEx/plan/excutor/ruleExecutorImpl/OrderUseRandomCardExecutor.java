/*
 * Checks an order-level card rule against the user's cards and the items' minimum cost, lists the
 * card records the rule offers, and tallies on the order how many cards and which owned batches it
 * makes usable. getRuleResults returns an impossible result when the user holds no matching card
 * and null below the minimum cost. applyRuleResult passes only usable results to the
 * statCanUseCardBatchAmount defined here, which updates the order's card batches and counters in
 * place.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardBatch;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.UseCardResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderCardRule;

public class OrderUseRandomCardExecutor extends GeneralCardRuleExecutor {

    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        OrderCardRule r = (OrderCardRule) rule;

        boolean userHasValidCards = userHasCards(oc, userId, ((OrderCardRule) rule).getCardRanges());
        if (!userHasValidCards) { // the rule cannot be used by this person.
            UseCardResult result = new UseCardResult();
            result.setImpossible(true);
            return result;
        }

        boolean isMinCostOK = checkMinCost(items, (GeneralOrderBuyFlowRule) rule);
        if (isMinCostOK == false) {
            // Below the minimum cost the result is null rather than a not-executable result, so
            // applyRuleResult returns null and nothing is tallied.
            return null;
        }

        UseCardResult result = new UseCardResult();

        // No rule version id is set on this result.
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setAvailableCardRules(getCardRecords(oc, plan, merchantId, userId, r.getCardRanges(), getEffectiveTotalPrice(items, r)));
        result.setNeedUserAction(false);
        result.setRule(rule);
        result.setExecutable(true);

        ArrayList<String> userFriendlyMessages = new ArrayList<String>();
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

        if (result.isImpossible()) {
            return result;
        }

        statCanUseCardBatchAmount(oc, result.getAvailableCardRules(), rule.getId());

        return result;
    }


    /**
     * Adds each non-recommended card record's amount to the order's usable card number and raises
     * the maximum use amount of each owned batch the record can draw on. When the order holds no
     * card batches it returns before touching any counter.
     */
    void statCanUseCardBatchAmount(BuyOrderOrCart oc, List<CardRecord> ruleCardRecords, String ruleId) {
        List<CardBatch> userOwnedCardBatches = oc.getAllCardBatches();
        if (userOwnedCardBatches == null || userOwnedCardBatches.size() == 0) {
            return;
        }
        int orderCanUseCardNumber = 0;
        Iterator itCardRec = ruleCardRecords.iterator();
        while (itCardRec.hasNext()) {
            CardRecord ruleRec = (CardRecord) (itCardRec.next());
            if (ruleRec.isRecommend()) {
                continue;
            }

            orderCanUseCardNumber += ruleRec.getAmount();

            // Each rule batch matches at most one owned batch, the first with an equal id, and
            // rule batch ids must be non-null since equals is called on them.
            for (GeneralObject ruleBatch : ruleRec.getAvailableBatches()) {
                for (CardBatch userOwnedCardBatch : userOwnedCardBatches) {
                    if (ruleBatch.getId().equals(userOwnedCardBatch.getId())) {

                        // The maximum grows by one face value per matching record, starting from
                        // the face value when unset; a batch of face value 50 matched by two
                        // records ends at 100.
                        if (userOwnedCardBatch.getMaxUseAmount() == null) {
                            userOwnedCardBatch.setMaxUseAmount(userOwnedCardBatch.getFaceValue());
                        } else {
                            userOwnedCardBatch.setMaxUseAmount(userOwnedCardBatch.getMaxUseAmount().add(userOwnedCardBatch.getFaceValue()));
                        }

                        // A batch keeps the id of the last rule that matched it.
                        userOwnedCardBatch.setRuleId(ruleId);
                        userOwnedCardBatch.setEffected(true);

                        break;
                    }
                }
            }
        }
        // The order-wide count accumulates across rules rather than being replaced, while the
        // usable card amount is only set to zero when null.
        oc.setCanUseCardNumber(oc.getCanUseCardNumber() + orderCanUseCardNumber);
        if (oc.getCanUseCardAmount() == null) {
            oc.setCanUseCardAmount(BigDecimal.ZERO);
        }

    }

}
