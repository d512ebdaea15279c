/*
 * Extends GeneralUserUpOrDownGradeRule with one purchase threshold: a BigDecimal amount, a count
 * of periods and a period held as a string, with the type code osuuodgr.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

/**
 * Upgrades straight to upToUserGroupId when the user buys amount within periodNumber periods.
 */
public class OneStepUserUpOrDownGradeRule extends GeneralUserUpOrDownGradeRule {
    BigDecimal amount;
    /**
     * A primitive int, so it is 0 when never set; the bean does not check it against period.
     */
    int periodNumber;
    String period;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    @Override
    public String getType() {
        return "osuuodgr";
    }
}
