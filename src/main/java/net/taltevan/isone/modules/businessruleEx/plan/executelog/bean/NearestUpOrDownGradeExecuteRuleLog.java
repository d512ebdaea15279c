/*
 * Bean holding the target user group id, the execute time and the not-used amount.
 * NormalExecuteRuleLogService stores one such record per uid, under a key separate from the
 * rule-log list.
 */
package net.taltevan.isone.modules.businessruleEx.plan.executelog.bean;

import java.math.BigDecimal;
import java.util.Date;

public class NearestUpOrDownGradeExecuteRuleLog
{
    String toUserGroupId;
    Date executeTime;
    BigDecimal notUseAmount;

    public String getToUserGroupId()
    {
        return toUserGroupId;
    }

    public void setToUserGroupId(String toUserGroupId)
    {
        this.toUserGroupId = toUserGroupId;
    }

    public Date getExecuteTime()
    {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime)
    {
        this.executeTime = executeTime;
    }

    public BigDecimal getNotUseAmount()
    {
        return notUseAmount;
    }

    public void setNotUseAmount(BigDecimal notUseAmount)
    {
        this.notUseAmount = notUseAmount;
    }
}
