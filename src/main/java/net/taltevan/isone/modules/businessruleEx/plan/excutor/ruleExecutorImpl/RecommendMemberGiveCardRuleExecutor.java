/*
 * Grants shopping cards when a referred member reaches a behavior such as registering, activating
 * or ordering. The recommender and the recommended user may each receive cards from the rule's
 * batches. applyRule binds the recommender's cards only when checkRule allows it, and then records
 * the grant in the recommender's nearest execute rule log. The recommended user's cards are bound
 * without any limit check or log entry. checkRule and calcDoAmount share one window, the first
 * grant time plus the longest period from getMaxPeriodTime, so the log is read before binding and
 * written after it.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRecommendMemberRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.ExecuteRuleLogUtil;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.ExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberMostRange;

public class RecommendMemberGiveCardRuleExecutor extends AbstractRecommendMemberRuleExecutor implements
        IRecommendMemberRuleExecutor {

    @Override
    public void applyRule(String merchantId, String recommenderUserId, String recommendedUserId,
                          String recommendedBehavior, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {

        // Every exception is printed and then passed on to the caller. A failure during
        // the recommender grant also skips the recommended user's grant.
        try {
            RecommendMemberGiveCardRule recommendMemberGiveCardRule = (RecommendMemberGiveCardRule) rule;
            List<GeneralObject> recommenderCardBatches = recommendMemberGiveCardRule.getRecommenderCardBatches();
            int recommenderAmount = recommendMemberGiveCardRule.getRecommenderAmount();
            // The recommender path needs a non-empty batch list and a positive count. With amount
            // 0 or no batches, nothing is checked, bound or logged for the recommender, but the
            // recommended user can still be served.
            if (recommenderCardBatches != null && recommenderCardBatches.size() > 0 && recommenderAmount > 0) {
                boolean isContinue = checkRule(recommenderUserId, recommendMemberGiveCardRule);
                if (isContinue) {
                    List<String> cardIds = new ArrayList<String>();
                    for (GeneralObject genObj : recommenderCardBatches) {
                        cardIds.add(genObj.getId());
                    }
                    // All batch ids go in one call with a single amount, together with a reason
                    // text chosen from the behavior.
                    CardFunction.batchBindCards2UserNoPwd(recommenderUserId, cardIds, recommenderAmount,
                            getRecommenderTransactionReason(recommendedBehavior, recommendedUserId));

                    // The log is updated only after the bind call returns without throwing, so a
                    // failed bind leaves the recommender's count unchanged.
                    doUpdateNearestExecuteRuleLog(recommenderUserId, recommendMemberGiveCardRule);
                }
            }
            List<GeneralObject> recommendedCardBatches = recommendMemberGiveCardRule.getRecommendedCardBatches();
            int recommendedAmount = recommendMemberGiveCardRule.getRecommendedAmount();
            // The recommended user's grant has the same non-empty and positive-amount guard but no
            // checkRule, so it repeats on every call that reaches it.
            if (recommendedCardBatches != null && recommendedCardBatches.size() > 0 && recommendedAmount > 0) {
                List<String> cardIds = new ArrayList<String>();
                for (GeneralObject genObj : recommendedCardBatches) {
                    cardIds.add(genObj.getId());
                }
                CardFunction.batchBindCards2UserNoPwd(recommendedUserId, cardIds, recommendedAmount,
                        getRecommendedTransactionReason(recommendedBehavior));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Returns true when the recommender has no log, no entry for this rule, or an expired window.
     * Otherwise every range must accept the rule's recommender amount against the logged entry,
     * and the first range that rejects it stops the recommender's grant.
     */
    private boolean checkRule(String recommenderUserId, RecommendMemberGiveCardRule rule) throws Exception {
        NearestExecuteRuleLog nearestExecuteRuleLog = IsoneBusinessRuleEngineEx.executeRuleLogService
                .getNearestExecuteRuleLog(recommenderUserId);
        if (nearestExecuteRuleLog != null) {
            String ruleId = rule.getId();
            ExecuteRuleLog ruleLog = ExecuteRuleLogUtil.getExecuteRuleLog(nearestExecuteRuleLog, ruleId);
            if (ruleLog != null) {
                Date firstDoTime = ruleLog.getFirstDoTime();
                long currentTime = System.currentTimeMillis();
                List<RecommendMemberMostRange> ranges = rule.getRanges();
                long maxPeriodTime = getMaxPeriodTime(ranges);
                // With a first grant at time T and a longest period of P milliseconds, a check at
                // T + P + 1 finds the window over and allows the grant without consulting any
                // range; at exactly T + P the ranges still apply.
                if (firstDoTime.getTime() + maxPeriodTime < currentTime) {
                    return true;
                }
                for (RecommendMemberMostRange range : ranges) {
                    if (!matchRange(new BigDecimal(rule.getRecommenderAmount()), range, ruleLog)) {//false
                        // 表示不在范围之内
                        return false;
                    }


                }
            }
        }
        return true;
    }

    /**
     * Reads the nearest log again, then either creates it, adds an entry for this rule, or
     * advances the existing entry, and always writes the whole log back through the service.
     */
    private void doUpdateNearestExecuteRuleLog(String recommenderUserId, RecommendMemberGiveCardRule rule)
            throws Exception {
        NearestExecuteRuleLog nearestExecuteRuleLog = IsoneBusinessRuleEngineEx.executeRuleLogService
                .getNearestExecuteRuleLog(recommenderUserId);
        Date curD = new Date(System.currentTimeMillis());
        // A recommender without any log gets a new one whose single entry starts the window now
        // with the rule's recommender amount.
        if (nearestExecuteRuleLog == null) {
            nearestExecuteRuleLog = new NearestExecuteRuleLog();
            nearestExecuteRuleLog.setUserId(recommenderUserId);
            ExecuteRuleLog ruleLog = new ExecuteRuleLog();
            ruleLog.setFirstDoTime(curD);
            ruleLog.setLastDoTime(curD);
            ruleLog.setAmount(new BigDecimal(rule.getRecommenderAmount()));
            ruleLog.setRuleId(rule.getId());
            List<ExecuteRuleLog> ruleLogs = new ArrayList<ExecuteRuleLog>();
            ruleLogs.add(ruleLog);
            nearestExecuteRuleLog.setRuleLogs(ruleLogs);
        } else {
            ExecuteRuleLog ruleLog = ExecuteRuleLogUtil.getExecuteRuleLog(nearestExecuteRuleLog, rule.getId());
            // A log that exists but has no entry for this rule gets a fresh entry with the same
            // starting values, merged in by updateExecuteRuleLog.
            if (ruleLog == null) {
                ruleLog = new ExecuteRuleLog();
                ruleLog.setRuleId(rule.getId());
                ruleLog.setFirstDoTime(curD);
                ruleLog.setLastDoTime(curD);
                ruleLog.setAmount(new BigDecimal(rule.getRecommenderAmount()));
            } else {
                calcDoAmount(ruleLog, rule);
            }
            ExecuteRuleLogUtil.updateExecuteRuleLog(nearestExecuteRuleLog, ruleLog);
        }
        IsoneBusinessRuleEngineEx.executeRuleLogService
                .updateNearestExecuteRuleLog(recommenderUserId, nearestExecuteRuleLog);
    }

    /**
     * Either restarts the window or adds to the running count. With a logged amount of 4 and a
     * recommender amount of 2, a grant inside the window stores 6 and moves only the last time. A
     * grant after the window resets both times to now and stores 2.
     */
    private void calcDoAmount(ExecuteRuleLog ruleLog, RecommendMemberGiveCardRule rule) throws Exception {
        Date firstDoTime = ruleLog.getFirstDoTime();
        BigDecimal doCount = ruleLog.getAmount();
        long currentTime = System.currentTimeMillis();
        Date curD = new Date(currentTime);
        List<RecommendMemberMostRange> ranges = rule.getRanges();
        long maxPeriodTime = getMaxPeriodTime(ranges);
        if (firstDoTime.getTime() + maxPeriodTime < currentTime) {
            ruleLog.setFirstDoTime(curD);
            ruleLog.setLastDoTime(curD);
            ruleLog.setAmount(new BigDecimal(rule.getRecommenderAmount()));
            return;
        }
        ruleLog.setLastDoTime(curD);
        ruleLog.setAmount(doCount.add(new BigDecimal(rule.getRecommenderAmount())));
    }

    /**
     * Builds the reason passed to the bind call for the recommender, naming the referred user's id
     * and the behavior: register, register with email activation, register with phone activation,
     * or register and complete an order. Any other behavior falls back to an "unknown" wording
     * rather than failing.
     */
    private String getRecommenderTransactionReason(String recommendedBehavior, String recommendedUserId)
            throws Exception {
        if (recommendedBehavior.equals(Behavior.register)) {
            return "推荐人推荐会员(" + recommendedUserId + ")注册赠送购物券";
        } else if (recommendedBehavior.equals(Behavior.email_activation)) {
            return "推荐人推荐会员(" + recommendedUserId + ")注册并邮件激活赠送购物券";
        } else if (recommendedBehavior.equals(Behavior.sms_activation)) {
            return "推荐人推荐会员(" + recommendedUserId + ")注册并手机激活赠送购物券";
        } else if (recommendedBehavior.equals(Behavior.shopping)) {
            return "推荐人推荐会员(" + recommendedUserId + ")注册并完成订单赠送购物券";
        }
        return "未知的推荐人推荐会员(" + recommendedUserId + ")注册赠送购物券";
    }

    /**
     * Same four behaviors and the same fallback for the recommended user's reason, but without a
     * user id.
     */
    private String getRecommendedTransactionReason(String recommendedBehavior) throws Exception {
        if (recommendedBehavior.equals(Behavior.register)) {
            return "被推荐人注册赠送购物券";
        } else if (recommendedBehavior.equals(Behavior.email_activation)) {
            return "被推荐人注册并邮件激活赠送购物券";
        } else if (recommendedBehavior.equals(Behavior.sms_activation)) {
            return "被推荐人注册并手机激活赠送购物券";
        } else if (recommendedBehavior.equals(Behavior.shopping)) {
            return "被推荐人注册并完成订单赠送购物券";
        }
        return "未知的被推荐人注册赠送购物券";
    }

}
