/*
 * Credits login bonus points to a user's shoppingIntegral account when a point-giving rule
 * applies. The rule must pass the inherited checkRule gate and carry a non-zero point value. The
 * merchant is then resolved, becoming head_merchant unless the app runs multi-merchant, and the
 * account type's display name is looked up for the description. accountService.updateAccount posts
 * the scaled amount, and the inherited execution log is updated only when that update reports
 * success.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ILoginRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.LoginGivePointRule;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

public class LoginGivePointRuleExecutor extends AbstractLoginRuleExecutor implements ILoginRuleExecutor {

    @Override
    public void applyRule(String merchantId,String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        try {
            LoginGivePointRule loginGivePointRule = (LoginGivePointRule)rule;

            boolean isContinue = checkRule(userId, loginGivePointRule);
            if (!isContinue) return;

            BigDecimal points = loginGivePointRule.getPoints();

            // compareTo is used instead of equals, so a zero at any scale, such as 0.00, also
            // stops here.
            if (points == null || points.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            // In single-merchant mode every point grant goes to the head_merchant account,
            // whatever merchantId the caller passed in.
            if (!multi_merchant){
                merchantId = "head_merchant";
            }
            String accountTypeName = AccountTypeUtil.getAccountTypeName("shoppingIntegral");

            // Points are scaled with PriceUtil.multiply100, and longValue() then drops any
            // fraction that remains after scaling.
            boolean isOk = IsoneModulesEngine.accountService.updateAccount(userId, merchantId, "shoppingIntegral", PriceUtil.multiply100(points).longValue(), "会员登录赠送" + accountTypeName, "u_sys", "objType_user", "transationType_user_login");
            if (isOk) {
                doUpdateNearestExecuteRuleLog(userId, loginGivePointRule);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so the log update is skipped and the caller
            // still returns normally.
            e.printStackTrace();
        }
    }

}
