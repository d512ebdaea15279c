/*
 * Grants shoppingIntegral points for a referral: to the recommender, subject to a rolling cap, and
 * to the recommended user whenever no earlier step throws. applyRule first asks checkRule whether
 * the recommender's stored execution log still allows a grant for this rule. After a successful
 * credit it records the grant with doUpdateNearestExecuteRuleLog, which uses calcDoAmount to
 * either add to the running total or restart the window. Window length and per-range limits come
 * from getMaxPeriodTime and matchRange on the parent class. The log is read from
 * executeRuleLogService, changed in memory and written back as a whole for each recommender.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRecommendMemberRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.ExecuteRuleLogUtil;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.ExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberGivePointRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberMostRange;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

public class RecommendMemberGivePointRuleExecutor extends AbstractRecommendMemberRuleExecutor implements IRecommendMemberRuleExecutor {

    @Override
    public void applyRule(String merchantId, String recommenderUserId, String recommendedUserId,
                          String recommendedBehavior, RichGeneralRulePlan plan,
                          BusinessRule rule) throws Exception {
        try {
            RecommendMemberGivePointRule recommendMemberGivePointRule = (RecommendMemberGivePointRule) rule;
            // In single-merchant mode every credit lands on the fixed "head_merchant" account,
            // whatever merchantId the caller passed.
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }
            // A false result only skips the recommender; the recommended user below is still
            // credited.
            boolean isContinue = checkRule(recommenderUserId, recommendMemberGivePointRule);
            if (isContinue) {//做推荐人的
                BigDecimal recommenderPoint = recommendMemberGivePointRule.getRecommenderPoint();
                // The point value is scaled with PriceUtil.multiply100 and converted with
                // longValue, which drops any remaining fraction before the account update.
                boolean isOk = IsoneModulesEngine.accountService.updateAccount
                        (recommenderUserId, merchantId, "shoppingIntegral",
                                PriceUtil.multiply100(recommenderPoint).longValue(),
                                getRecommenderTransactionReason(recommendedBehavior, recommendedUserId), "u_sys", "objType_user", "transationType_user_recommend");
                // The cap log is advanced only when the account update reports success, so a
                // failed credit does not count against the recommender's limit.
                if (isOk) {
                    doUpdateNearestExecuteRuleLog(recommenderUserId, recommendMemberGivePointRule);
                }
            }
            //做被推荐人的
            BigDecimal recommendedPoint = recommendMemberGivePointRule.getRecommendedPoint();
            // The boolean result here is not checked, and this credit carries the register
            // transaction type rather than the recommend type used above.
            IsoneModulesEngine.accountService.updateAccount(recommendedUserId, merchantId,
                    "shoppingIntegral", PriceUtil.multiply100(recommendedPoint).longValue(),
                    getRecommendedTransactionReason(recommendedBehavior), "u_sys", "objType_user", "transationType_user_register");
        } catch (Exception e) {
            // Every exception is printed and passed on to the caller. A throw in the recommender
            // branch also skips the recommended user's credit.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns true when the recommender has no log, has no entry for this rule, or the entry's
     * window has run out; otherwise every range must pass matchRange. An empty range list skips
     * the loop and returns true.
     */
    private boolean checkRule(String recommenderUserId, RecommendMemberGivePointRule rule) throws Exception {
        NearestExecuteRuleLog nearestExecuteRuleLog = IsoneBusinessRuleEngineEx.executeRuleLogService.getNearestExecuteRuleLog(recommenderUserId);
        if (nearestExecuteRuleLog != null) {
            String ruleId = rule.getId();
            ExecuteRuleLog ruleLog = ExecuteRuleLogUtil.getExecuteRuleLog(nearestExecuteRuleLog, ruleId);
            if (ruleLog != null) {
                Date firstDoTime = ruleLog.getFirstDoTime();
                long currentTime = System.currentTimeMillis();
                List<RecommendMemberMostRange> ranges = rule.getRanges();
                long maxPeriodTime = getMaxPeriodTime(ranges);
                // Strict less-than: with firstDoTime at 1,000 ms, a 500 ms max period and now at
                // 1,500 ms the window is still open and the ranges are checked; at 1,501 ms it has
                // expired and the cap no longer applies.
                if (firstDoTime.getTime() + maxPeriodTime < currentTime) {
                    return true;//超过范围最大周期时间了
                }
                for (RecommendMemberMostRange range : ranges) {
                    if (!matchRange(rule.getRecommenderPoint(), range, ruleLog)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Re-reads the log rather than reusing the one seen in checkRule, then creates, resets or
     * accumulates this rule's entry and saves the whole container for the recommender.
     */
    private void doUpdateNearestExecuteRuleLog(String recommenderUserId, RecommendMemberGivePointRule rule) throws Exception {
        NearestExecuteRuleLog nearestExecuteRuleLog = IsoneBusinessRuleEngineEx.executeRuleLogService.getNearestExecuteRuleLog(recommenderUserId);
        Date curD = new Date(System.currentTimeMillis());
        // First grant for this recommender: a fresh container holding one entry whose window
        // starts now and whose amount is this grant's recommender points.
        if (nearestExecuteRuleLog == null) {
            nearestExecuteRuleLog = new NearestExecuteRuleLog();
            nearestExecuteRuleLog.setUserId(recommenderUserId);
            ExecuteRuleLog ruleLog = new ExecuteRuleLog();
            ruleLog.setFirstDoTime(curD);
            ruleLog.setLastDoTime(curD);
            ruleLog.setAmount(rule.getRecommenderPoint());
            ruleLog.setRuleId(rule.getId());
            List<ExecuteRuleLog> ruleLogs = new ArrayList<ExecuteRuleLog>();
            ruleLogs.add(ruleLog);
            nearestExecuteRuleLog.setRuleLogs(ruleLogs);
        } else {
            ExecuteRuleLog ruleLog = ExecuteRuleLogUtil.getExecuteRuleLog(nearestExecuteRuleLog, rule.getId());
            if (ruleLog == null) {
                ruleLog = new ExecuteRuleLog();
                ruleLog.setRuleId(rule.getId());
                ruleLog.setFirstDoTime(curD);
                ruleLog.setLastDoTime(curD);
                ruleLog.setAmount(rule.getRecommenderPoint());
            } else {
                // calcDoAmount applies the same expiry test as checkRule, though it reads the
                // clock again.
                calcDoAmount(ruleLog, rule);
            }
            // The entry, new or changed, is merged into the container by ExecuteRuleLogUtil before
            // the container is persisted.
            ExecuteRuleLogUtil.updateExecuteRuleLog(nearestExecuteRuleLog, ruleLog);
        }
        IsoneBusinessRuleEngineEx.executeRuleLogService.updateNearestExecuteRuleLog(recommenderUserId, nearestExecuteRuleLog);//更新

    }

    /**
     * Keeps the running total for the current window: with a stored amount of 20 and recommender
     * points of 10, an open window gives 30; an expired one restarts at 10 with both timestamps
     * set to now.
     */
    private void calcDoAmount(ExecuteRuleLog ruleLog, RecommendMemberGivePointRule rule) throws Exception {
        Date firstDoTime = ruleLog.getFirstDoTime();
        BigDecimal doCount = ruleLog.getAmount();
        long currentTime = System.currentTimeMillis();
        Date curD = new Date(currentTime);
        List<RecommendMemberMostRange> ranges = rule.getRanges();
        long maxPeriodTime = getMaxPeriodTime(ranges);
        if (firstDoTime.getTime() + maxPeriodTime < currentTime) {
            ruleLog.setFirstDoTime(curD);
            ruleLog.setLastDoTime(curD);
            ruleLog.setAmount(rule.getRecommenderPoint());
            return;
        }

        ruleLog.setLastDoTime(curD);
        ruleLog.setAmount(doCount.add(rule.getRecommenderPoint()));
    }

    /**
     * Picks the reason text from the referred user's behavior and appends the display name of the
     * shoppingIntegral account type; unmatched behaviors get a generic fallback, and a null
     * behavior throws NullPointerException at the first equals.
     */
    private String getRecommenderTransactionReason(String recommendedBehavior, String recommendedUserId) throws Exception {
        String accountTypeName = AccountTypeUtil.getAccountTypeName("shoppingIntegral");
        if (recommendedBehavior.equals(Behavior.register)) {
            return "推荐人推荐会员注册赠送" + accountTypeName;
        }
        if (recommendedBehavior.equals(Behavior.email_activation)) {
            return "推荐人推荐会员注册并邮件激活赠送" + accountTypeName;
        }
        if (recommendedBehavior.equals(Behavior.sms_activation)) {
            return "推荐人推荐会员注册并手机激活赠送" + accountTypeName;
        }
        if (recommendedBehavior.equals(Behavior.shopping)) {
            return "推荐人推荐会员注册并完成订单赠送" + accountTypeName;
        }
        return "未知的推荐人推荐会员注册赠送" + accountTypeName;
    }

    /**
     * Same selection as the recommender reason, with wording aimed at the referred user.
     */
    private String getRecommendedTransactionReason(String recommendedBehavior) throws Exception {
        String accountTypeName = AccountTypeUtil.getAccountTypeName("shoppingIntegral");
        if (recommendedBehavior.equals(Behavior.register)) {
            return "被推荐人注册赠送" + accountTypeName;
        }
        if (recommendedBehavior.equals(Behavior.email_activation)) {
            return "被推荐人注册并邮件激活赠送" + accountTypeName;
        }
        if (recommendedBehavior.equals(Behavior.sms_activation)) {
            return "被推荐人注册并手机激活赠送" + accountTypeName;
        }
        if (recommendedBehavior.equals(Behavior.shopping)) {
            return "被推荐人注册并完成订单赠送" + accountTypeName;
        }
        return "未知的被推荐人注册赠送" + accountTypeName;

    }
}
