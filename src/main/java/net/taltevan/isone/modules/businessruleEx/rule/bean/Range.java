package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

/**
 * One tier of a rule: from beginAmount up to endAmount the rule gives amount; a positive everyAmount
 * means "for every everyAmount, give amount". -1 marks an open end.
 */
public class Range {
    BigDecimal beginAmount;
    BigDecimal endAmount;
    BigDecimal amount;
    BigDecimal everyAmount;

    public BigDecimal getBeginAmount() {
        return beginAmount;
    }

    public void setBeginAmount(BigDecimal beginAmount) {
        this.beginAmount = beginAmount;
    }

    public BigDecimal getEndAmount() {
        return endAmount;
    }

    public void setEndAmount(BigDecimal endAmount) {
        this.endAmount = endAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getEveryAmount() {
        return everyAmount;
    }

    public void setEveryAmount(BigDecimal everyAmount) {
        this.everyAmount = everyAmount;
    }
}
