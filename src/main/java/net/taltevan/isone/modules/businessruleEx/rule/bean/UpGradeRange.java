/*
 * Holds four values with no logic: the group id to match, a period count, a period string and a
 * BigDecimal amount.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

/**
 * One upgrade step: a user of fromUserGroupId who buys amount within periodNumber periods moves up.
 */
public class UpGradeRange {
    /**
     * Only the source group is kept here; this bean has no field for a target group.
     */
    String fromUserGroupId;
    int periodNumber;
    String period;
    /**
     * BigDecimal keeps the threshold exact, with no rounding from a double.
     */
    BigDecimal amount;

    public String getFromUserGroupId() {
        return fromUserGroupId;
    }

    public void setFromUserGroupId(String fromUserGroupId) {
        this.fromUserGroupId = fromUserGroupId;
    }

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
