/*
 * Holds a plan as plain properties read and written through getters and setters, with no checks
 * between them. The fields have package access, so code in this package can also read and set them
 * directly without the setters.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

/**
 * A merchant's plan of business rules, stored as JSON. Each group in mutuallyExclusiveRules lists
 * rules that exclude each other.
 */
public class BusinessRulePlan {
    String id;
    String vid;
    String mid;
    String type;
    String name;
    String description;
    /**
     * beginDate and endDate are Date objects stored and returned as the same instances, so
     * changing one through a getter changes the plan; nothing here checks that beginDate comes
     * before endDate.
     */
    Date beginDate;
    Date endDate;
    /**
     * A primitive, so a new plan starts disabled until setEnabled(true) is called.
     */
    boolean enabled;
    Date lastModifiedDate;
    /**
     * Null until set; each inner list is one group, and nothing here stops a rule from appearing
     * in more than one group.
     */
    List<List<GeneralObject>> mutuallyExclusiveRules;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public List<List<GeneralObject>> getMutuallyExclusiveRules() {
        return mutuallyExclusiveRules;
    }

    public void setMutuallyExclusiveRules(List<List<GeneralObject>> mutuallyExclusiveRules) {
        this.mutuallyExclusiveRules = mutuallyExclusiveRules;
    }
}
