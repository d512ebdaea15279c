/*
 * Keeps each user's rule-log container and up/down-grade record as serialized bytes in the pigeon
 * flex-object store. Each record lives under a key made from the uid and a fixed suffix. Loads
 * turn missing or empty bytes into null. Saves write the bean as JSON, which loads read back with
 * bytesToBean.
 */
package net.taltevan.isone.modules.businessruleEx.plan.executelog.impl;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.IExecuteRuleLogService;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestExecuteRuleLog;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.bean.NearestUpOrDownGradeExecuteRuleLog;
import net.taltevan.pigeon.adapter.IPigeonEngine;

public class NormalExecuteRuleLogService implements IExecuteRuleLogService
{
    /**
     * Must be set through setPigeon before any get or update call. Every storage call dereferences
     * it.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon)
    {
        this.pigeon = pigeon;
    }

    @Override
    public String getNearestExecuteRuleLogId(String uid)
    {
        // For uid "u1", the key is "u1_NearestExecuteRuleLog".
        return uid + "_" + "NearestExecuteRuleLog";
    }

    public String getNearestUpOrDownGradeExecuteRuleLogId(String uid)
    {
        // Uses a different suffix from the rule-log key, so the two records for one uid never
        // overwrite each other.
        return uid + "_" + "NearestUpOrDownGradeExecuteRuleLog";
    }

    @Override
    public NearestExecuteRuleLog getNearestExecuteRuleLog(String uid) throws Exception
    {
        String id = getNearestExecuteRuleLogId(uid);
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        // A missing key and an empty value both read as "no log yet" and give null, not an empty
        // bean.
        if (bytes == null || bytes.length == 0)
        {
            return null;
        }
        else
        {
            return (NearestExecuteRuleLog) Util.bytesToBean(bytes, NearestExecuteRuleLog.class);
        }
    }

    @Override
    public boolean updateNearestExecuteRuleLog(String uid, NearestExecuteRuleLog nearestExecuteRuleLog)
            throws Exception
    {
        String id = getNearestExecuteRuleLogId(uid);
        // Overwrites the whole record. The method reports true whenever saveBytes returns, and
        // failures surface only as exceptions.
        this.pigeon.getFlexObjectFactory().saveBytes(id, Util.beanToJson(nearestExecuteRuleLog));
        return true;
    }

    public NearestUpOrDownGradeExecuteRuleLog getNearestUpOrDownGradeExecuteRuleLog(String uid) throws Exception
    {
        String id = getNearestUpOrDownGradeExecuteRuleLogId(uid);
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        if (bytes == null || bytes.length == 0)
        {
            return null;
        }
        else
        {
            return (NearestUpOrDownGradeExecuteRuleLog) Util.bytesToBean(bytes,
                                                                         NearestUpOrDownGradeExecuteRuleLog.class);
        }
    }

    public boolean updateNearestUpOrDownGradeExecuteRuleLog(String uid,
                                                            NearestUpOrDownGradeExecuteRuleLog nearestUpOrDownGradeExecuteRuleLog)
            throws Exception
    {
        String id = getNearestUpOrDownGradeExecuteRuleLogId(uid);
        // Same save pattern as the rule-log container, applied to the up/down-grade key.
        this.pigeon.getFlexObjectFactory().saveBytes(id, Util.beanToJson(nearestUpOrDownGradeExecuteRuleLog));
        return true;
    }
}
