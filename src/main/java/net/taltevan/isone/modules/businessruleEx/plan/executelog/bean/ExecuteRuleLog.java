/*
 * Per-rule execution record: the rule id, the first and last execution times, and an amount.
 * ExecuteRuleLogUtil finds and replaces entries by ruleId.
 */
package net.taltevan.isone.modules.businessruleEx.plan.executelog.bean;

import java.math.BigDecimal;
import java.util.Date;

public class ExecuteRuleLog
{
    /**
     * Match key used by ExecuteRuleLogUtil. Leaving it null makes lookups against this entry fail
     * to match.
     */
    String ruleId;

    Date firstDoTime;

    Date lastDoTime;

    BigDecimal amount;

    public String getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }

    public Date getFirstDoTime()
    {
        return firstDoTime;
    }

    public void setFirstDoTime(Date firstDoTime)
    {
        this.firstDoTime = firstDoTime;
    }

    public Date getLastDoTime()
    {
        return lastDoTime;
    }

    public void setLastDoTime(Date lastDoTime)
    {
        this.lastDoTime = lastDoTime;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }
}
