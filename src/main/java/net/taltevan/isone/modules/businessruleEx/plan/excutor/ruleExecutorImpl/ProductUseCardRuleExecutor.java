/*
 * Evaluates a product-level card rule for one item by offering the card batches whose ranges fit
 * the item's total pay price. getRuleResults builds a UseCardResult from the inherited
 * getCardRecords and getUsedCards. applyRuleResult runs that evaluation again and passes the
 * available card rules to statCanUseCardBatchAmount on the order or cart, so only the apply path
 * records usable batch amounts.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.UseCardResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductCardRule;

public class ProductUseCardRuleExecutor extends ProductCardRuleExecutor implements IRuleExecutor {

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId,
                                     BusinessRule rule) throws Exception {
        ProductCardRule r = (ProductCardRule) rule;
        // A null return means the item is below the rule's minimum cost, and applyRuleResult then
        // skips the statistics step.
        if (!checkMinCost(item, r)) {
            return null;
        }
        UseCardResult result = new UseCardResult();
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        result.setAvailableCardRules(getCardRecords(oc, plan, merchantId, userId, r.getCardRanges(),
                item.getTotalPayPrice()));
        result.setNeedUserAction(false);
        result.setRule(rule);

        // Cards already used also count: the result is impossible only when no card rule is
        // available and none has been used, so an item whose cards were all consumed still shows
        // the rule.
        List<Card> usedCards = getUsedCards(oc, plan, result.getAvailableCardRules(), userId);

        if (result.getAvailableCardRules() == null
                || (result.getAvailableCardRules().size() == 0 && usedCards.size() == 0)) {
            result.setImpossible(true);
        }
        // Executable is set true on every non-null result, even one just marked impossible, and
        // the rule name is the only user-facing message.
        result.setExecutable(true);
        ArrayList<String> userFriendlyMessages = new ArrayList<String>();
        userFriendlyMessages.add(rule.getName());
        result.setUserFriendlyMessages(userFriendlyMessages);
        return result;
    }

    @Override
    public UseCardResult applyRuleResult(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId,
                                         String userId, BusinessRule rule) throws Exception {
        UseCardResult result = (UseCardResult) (getRuleResults(oc, item, plan, merchantId, userId, rule));
        if (result == null) {
            return null;
        }
        statCanUseCardBatchAmount(oc, result.getAvailableCardRules(), rule.getId());
        return result;
    }
}
