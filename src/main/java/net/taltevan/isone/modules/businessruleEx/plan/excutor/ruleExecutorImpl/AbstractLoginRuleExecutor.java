/*
 * Decides whether a login-behaviour rule may run again for a user and records each run, using one
 * NearestExecuteRuleLog per user read through the engine's executeRuleLogService. checkRule reads
 * this rule's entry: the first run time in the current period, the last run time and the count.
 * doUpdateNearestExecuteRuleLog writes the entry back, with calcDoCount either raising the count
 * or restarting it at 1 when a new day, week, month or year has begun. The check is meant to come
 * first and the update after the rule has been computed, so the counts checkRule reads match the
 * runs that were recorded.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.PeriodType;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.ExecuteRuleLogUtil;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.ExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.rule.bean.LoginBehaviorRule;

public abstract class AbstractLoginRuleExecutor {

    /**
     * Returns true when the user has no log for this rule. Otherwise a once rule fails, a call
     * within minInterval minutes of the last run fails, and with a nonzero per-period limit the
     * rule fails once the count reaches that limit inside the period that firstDoTime opened. For
     * example, minInterval 30 blocks anything under 1,800,000 ms after lastDoTime, and a day rule
     * with limit 3 and count 3 on the same day is blocked.
     */
    boolean checkRule(String userId,LoginBehaviorRule loginGivePointRule) throws Exception {
        String ruleId = loginGivePointRule.getId();
        String period = loginGivePointRule.getPeriod();
        int execTimesPerPeriod = loginGivePointRule.getExecTimesPerPeriod();     //0代表无限次执行
        long minInterval = loginGivePointRule.getMinInterval();  //单位 分钟

        long currentTime = System.currentTimeMillis();
        NearestExecuteRuleLog nearestExecuteRuleLog =
                IsoneBusinessRuleEngineEx.executeRuleLogService.getNearestExecuteRuleLog(userId);
        if (nearestExecuteRuleLog != null) {
            ExecuteRuleLog ruleLog = ExecuteRuleLogUtil.getExecuteRuleLog(nearestExecuteRuleLog, ruleId);
            if (ruleLog != null) {
                Date firstDoTime = ruleLog.getFirstDoTime();
                Date lastDoTime = ruleLog.getLastDoTime();
                BigDecimal doCount = ruleLog.getAmount();
                if (period.equals(PeriodType.once.name())) {//如果执行周期为一次
                    return false;
                } else {
                    if (currentTime - lastDoTime.getTime() < minInterval * 60 * 1000) {  //首先判断距离最近一次执行时间是否大于规则规定间隔时间
                        return false;
                    }
                    if(execTimesPerPeriod != 0) {  //0代表无限次执行
                        Calendar calendar = Calendar.getInstance();
                        Calendar firstCalendar = Calendar.getInstance();
                        firstCalendar.setTimeInMillis(firstDoTime.getTime());
                        // firstDoTime marks the start of the current period because calcDoCount
                        // resets it whenever a new period begins. Period types not listed here
                        // fall through and return true.
                        switch (PeriodType.getPeriodType(period)) {
                            // An unlimited period never resets in calcDoCount, so its count is
                            // compared as a running total.
                            case unlimited:
                                if (doCount.intValue() >= execTimesPerPeriod) {
                                    return false;
                                } else {
                                    return true;
                                }
                            case day:
                                // Days are compared as DateUtil short-date strings, so equal
                                // strings count as the same day.
                                String curDate = DateUtil.getShortDate(currentTime);
                                String doDate = DateUtil.getShortDate(firstDoTime);
                                if (curDate.equals(doDate) && (doCount.intValue() >= execTimesPerPeriod)) {
                                    return false;
                                }
                                break;
                            case week:
                                // Both the week number and its week year are compared.
                                int week = calendar.get(Calendar.WEEK_OF_YEAR);
                                // Calendar.getInstance uses the default time zone and locale, so
                                // the week number and the first day of the week follow them.
                                int firstWeek = firstCalendar.get(Calendar.WEEK_OF_YEAR);
                                if (firstWeek == week && firstCalendar.getWeekYear() == calendar.getWeekYear() && (doCount.intValue() >= execTimesPerPeriod)) {//两个日期在同一周中，且执行次数大于规则规定
                                    return false;
                                }
                                break;
                            case month:
                                // Both the month and the year are compared.
                                int month = calendar.get(Calendar.MONTH);
                                int firstMonth = firstCalendar.get(Calendar.MONTH);
                                if (firstMonth == month && firstCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && (doCount.intValue() >= execTimesPerPeriod)) {//两个日期在同一月中，且执行次数大于规则规定
                                    return false;
                                }
                                break;
                            case year:
                                int year = calendar.get(Calendar.YEAR);
                                int firstYear = firstCalendar.get(Calendar.YEAR);
                                if (firstYear == year && (doCount.intValue() >= execTimesPerPeriod)) {//两个日期在同一年中，且执行次数大于规则规定
                                    return false;
                                }
                                break;
                        }
                    }
                }
            }
        }
        return true;
    }

    //此方法用于规则计算完成之后，
    // 更新该userId 则与此行为规则相应的RuleLog, 若RuleLog为空，则为其初始化，若不为空则更新其上次执行时间和执行次数
    //并将最新的RuleLog更新到规则日志集合库中
    //参数userId 用户ID, 必须传的参数
    void doUpdateNearestExecuteRuleLog(String userId,LoginBehaviorRule rule) throws Exception {
        // A user with no log gets a new one, whose id comes from the service, holding one entry
        // for this rule with count 1. An existing log has this rule's entry created or advanced,
        // then passed to ExecuteRuleLogUtil.updateExecuteRuleLog. Either way the log is saved
        // last.
        NearestExecuteRuleLog nearestExecuteRuleLog = IsoneBusinessRuleEngineEx.executeRuleLogService.getNearestExecuteRuleLog(userId);
        Date curD = new Date(System.currentTimeMillis());
        if (nearestExecuteRuleLog == null) {
            nearestExecuteRuleLog = new NearestExecuteRuleLog();
            nearestExecuteRuleLog.setId(IsoneBusinessRuleEngineEx.executeRuleLogService.getNearestExecuteRuleLogId(userId));
            nearestExecuteRuleLog.setUserId(userId);
            ExecuteRuleLog ruleLog = new ExecuteRuleLog();
            ruleLog.setFirstDoTime(curD);
            ruleLog.setLastDoTime(curD);
            ruleLog.setAmount(new BigDecimal(1));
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
                ruleLog.setAmount(new BigDecimal(1));
            } else {
                // Either raises the count or restarts the period, depending on whether the current
                // time lies in the same period as firstDoTime.
                calcDoCount(ruleLog,rule);
            }
            ExecuteRuleLogUtil.updateExecuteRuleLog(nearestExecuteRuleLog, ruleLog);
        }
        IsoneBusinessRuleEngineEx.executeRuleLogService.updateNearestExecuteRuleLog(userId, nearestExecuteRuleLog);
    }


    /**
     * 剩余次数控制
     * @param ruleLog
     * @throws Exception
     */
    private void calcDoCount(ExecuteRuleLog ruleLog,LoginBehaviorRule loginGivePointRule) throws Exception{
        // If now lies in a later day, week, month or year than firstDoTime, the entry restarts
        // with count 1 and both times set to now. Otherwise only lastDoTime moves to now and the
        // count goes up by one, for example from 2 to 3. Unlimited and other unlisted periods
        // always take the increment path, so their count never resets.
        Date firstDoTime = ruleLog.getFirstDoTime();
        BigDecimal doCount = ruleLog.getAmount();
        String period = loginGivePointRule.getPeriod();
        long currentTime = System.currentTimeMillis();
        Date curD = new Date(currentTime);

        Calendar calendar = Calendar.getInstance();
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTimeInMillis(firstDoTime.getTime());
        switch (PeriodType.getPeriodType(period)) {
            case day:
                String curDate = DateUtil.getShortDate(currentTime);
                String doDate = DateUtil.getShortDate(firstDoTime);
                if (!curDate.equals(doDate)) {
                    ruleLog.setFirstDoTime(curD);   //第一次执行时间
                    ruleLog.setLastDoTime(curD);
                    ruleLog.setAmount(new BigDecimal(1));
                    return;
                }
                break;
            case week:
                int week = calendar.get(Calendar.WEEK_OF_YEAR);
                int firstWeek = firstCalendar.get(Calendar.WEEK_OF_YEAR);
                if (firstWeek != week || firstCalendar.getWeekYear() != calendar.getWeekYear()) {    //不在同一周
                    ruleLog.setFirstDoTime(curD);
                    ruleLog.setLastDoTime(curD);
                    ruleLog.setAmount(new BigDecimal(1));
                    return;
                }
                break;
            case month:
                int month = calendar.get(Calendar.MONTH);
                int firstMonth = firstCalendar.get(Calendar.MONTH);
                if (firstMonth != month || firstCalendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {    //不在同一月
                    ruleLog.setFirstDoTime(curD);
                    ruleLog.setLastDoTime(curD);
                    ruleLog.setAmount(new BigDecimal(1));
                    return;
                }
                break;
            case year:
                int year = calendar.get(Calendar.YEAR);
                int firstYear = firstCalendar.get(Calendar.YEAR);
                if (firstYear != year) {    //不在同一年
                    ruleLog.setFirstDoTime(curD);
                    ruleLog.setLastDoTime(curD);
                    ruleLog.setAmount(new BigDecimal(1));
                    return;
                }
                break;
        }
        ruleLog.setLastDoTime(curD);
        // intValue drops any fraction in the stored amount before one is added.
        ruleLog.setAmount(new BigDecimal(doCount.intValue() + 1));
    }


}
