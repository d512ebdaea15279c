/*
 * Contract for loading and saving, per user id, the list of rule logs and the single up/down-grade
 * log.
 */
package net.taltevan.isone.modules.businessruleEx.plan.executelog;

import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestUpOrDownGradeExecuteRuleLog;

public interface IExecuteRuleLogService {

    /**
     * Returns the storage key under which a user's rule-log container is kept.
     */
    public String getNearestExecuteRuleLogId(String uid);

    /**
     * 获取用户执行规则的日志列表
     * @param uid
     * @return
     * @throws Exception
     */
    public NearestExecuteRuleLog getNearestExecuteRuleLog(String uid) throws Exception;

    /**
     * 更新用户执行规则的日志列表
     * @param uid
     * @param nearestExecuteRuleLog
     * @return
     * @throws Exception
     */
    public boolean updateNearestExecuteRuleLog(String uid, NearestExecuteRuleLog nearestExecuteRuleLog)
            throws Exception;

    /**
     * May return null when nothing is stored for the uid. Callers must handle that case.
     */
    public NearestUpOrDownGradeExecuteRuleLog getNearestUpOrDownGradeExecuteRuleLog(String uid) throws Exception;

    /**
     * Replaces the whole stored record for the uid. It does not merge with what is already stored.
     */
    public boolean updateNearestUpOrDownGradeExecuteRuleLog(String uid,
                                                            NearestUpOrDownGradeExecuteRuleLog nearestUpOrDownGradeExecuteRuleLog)
            throws Exception;
}
