/*
 * One tier of a spend-N-take-M-off discount: theN is the spend threshold and amount the sum taken
 * off. OrderFullNDiscountRule keeps a list of these tiers.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

public class DiscountRange {
    BigDecimal theN;   // 满N
    BigDecimal amount; // 金额

    public BigDecimal getTheN() {
        return theN;
    }

    public void setTheN(BigDecimal theN) {
        this.theN = theN;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

}
