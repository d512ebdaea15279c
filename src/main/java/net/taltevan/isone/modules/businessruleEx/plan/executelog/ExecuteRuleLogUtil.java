/*
 * Static helpers that find or upsert one ExecuteRuleLog, matched by rule id, inside the ruleLogs
 * list of a NearestExecuteRuleLog. Both methods change nothing when the container or its list is
 * null. updateExecuteRuleLog changes the list returned by getRuleLogs and writes nothing to
 * storage.
 */
package net.taltevan.isone.modules.businessruleEx.plan.executelog;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.ExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestExecuteRuleLog;

public class ExecuteRuleLogUtil
{

    /**
     * 获取执行规则的ExecuteRuleLog对象
     * @param nearestExecuteRuleLog
     * @param ruleId
     * @return
     * @throws Exception
     */
    public static ExecuteRuleLog getExecuteRuleLog(NearestExecuteRuleLog nearestExecuteRuleLog, String ruleId)
            throws Exception
    {
        if (nearestExecuteRuleLog == null)
        {
            return null;
        }
        List<ExecuteRuleLog> ruleLogs = nearestExecuteRuleLog.getRuleLogs();
        if (ruleLogs == null)
        {
            return null;
        }
        for (ExecuteRuleLog ruleLog : ruleLogs)
        {
            // ruleId must not be null. A null ruleId throws here even when the list is empty. If
            // two entries share an id, only the first is returned.
            if (ruleId.equals(ruleLog.getRuleId()))
            {
                return ruleLog;
            }
        }
        return null;
    }

    public static void updateExecuteRuleLog(NearestExecuteRuleLog nearestExecuteRuleLog, ExecuteRuleLog newRuleLog)
            throws Exception
    {
        if (nearestExecuteRuleLog == null)
        {
            return;
        }
        List<ExecuteRuleLog> ruleLogs = nearestExecuteRuleLog.getRuleLogs();
        if (ruleLogs == null)
        {
            return;
        }
        boolean isUpdated = false;
        for (int i = 0; i < ruleLogs.size(); i++)
        {
            ExecuteRuleLog ruleLog = ruleLogs.get(i);
            // newRuleLog and its rule id must be non-null. For an id already present, the old
            // entry is replaced at the same index. For example, with ids [a, b, c], updating b
            // keeps b at index 1.
            if (newRuleLog.getRuleId().equals(ruleLog.getRuleId()))
            {
                ruleLogs.set(i, newRuleLog);
                isUpdated = true;
                break;
            }
        }
        // No entry matched, so the log is appended. For example, [a, b] becomes [a, b, d].
        if (!isUpdated)
        {
            ruleLogs.add(newRuleLog);
        }
    }
}
