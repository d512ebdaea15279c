/*
 * Extends Card with the amount drawn from it, kept as a BigDecimal that starts at zero, and a text
 * field that is only set and read through its accessors.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;

public class StoredCard  extends  Card{
    BigDecimal usedAmount = BigDecimal.ZERO;

    //usedAmountString   用来存储  多个折扣券情况下  所引起的折扣金额，需要记录下来

    String usedAmountString;

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }

    public String getUsedAmountString() {
        return usedAmountString;
    }

    public void setUsedAmountString(String usedAmountString) {
        this.usedAmountString = usedAmountString;
    }
}
