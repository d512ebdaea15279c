/*
 * Checks a member-recommendation limit for one period. matchRange lets a recommendation through
 * when the period started at the log's firstDoTime has elapsed, or when the amount already done
 * plus the new amount stays within the range's amount. Period lengths come from getPeriodTime as
 * fixed millisecond counts.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.excutor.PeriodType;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.ExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberMostRange;

public abstract class AbstractRecommendMemberRuleExecutor {

    /**
     * For example, with a limit of 10 and 7 done, recommending 3 reaches 10 and passes while 4
     * fails. The sum is compared as doubles.
     */
    boolean matchRange(BigDecimal recommenderAmount, RecommendMemberMostRange range, ExecuteRuleLog ruleLog) {
        String period = range.getPeriod();
        int periodNumber = range.getPeriodNumber();
        BigDecimal amount = range.getAmount();
        //本周期首次执行时间
        long firstDoTime = ruleLog.getFirstDoTime().getTime();
        //已执行量
        BigDecimal doAmount = ruleLog.getAmount();
        //当前时间
        long currentTime = System.currentTimeMillis();
        //当前区间的开始时间到结束时间的时间差值
        long periodTime = getPeriodTime(period,periodNumber);
        if ((firstDoTime + periodTime) < currentTime) {
            //区间周期重置后
            return true;
        } else {
            //当前周期未过时，计算如下。
            if (doAmount.add(recommenderAmount).doubleValue() <= amount.doubleValue()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Day and week lengths are exact, a month counts as 30 days and a year as 365, each multiplied
     * by periodNumber. Unlimited and unknown periods return one fixed large constant that ignores
     * periodNumber.
     */
    long getPeriodTime(String period,int periodNumber) {
        switch (PeriodType.getPeriodType(period)) {
            case unlimited:        //无限次
                return 4102415999000L;
            case day:
                return (long)86400000 * periodNumber;
            case week:
                return (long)604800000 * periodNumber;
            case month:
                return 2592000000L * periodNumber;
            case year:
                return 31536000000L * periodNumber;
            default:
                return 4102415999000L;
        }
    }

    //各区间周期中最长的时间
    long getMaxPeriodTime(List<RecommendMemberMostRange> ranges){
        // Keeps the longest period over all ranges; an empty list gives 0.
        long resultTime = 0;
        for (RecommendMemberMostRange range : ranges) {
            String period = range.getPeriod();
            int periodNumber = range.getPeriodNumber();
            long periodTime = getPeriodTime(period,periodNumber);
            if (periodTime > resultTime){
                resultTime = periodTime;
            }
        }
        return resultTime;
    }
}
