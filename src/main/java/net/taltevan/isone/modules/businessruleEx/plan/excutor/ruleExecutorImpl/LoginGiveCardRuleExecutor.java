/*
 * Grants shopping vouchers to a user on login when a card-giving rule applies. The rule must pass
 * the inherited checkRule gate. Its card batch ids are then collected, and
 * CardFunction.batchBindCards2UserNoPwd binds the rule's amount of cards to the user. The
 * inherited execution log is updated only after a successful bind.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ILoginRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.LoginGiveCardRule;

public class LoginGiveCardRuleExecutor extends AbstractLoginRuleExecutor implements ILoginRuleExecutor {
    @Override
    public void applyRule(String merchantId, String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        try {
            // The cast expects only LoginGiveCardRule instances here; any other rule type throws
            // ClassCastException, which the catch below absorbs.
            LoginGiveCardRule loginGiveCardRule = (LoginGiveCardRule) rule;

            boolean isContinue = checkRule(userId, loginGiveCardRule);
            if (!isContinue) return;

            List<GeneralObject> cardBatches = loginGiveCardRule.getCardBatches();
            int amount = loginGiveCardRule.getAmount();

            // A missing or empty batch list, or a zero amount, ends here without binding anything
            // and without touching the execution log.
            if (cardBatches == null || cardBatches.size() == 0 || amount == 0) return;

            List<String> cardIds = new ArrayList<String>();
            for (GeneralObject genObj : cardBatches) {
                cardIds.add(genObj.getId());
            }

            boolean isOk = CardFunction.batchBindCards2UserNoPwd(userId, cardIds, amount, "会员登录赠送购物券");

            if (isOk) {
                // The log is written only when the bind reports success, so a failed bind leaves
                // the log unchanged.
                doUpdateNearestExecuteRuleLog(userId, loginGiveCardRule);
            }
        } catch (Exception e) {
            // Exceptions from the steps above are printed and not rethrown, so the caller gets a
            // normal return despite the throws clause.
            e.printStackTrace();
        }
    }
}
