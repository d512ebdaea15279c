/*
 * Moves a member one step between grade groups of type c_101, based on completed orders. The
 * downgrade path runs only after the member's current grade, which must be the rule's upgrade
 * target, has expired. It totals orders over the validity window from that grade's start and picks
 * a matching downgrade range, or else renews the same grade. The upgrade path totals order value
 * or earned points over a period ending at the latest completed order and promotes the member when
 * the threshold is met. Both paths update the member group, may schedule a MemberGradePlanTask at
 * the new end time, and log the change with the old group names.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.UserCurGroup;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IUserUpOrDownGradeRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.DownGradeRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OneStepUserUpOrDownGradeRule;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.tasks.memberGrade.MemberGradePlanTask;

import org.json.JSONObject;

public class OneStepUserUpOrDownGradeRuleExecutor extends AbstractUserUpOrDownGradeRuleExecutor implements IUserUpOrDownGradeRuleExecutor {
    @Override
    public void applyDownGradeRule(String merchantId, String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        // The cast expects an OneStepUserUpOrDownGradeRule; unlike the login executors, exceptions
        // here propagate to the caller.
        OneStepUserUpOrDownGradeRule oneStepUserUpOrDownGradeRule = (OneStepUserUpOrDownGradeRule) rule;

        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);

        String upToUserGroupId = oneStepUserUpOrDownGradeRule.getUpToUserGroupId();

        // The upgrade target's group type is kept so that a downgrade range is accepted only when
        // its own target group has the same type.
        String userGroupTd = MemberGradeUtil.checkMemberGroupType(upToUserGroupId);

        String userGroupType = "c_101"; // 等级类型标识(固定)

        UserCurGroup ucg = getUserGrade(jUser, userGroupType);
        // Only members currently in this rule's upgrade target group are considered; any other
        // current group leaves the rule without effect.
        if (ucg == null || ucg.getGroupId() == null || !ucg.getGroupId().equals(upToUserGroupId)) return;

        long curTime = System.currentTimeMillis();
        long beginTime = ucg.getBeginTime();
        long endTime = ucg.getEndTime();

        // A grade that has not expired yet is left alone; processing continues only when endTime
        // is at or before the current time.
        if (endTime > curTime) return;

        // The order window starts at the current grade's begin time and spans the rule's validity
        // period, so it measures activity during the grade that is ending.
        List<JSONObject> totalOrders = getTotalOrderByBeginTime(userId, beginTime, oneStepUserUpOrDownGradeRule.getValidity(), oneStepUserUpOrDownGradeRule.getValidityNumber());
        long totalOrderPrice = calcTotalOrderPrice(totalOrders, oneStepUserUpOrDownGradeRule.isIncludeDeliveryPrice());

        List<DownGradeRange> ranges = oneStepUserUpOrDownGradeRule.getRanges();

        String toGroupId = null;
        // Ranges are checked in list order, and the first range that matches and has the right
        // group type wins; the break skips all later ranges.
        for (DownGradeRange range : ranges) {
            if (isNull(range)) continue;

            BigDecimal beginAmount = PriceUtil.multiply100(range.getBeginAmount());
            BigDecimal endAmount = PriceUtil.multiply100(range.getEndAmount());

            boolean totalOrderPriceMatch = false;
            boolean orderAmountMatch = false;

            // Bounds are scaled with PriceUtil.multiply100 and compared half-open: with scaled
            // bounds 10000 and 20000, a total of 15000 matches, while 20000 does not and falls
            // through to the next range.
            if (totalOrderPrice >= beginAmount.longValue() && totalOrderPrice < endAmount.longValue()) {
                totalOrderPriceMatch = true;
            }

            String orderTimeType = range.getOrderTimeType();
            int totalOrderCount = calcTotalOrderCount(totalOrders, orderTimeType);

            if (totalOrderCount >= range.getOrderAmount()) {
                orderAmountMatch = true;
            }

            // A range matches on either total value or order count, so reaching its order amount
            // is enough even when the value lies outside its bounds.
            if (totalOrderPriceMatch || orderAmountMatch) {
                String toUserGroupType = MemberGradeUtil.checkMemberGroupType(range.getDownToUserGroupId());
                if (toUserGroupType.equals(userGroupTd)) {
                    toGroupId = range.getDownToUserGroupId();
                    break;
                }
            }
        }

        // With no matching range, the member keeps the upgrade target group, and the update below
        // becomes a renewal for another period.
        if (toGroupId == null) {
            toGroupId = upToUserGroupId;
        }

        HashMap<String, JSONObject> memberGroupCache = new HashMap<String, JSONObject>();
        // Old group names are read before the update so that the log can show what the member had.
        String oldGroupName = MemberGradeUtil.getMemberAllGroupName(jUser, memberGroupCache);

        // The new period starts one millisecond after the old end, so the periods never overlap;
        // getValidEndTime derives its end from the plan and the chosen group.
        long newBeginTime = endTime + 1;
        long newEndTime = getValidEndTime(plan, toGroupId, newBeginTime);
        boolean isOK = IsoneModulesEngine.memberService.updateMemberGroup(userId, userGroupType, toGroupId, newBeginTime, newEndTime);
        if (isOK) {
            // no expiry task when the grade ends at the fixed far-future time
            if (!toGroupId.equals("c_101") && newEndTime != 4102415999000L) {
                MemberGradePlanTask task = new MemberGradePlanTask();
                task.setUserId(userId);
                task.setMerchantId(merchantId);
                IsoneJobsEngine.slowTaskRunner.submit(task, newEndTime);
            }

            String description;

            // The description separates a renewal, where the target equals the current group, from
            // an actual downgrade.
            if (toGroupId.equals(upToUserGroupId)) {
                description = "满足会员升降级规则【" + rule.getName() + "[" + rule.getId() + "]】自动保级续期";
            } else {
                description = "满足会员升降级规则【" + rule.getName() + "[" + rule.getId() + "]】自动降级";
            }

            doUserGroupUpdateLog(userId, oldGroupName, description);
        }
    }

    @Override
    public void applyUpGradeRule(String merchantId, String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        OneStepUserUpOrDownGradeRule oneStepUserUpOrDownGradeRule = (OneStepUserUpOrDownGradeRule) rule;

        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);

        String upToUserGroupId = oneStepUserUpOrDownGradeRule.getUpToUserGroupId();

        String userGroupType = "c_101"; // 等级类型标识(固定)

        UserCurGroup ucg = getUserGrade(jUser, userGroupType);
        if (ucg == null) return;

        // A member already in the target group is not upgraded again.
        if (ucg.getGroupId() != null && ucg.getGroupId().equals(upToUserGroupId)) return;

        // Members that isHigherThanUpGrade reports as above the target are skipped.
        if (isHigherThanUpGrade(ucg, upToUserGroupId)) return;

        // A rule without a threshold amount does nothing.
        if (oneStepUserUpOrDownGradeRule.getAmount() == null ) return;

        String toGroupId = null;

        String behavior = oneStepUserUpOrDownGradeRule.getBuyBehavior();
        // The threshold is scaled the same way as the downgrade range bounds before it is compared
        // with the totals below.
        BigDecimal amount = PriceUtil.multiply100(oneStepUserUpOrDownGradeRule.getAmount());

        // The latest completed order time anchors both the lookback window and the start of the
        // new grade.
        long latestCompletedOrderTime = getLatestCompletedOrderTime(userId);

        // Any behavior other than buy_amount is treated as a points threshold.
        if (behavior.equals("buy_amount")) {
            List<JSONObject> totalOrders = getTotalOrderByEndTime(userId, latestCompletedOrderTime, oneStepUserUpOrDownGradeRule.getPeriod(), oneStepUserUpOrDownGradeRule.getPeriodNumber());
            long totalOrderPrice = calcTotalOrderPrice(totalOrders, oneStepUserUpOrDownGradeRule.isIncludeDeliveryPrice());

            // The comparison is inclusive: a scaled threshold of 50000 and a total of exactly
            // 50000 upgrades the member.
            if (totalOrderPrice >= amount.longValue()) {
                toGroupId = upToUserGroupId;
            }
        } else {
            long totalGetPoint = getTotalGetPoint(userId, latestCompletedOrderTime, oneStepUserUpOrDownGradeRule.getPeriod(), oneStepUserUpOrDownGradeRule.getPeriodNumber());

            if (totalGetPoint >= amount.longValue()) {
                toGroupId = upToUserGroupId;
            }
        }

        if (toGroupId != null) {
            HashMap<String, JSONObject> memberGroupCache = new HashMap<String, JSONObject>();
            String oldGroupName = MemberGradeUtil.getMemberAllGroupName(jUser, memberGroupCache);

            // The new grade starts at the latest completed order time rather than now, and its end
            // comes from the rule's validity unit and count.
            long newBeginTime = latestCompletedOrderTime;
            long newEndTime = getEndTime(oneStepUserUpOrDownGradeRule.getValidity(), oneStepUserUpOrDownGradeRule.getValidityNumber(), newBeginTime);

            boolean isOK = IsoneModulesEngine.memberService.updateMemberGroup(userId, userGroupType, toGroupId, newBeginTime, newEndTime);
            if (isOK) {
                // Only the end-time constant is checked before the expiry task is scheduled; the
                // downgrade path also checks the group id.
                if (newEndTime != 4102415999000L) {
                    MemberGradePlanTask task = new MemberGradePlanTask();
                    task.setUserId(userId);
                    task.setMerchantId(merchantId);
                    IsoneJobsEngine.slowTaskRunner.submit(task, newEndTime);
                }

                String description = "满足会员升降级规则【" + rule.getName() + "[" + rule.getId() + "]】自动升级";
                doUserGroupUpdateLog(userId, oldGroupName, description);
            }
        }

    }

    /**
     * Looks back from endTime: getBeginTime derives the window start from the period unit and
     * count, and completed orders in that span are fetched.
     */
    List<JSONObject> getTotalOrderByEndTime(String userId, long endTime, String period, int periodNumber) throws Exception {
        long beginTime = getBeginTime(period, periodNumber, endTime);

        return getCompletedOrders(userId, beginTime, endTime);
    }

    /**
     * Looks forward from beginTime, deriving the window end with getEndTime; the downgrade path
     * uses it to cover the span of the expiring grade.
     */
    List<JSONObject> getTotalOrderByBeginTime(String userId, long beginTime, String period, int periodNumber) throws Exception {
        long endTime = getEndTime(period, periodNumber, beginTime);

        return getCompletedOrders(userId, beginTime, endTime);
    }
}
