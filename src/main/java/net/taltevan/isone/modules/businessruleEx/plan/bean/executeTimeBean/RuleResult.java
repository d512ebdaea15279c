/*
 * Records one rule's outcome as plain properties: which rule and version produced it, what it
 * applies to (a product and sku, or a list of item ids), which rules it excludes, four state flags
 * and texts for the buyer. getActionType is the only method that is not a getter or setter.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

/**
 * What one rule gives a cart, an item or a user when it is executed.
 */
public class RuleResult {
    String ruleId;
    String ruleVid;
    /**
     * type is a free string set by callers; this class does not derive it from the rule.
     */
    String type;
    /**
     * Holds the rule object beside ruleId and ruleVid; nothing here keeps them in agreement.
     */
    BusinessRule rule;
    String productId;
    String skuId;
    /**
     * itemIds, excludedRuleIds, userFriendlyMessages and recommendStrings stay null until set, so
     * callers must check for null before iterating.
     */
    List<String> itemIds;
    List<String> excludedRuleIds;
    /**
     * All four flags are primitives that start false and are set independently; nothing here
     * stops, for example, applied and impossible from both being true.
     */
    boolean applied;
    boolean executable;
    boolean impossible;
    boolean needUserAction;
    String extraInfo;
    List<String> userFriendlyMessages;
    List<String> recommendStrings;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleVid() {
        return ruleVid;
    }

    public void setRuleVid(String ruleVid) {
        this.ruleVid = ruleVid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BusinessRule getRule() {
        return rule;
    }

    public void setRule(BusinessRule rule) {
        this.rule = rule;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public List<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    public List<String> getExcludedRuleIds() {
        return excludedRuleIds;
    }

    public void setExcludedRuleIds(List<String> excludedRuleIds) {
        this.excludedRuleIds = excludedRuleIds;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean isExecutable() {
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

    public boolean isImpossible() {
        return impossible;
    }

    public void setImpossible(boolean impossible) {
        this.impossible = impossible;
    }

    public boolean isNeedUserAction() {
        return needUserAction;
    }

    public void setNeedUserAction(boolean needUserAction) {
        this.needUserAction = needUserAction;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public List<String> getUserFriendlyMessages() {
        return userFriendlyMessages;
    }

    public void setUserFriendlyMessages(List<String> userFriendlyMessages) {
        this.userFriendlyMessages = userFriendlyMessages;
    }

    public List<String> getRecommendStrings() {
        return recommendStrings;
    }

    public void setRecommendStrings(List<String> recommendStrings) {
        this.recommendStrings = recommendStrings;
    }

    /**
     * The name of the benefit shown to the buyer; each result type gives its own.
     */
    public String getActionType() {
        // This class gives null, so a caller holding a plain RuleResult gets null and has to
        // handle it.
        return null;
    }
}
