/*
 * Binds shopping vouchers from the rule's configured card batches to a newly registered user
 * without a password, with reason text chosen from the registration behavior. applyRule collects
 * the batch ids and hands them, together with the rule's amount, to CardFunction in a single call.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRegisterRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RegisterGiveCardRule;

/**
 * 注册送购物券
 */
public class RegisterGiveCardRuleExecutor implements IRegisterRuleExecutor {
    @Override
    public void applyRule(String merchantId, String userId, String behavior, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        try {
            RegisterGiveCardRule registerGiveCardRule = (RegisterGiveCardRule) rule;
            List<GeneralObject> cardBatches = registerGiveCardRule.getCardBatches();
            int amount = registerGiveCardRule.getAmount();
            // A null or empty batch list or an amount of zero ends the call without binding
            // anything; any other amount, including a negative one, is passed on to CardFunction.
            if (cardBatches == null || cardBatches.size() == 0 || amount == 0) {
                return;
            }
            List<String> cardIds = new ArrayList<String>();
            for (GeneralObject genObj : cardBatches) {
                cardIds.add(genObj.getId());
            }
            CardFunction.batchBindCards2UserNoPwd(userId, cardIds, amount, getTransactionReason(behavior));

        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failed binding never reaches the caller,
            // unlike the referral executor, which rethrows.
            e.printStackTrace();
        }
    }

    /**
     * Has no shopping branch; a null behavior throws at the first equals, which the catch in
     * applyRule then swallows.
     */
    private String getTransactionReason(String behavior) throws Exception {
        if (behavior.equals(Behavior.register)) {
            return "注册赠送购物券";
        }
        if (behavior.equals(Behavior.email_activation)) {
            return "注册并邮件激活赠送购物券";
        }
        if (behavior.equals(Behavior.sms_activation)) {
            return "注册并手机激活赠送购物券";
        }
        return "未知的注册赠送购物券";
    }
}
