/*
 * Holds one record per user, with a list of ExecuteRuleLog entries as its body. The getter returns
 * the stored list itself, so changes made through it show in the record.
 */
package net.taltevan.isone.modules.businessruleEx.plan.executelog.bean;

import java.util.List;

/**
 * A user's latest execution of each behaviour rule, stored whole per user.
 */
public class NearestExecuteRuleLog {
    String id;
    String userId;
    /**
     * Null until set; the bean never creates an empty list of its own.
     */
    List<ExecuteRuleLog> ruleLogs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<ExecuteRuleLog> getRuleLogs() {
        return ruleLogs;
    }

    public void setRuleLogs(List<ExecuteRuleLog> ruleLogs) {
        this.ruleLogs = ruleLogs;
    }
}
