/*
 * Base rule for member behaviors, limited by included user groups, included user collections and
 * excluded user groups. behavior names the action and is a free string; Behavior offers register,
 * email_activation, sms_activation and shopping as values. LoginBehaviorRule extends it.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 排除某些会员组
 * 有些行为  可以限定是针对哪些会员标签有效
 *
 */
public class GeneralBehaviorRule extends BusinessRule {
    //包括的会员组（除外 未激活）
    List<GeneralObject> includedUserGroups;
    //包括的会员标签
    List<GeneralObject> includedUserCollections;
    //排除的会员组(除外 未激活)
    List<GeneralObject> excludedUserGroups;

    //行为
    String behavior;

    /**
     * All three lists start null; no default empty list is created here.
     */
    public List<GeneralObject> getIncludedUserGroups() {
        return includedUserGroups;
    }

    public void setIncludedUserGroups(List<GeneralObject> includedUserGroups) {
        this.includedUserGroups = includedUserGroups;
    }

    public List<GeneralObject> getIncludedUserCollections() {
        return includedUserCollections;
    }

    public void setIncludedUserCollections(List<GeneralObject> includedUserCollections) {
        this.includedUserCollections = includedUserCollections;
    }

    /**
     * Holds any string; nothing checks it against the Behavior values.
     */
    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }


    public List<GeneralObject> getExcludedUserGroups() {
        return excludedUserGroups;
    }

    public void setExcludedUserGroups(List<GeneralObject> excludedUserGroups) {
        this.excludedUserGroups = excludedUserGroups;
    }

}
