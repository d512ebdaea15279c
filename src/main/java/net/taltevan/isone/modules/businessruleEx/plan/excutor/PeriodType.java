/*
 * Schedule kinds for rule execution, ranging from no limit, through a single run, to daily,
 * weekly, monthly and yearly periods.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

public enum PeriodType {
    unlimited,  // 无限期
    once,   // 只执行一次
    day,    // 每天
    week,   // 每周，可以有限期
    month,  // 每月，可以有限期
    year;   // 每年，可以有限期

    public static PeriodType getPeriodType(String period) {
        // The input is lowercased first, so "DAY" maps to day; an unknown name makes valueOf throw
        // IllegalArgumentException, and a null input fails on toLowerCase.
        return PeriodType.valueOf(period.toLowerCase());
    }

}
