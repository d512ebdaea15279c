/*
 * Credits a registering user's shoppingIntegral account with the points set on the rule, recording
 * a reason chosen from the registration behavior. In single-merchant mode the credit goes to the
 * "head_merchant" account regardless of the merchantId given.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRegisterRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RegisterGivePointRule;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

public class RegisterGivePointRuleExecutor implements IRegisterRuleExecutor {
    @Override
    public void applyRule(String merchantId, String userId,
                          String behavior, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        try {
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }
            RegisterGivePointRule registerGivePointRule = (RegisterGivePointRule) rule;
            BigDecimal points = registerGivePointRule.getPoints();
            // The points are scaled with PriceUtil.multiply100 and truncated by longValue; the
            // update's boolean result is ignored.
            IsoneModulesEngine.accountService.updateAccount
                    (userId, merchantId, "shoppingIntegral", PriceUtil.multiply100(points).longValue(),
                            getTransactionReason(behavior), "u_sys", "objType_user", "transationType_user_register");
        } catch (Exception e) {
            // Any failure, including a rule that is not a RegisterGivePointRule and fails the
            // cast, is printed and swallowed, so the caller sees a normal return.
            e.printStackTrace();
        }
    }

    /**
     * Reason text is a behavior-specific prefix plus the account type's display name; behaviors
     * other than register and the two activation kinds get the fallback prefix.
     */
    private String getTransactionReason(String behavior) throws Exception {
        String accountTypeName = AccountTypeUtil.getAccountTypeName("shoppingIntegral");
        if (behavior.equals(Behavior.register)) {
            return "注册赠送" + accountTypeName;
        }
        if (behavior.equals(Behavior.email_activation)) {
            return "注册并邮件激活赠送" + accountTypeName;
        }
        if (behavior.equals(Behavior.sms_activation)) {
            return "注册并手机激活赠送" + accountTypeName;
        }
        return "未知的注册赠送" + accountTypeName;
    }
}
