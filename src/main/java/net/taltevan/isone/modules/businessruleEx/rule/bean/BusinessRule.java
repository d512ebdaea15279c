/*
 * Holds the fields every rule shares: identity, display text, an active date window with an
 * enabled flag, a priority, a scope of GeneralObject entries and a list of item ids. Subclasses
 * add their own fields and override getType to return a fixed code, while the base returns null.
 * All state sits in package-private fields reached through getter and setter pairs, so the JSON
 * mapping sees each one as a property.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.Date;
import java.util.List;

/**
 * Base of every business rule. Rules are stored as JSON (Util.beanToJson / Util.bytesToBean),
 * so each property is a getter/setter pair; the type comes from the class.
 */
public class BusinessRule {
    String id;
    String vid;
    String name;
    String description;
    /**
     * beginDate and endDate are stored as given; nothing here checks that beginDate comes before
     * endDate.
     */
    Date beginDate;
    Date endDate;
    /**
     * A primitive, so a rule whose JSON lacks this property comes out disabled.
     */
    boolean enabled;
    /**
     * Defaults to 0 when not set; this bean does not compare priorities itself.
     */
    int priority;
    String recommend;
    String tips;
    List<GeneralObject> scope;
    String erpPromotionId;
    Date lastModifiedTime;
    /**
     * Null when never set; the bean does not make an empty list.
     */
    List<String> itemIds;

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

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public List<GeneralObject> getScope() {
        return scope;
    }

    public void setScope(List<GeneralObject> scope) {
        this.scope = scope;
    }

    public String getErpPromotionId() {
        return erpPromotionId;
    }

    public void setErpPromotionId(String erpPromotionId) {
        this.erpPromotionId = erpPromotionId;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public List<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * Each rule class returns its own type code; it is part of the rule id (rule_{type}_{n}).
     */
    public String getType() {
        // The base returns null, so building a rule id from this needs an instance of a subclass
        // that overrides it.
        return null;
    }
}
