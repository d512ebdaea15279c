/*
 * A plain bean of three values: a period count, a period held as a string and a BigDecimal cap. It
 * has no logic of its own.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

/**
 * At most amount rewards for recommending members within periodNumber periods.
 */
public class RecommendMemberMostRange {
    /**
     * A primitive int, so it is 0 when never set.
     */
    int periodNumber;
    String period;
    BigDecimal amount;

    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
