/*
 * Decides, for one user, whether a step-by-step member grade rule keeps, lowers or raises their
 * group of type "c_101", and writes the result through memberService. The downgrade path runs only
 * for a user already in the rule's target group whose period has ended. It totals completed orders
 * in that period and moves the user to the first matching range's group, or renews the same group.
 * The upgrade path looks at ranges whose from-group equals the user's current group, comparing
 * either order totals (plus the leftover from the last upgrade log) or earned points against the
 * range amount. After a successful update, both paths may schedule a MemberGradePlanTask at the
 * new end time and write a group-change log; the upgrade path also stores the leftover amount that
 * the next calcAvailableTotalOrderPrice call reads.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.UserCurGroup;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IUserUpOrDownGradeRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestUpOrDownGradeExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.DownGradeRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.StepByStepUserUpOrDownGradeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.UpGradeRange;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.tasks.memberGrade.MemberGradePlanTask;

import org.json.JSONObject;

/**
 * Helpers such as getUserGrade, calcTotalOrderPrice, getCompletedOrders and getEndTime are not
 * declared here, so they come from the abstract parent; this class holds only the decision logic.
 */
public class StepByStepUserUpOrDownGradeRuleExecutor extends AbstractUserUpOrDownGradeRuleExecutor implements IUserUpOrDownGradeRuleExecutor {


    /**
     * The cast below requires callers to pass a StepByStepUserUpOrDownGradeRule; any other
     * BusinessRule throws ClassCastException.
     */
    @Override
    public void applyDownGradeRule(String merchantId, String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        StepByStepUserUpOrDownGradeRule stepByStepUserUpOrDownGradeRule = (StepByStepUserUpOrDownGradeRule) rule;
        // 先判断用户是否属于规则中要升降到的组，如果不是，不执行保级
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        String upToUserGroupId = stepByStepUserUpOrDownGradeRule.getUpToUserGroupId();
        String userGroupType = "c_101"; // 用户等级组类型
        UserCurGroup ucg = getUserGrade(jUser, userGroupType);
        // Users with no grade record or in a different group are left untouched; only holders of
        // the rule's target group face the keep-or-downgrade check.
        if (ucg == null || ucg.getGroupId() == null || !ucg.getGroupId().equals(upToUserGroupId)) {
            return;
        }
        long curTime = System.currentTimeMillis();
        long beginTime = ucg.getBeginTime();
        long endTime = ucg.getEndTime();
        // While the current period still runs nothing is decided, so repeated calls before expiry
        // have no effect.
        if (endTime > curTime) {
            return;
        }
        // 判断用户在有效期内的订单总额和订单数量，哪项落入降级区间则降级，都不满足则保级
        List<JSONObject> totalOrders = getTotalOrderByBeginTime(userId, beginTime, stepByStepUserUpOrDownGradeRule.getValidity(), stepByStepUserUpOrDownGradeRule.getValidityNumber());
        // Orders come from the period's begin time to begin plus the rule validity, not up to now,
        // so only the expired period counts.
        long totalOrderPrice = calcTotalOrderPrice(totalOrders, stepByStepUserUpOrDownGradeRule.isIncludeDeliveryPrice());
        List<DownGradeRange> ranges = stepByStepUserUpOrDownGradeRule.getRanges();
        String toGroupId = null;
        // Ranges are checked in list order and the first match wins, so their order in the rule
        // sets priority.
        for (DownGradeRange range : ranges) {
            if (isNull(range)) {
                continue;
            }
            BigDecimal beginAmount = PriceUtil.multiply100(range.getBeginAmount());
            BigDecimal endAmount = PriceUtil.multiply100(range.getEndAmount());
            boolean totalOrderPriceMatch = false;
            boolean orderAmountMatch = false;
            // Half-open window: with scaled bounds 10000 and 50000, a total of 10000 matches but
            // 50000 does not.
            if (totalOrderPrice >= beginAmount.longValue() && totalOrderPrice < endAmount.longValue()) {
                totalOrderPriceMatch = true;
            }
            String orderTimeType = range.getOrderTimeType();
            // The count is recomputed per range because each range may filter orders by its own
            // orderTimeType.
            int totalOrderCount = calcTotalOrderCount(totalOrders, orderTimeType);
            if (totalOrderCount >= range.getOrderAmount()) {
                orderAmountMatch = true;
            }
            // Either condition alone moves the user to that range's downToUserGroupId.
            if (totalOrderPriceMatch || orderAmountMatch) {
                toGroupId = range.getDownToUserGroupId();
                break;
            }
        }
        if (toGroupId == null) {
            // 如果为空，则设置为期初组，即保级期内订单满足，自动进入保级期
            toGroupId = upToUserGroupId;
        }
        //更新会员有效期
        HashMap<String, JSONObject> memberGroupCache = new HashMap<String, JSONObject>();
        // The name is read before the update so the log shows the group the user is leaving.
        String oldGroupName = MemberGradeUtil.getMemberAllGroupName(jUser, memberGroupCache);
        // The new period starts 1 ms after the old end, so periods neither overlap nor leave a
        // gap; its length comes from the plan for the target group.
        long newBeginTime = endTime + 1L;
        long newEndTime = getValidEndTime(plan, toGroupId, newBeginTime);
        boolean isOK = IsoneModulesEngine.memberService.updateMemberGroup(userId, userGroupType, toGroupId, newBeginTime, newEndTime);
        if (isOK) {
            //发送会员升级降级规则任务
            if (!toGroupId.equals("c_101") && newEndTime != 4102415999000L) {
                MemberGradePlanTask task = new MemberGradePlanTask();
                task.setUserId(userId);
                task.setMerchantId(merchantId);
                IsoneJobsEngine.slowTaskRunner.submit(task, newEndTime);
            }

            //记录会员分组日志
            String description;
            if (toGroupId.equals(upToUserGroupId)) {  //组等级相等
                description = "满足会员升降级规则【" + rule.getName() + "[" + rule.getId() + "]】自动保级续期";
            } else {
                description = "满足会员升降级规则【" + rule.getName() + "[" + rule.getId() + "]】自动降级";
            }
            doUserGroupUpdateLog(userId, oldGroupName, description);
        }
    }


    /**
     * Raises the user to the rule's target group when a range starting from their current group is
     * satisfied; the cast has the same requirement as in applyDownGradeRule.
     */
    @Override
    public void applyUpGradeRule(String merchantId, String userId, RichGeneralRulePlan plan, BusinessRule rule) throws Exception {
        StepByStepUserUpOrDownGradeRule stepByStepUserUpOrDownGradeRule = (StepByStepUserUpOrDownGradeRule) rule;
        // 先判断用户是否已属于规则中要升到的组，如果是，则不需要执行升级
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        String upToUserGroupId = stepByStepUserUpOrDownGradeRule.getUpToUserGroupId();
        String userGroupType = "c_101"; // 用户等级组类型
        UserCurGroup ucg = getUserGrade(jUser, userGroupType);
        // Because && binds tighter than ||, this returns when there is no grade record or the user
        // is already in the target group; a null current group id goes on.
        if (ucg == null || ucg.getGroupId() != null && ucg.getGroupId().equals(upToUserGroupId)) {
            return;
        }
        // Also stops when the current grade already ranks above the target, so this path never
        // lowers a user.
        if (isHigherThanUpGrade(ucg, upToUserGroupId)) {
            return;
        }
        // The latest log holds the time and leftover of the previous upgrade; it may be null,
        // which calcAvailableTotalOrderPrice treats as no carry-over.
        NearestUpOrDownGradeExecuteRuleLog executeRuleLog = IsoneBusinessRuleEngineEx.executeRuleLogService.getNearestUpOrDownGradeExecuteRuleLog(userId);
        // Stays 0 on the points path, so a points upgrade records zero leftover.
        long notUseAmount = 0L; //升级后，上次剩余金额
        //判断用户的购买行为，若是购买金额，则计算用户有效期内金额和升级后金额比较，若大于升级金额，则升级
        //否则是购买积分，判断当前用户的有效周期内总积分是否大于等于升级条件中的积分，若大于等于则升级
        String toGroupId = null;

        String behavior = stepByStepUserUpOrDownGradeRule.getBuyBehavior();
        List<UpGradeRange> ranges = stepByStepUserUpOrDownGradeRule.getUpGradeRanges();
        if (behavior.equals("buy_amount")) {
            for (UpGradeRange range : ranges) {
                if (isNull(range)) {
                    continue;
                }
                String formUserGroupId = range.getFromUserGroupId();
                // Only ranges whose fromUserGroupId equals the current group apply; ranges written
                // for other starting groups are ignored.
                if (formUserGroupId != null && formUserGroupId.equals(ucg.getGroupId())) {
                    BigDecimal amount = PriceUtil.multiply100(range.getAmount());
                    //计算有效期内的订单总额
                    long totalAvailableOrderPrice = calcAvailableTotalOrderPrice(userId, range, stepByStepUserUpOrDownGradeRule.isIncludeDeliveryPrice(), executeRuleLog);
                    // Example: available 35000 and required 30000 give 5000, which triggers the
                    // upgrade and is saved as carry-over; a negative result tries the next
                    // matching range.
                    notUseAmount = totalAvailableOrderPrice - amount.longValue(); //计算升级后未使用的金额
                    if (notUseAmount >= 0) {
                        toGroupId = upToUserGroupId; //符合升级条件，获取升级后的组ID，跳出循环
                        break;
                    }
                }
            }
        } else {
            for (UpGradeRange range : ranges) {
                if (isNull(range)) {
                    continue;
                }
                String formUserGroupId = range.getFromUserGroupId();
                if (formUserGroupId != null && formUserGroupId.equals(ucg.getGroupId())) {
                    BigDecimal amount = PriceUtil.multiply100(range.getAmount());
                    //计算有效期内的总积分
                    long curTime = System.currentTimeMillis();
                    // Points are summed over the range's own period and number, measured against
                    // the current time.
                    long totalGetPoint = getTotalGetPoint(userId, curTime, range.getPeriod(), range.getPeriodNumber());
                    // The point threshold uses the same multiply100 scaling as the money
                    // thresholds.
                    if (totalGetPoint >= amount.longValue()) {
                        toGroupId = upToUserGroupId; //符合升级条件，获取升级后的组ID，跳出循环
                        break;
                    }
                }
            }
        }

        if (toGroupId != null) {
            //满足升级条件，设置等级，更新会员有效期
            HashMap<String, JSONObject> memberGroupCache = new HashMap<String, JSONObject>();
            String oldGroupName = MemberGradeUtil.getMemberAllGroupName(jUser, memberGroupCache);
            long newBeginTime = System.currentTimeMillis();
            // Unlike the downgrade path, the end time comes from the rule's validity rather than
            // from getValidEndTime on the plan.
            long newEndTime = getEndTime(stepByStepUserUpOrDownGradeRule.getValidity(), stepByStepUserUpOrDownGradeRule.getValidityNumber(), newBeginTime);
            boolean isOK = IsoneModulesEngine.memberService.updateMemberGroup(userId, userGroupType, toGroupId, newBeginTime, newEndTime);
            if (isOK) {
                //发送会员升级降级规则任务
                if (newEndTime != 4102415999000L) {
                    MemberGradePlanTask task = new MemberGradePlanTask();
                    task.setUserId(userId);
                    task.setMerchantId(merchantId);
                    IsoneJobsEngine.slowTaskRunner.submit(task, newEndTime);
                }
                /*
                升级成功后，记录当前执行时间和升级后剩余未使用的金额
                 */
                NearestUpOrDownGradeExecuteRuleLog newExecuteRuleLog = new NearestUpOrDownGradeExecuteRuleLog();
                newExecuteRuleLog.setExecuteTime(new Date(System.currentTimeMillis()));
                newExecuteRuleLog.setToUserGroupId(toGroupId);
                newExecuteRuleLog.setNotUseAmount(new BigDecimal(notUseAmount));

                // This record becomes the executeRuleLog read by the next upgrade check, so its
                // leftover and time decide how much of today's spending counts again.
                IsoneBusinessRuleEngineEx.executeRuleLogService.updateNearestUpOrDownGradeExecuteRuleLog(userId, newExecuteRuleLog);
                //记录会员分组日志
                String description = "满足会员升降级规则【" + rule.getName() + "[" + rule.getId() + "]】自动升级";
                doUserGroupUpdateLog(userId, oldGroupName, description);
            }
        }
    }

    //计算有效期内的订单总额
    long calcAvailableTotalOrderPrice(String userId, UpGradeRange range, boolean includeDeliveryPrice, NearestUpOrDownGradeExecuteRuleLog executeRuleLog) throws Exception {
        long totalMoney = 0L;
        //1.首先计算满足从达成比较条件到升级后有效期內这个用户已完成订单总额
        //找到当前时间前有已完成状态的最近的一笔订单
        long latestCompletedOrderTime = getLatestCompletedOrderTime(userId);
        //计算当前用户在达成升级条件到升级后的有效期內这个级别的总订单额
        long beginTime = getBeginTime(range.getPeriod(), range.getPeriodNumber(), latestCompletedOrderTime);
        List<JSONObject> totalOrders = getTotalOrderByTime(userId, beginTime, latestCompletedOrderTime);
        long totalOrderPrice = calcTotalOrderPrice(totalOrders, includeDeliveryPrice);
        // With no earlier upgrade, the whole window total counts.
        if (executeRuleLog == null)
            return totalOrderPrice;

        //2.记录当前用户最近一次升级组时间,累加升级时间到记录执行日志时间的用户总订单额
        long lastedUpGradeTime = executeRuleLog.getExecuteTime().getTime();
        if (lastedUpGradeTime < beginTime) {
            //上次升级时间早于统计起始时间，直接返回统计期内的总订单额
            return totalOrderPrice;
        }

        // Orders between the window start and the last upgrade were already spent on that upgrade,
        // so they are subtracted.
        List<JSONObject> totalUsedOrders = getTotalUsedOrderByValidTime(userId, beginTime, lastedUpGradeTime);
        long totalUsedOrderPrice = calcTotalOrderPrice(totalUsedOrders, includeDeliveryPrice);

        //3.获取到达成升级条件所需剩余未使用的金额，加上步骤1得到的总订单额，减去步骤2得到的已使用的金额
        BigDecimal notUseAmount = executeRuleLog.getNotUseAmount();
        // Example: window 40000, already used 15000, leftover 5000 give 30000.
        totalMoney = totalOrderPrice - totalUsedOrderPrice + notUseAmount.longValue();

        return totalMoney;
    }

    /**
     * Returns an empty list when the last upgrade precedes the window start;
     * calcAvailableTotalOrderPrice checks this first, so this repeats that guard for other
     * callers.
     */
    List<JSONObject> getTotalUsedOrderByValidTime(String userId, long validGradeTime, long lastedUpGradeTime) throws Exception {
        long beginTime = validGradeTime;
        if (lastedUpGradeTime < beginTime) {
            return new ArrayList<JSONObject>();
        }
        return getCompletedOrders(userId, beginTime, lastedUpGradeTime);

    }

    List<JSONObject> getTotalOrderByTime(String userId, long beginTime, long endTime) throws Exception {
        return getCompletedOrders(userId, beginTime, endTime);
    }

    /**
     * The end is computed forward from the given begin with the period and number, giving orders
     * inside one exact grade period.
     */
    List<JSONObject> getTotalOrderByBeginTime(String userId, long beginTime, String period, int periodNumber) throws Exception {
        long endTime = getEndTime(period, periodNumber, beginTime);
        return getCompletedOrders(userId, beginTime, endTime);
    }
}
