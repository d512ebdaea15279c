/*
 * Carries one URL rule: an id, an incoming pattern, an outgoing pattern, a target app id and a raw
 * Map of extra target parameters; IUrlRuleService adds and deletes these, including by id.
 */
package net.taltevan.isone.modules.appmarket.bean;

import java.util.Map;

public class UrlRuleMapping {
    String id;
    String inUrlPattern;
    String toUrlPattern;
    String toAppId;
    /**
     * Raw Map, so key and value types are unchecked and callers must agree on them.
     */
    Map targetExtraParameters;

    public Map getTargetExtraParameters() {
        return targetExtraParameters;
    }

    public void setTargetExtraParameters(Map targetExtraParameters) {
        this.targetExtraParameters = targetExtraParameters;
    }

    public String getInUrlPattern() {
        return inUrlPattern;
    }

    public void setInUrlPattern(String inUrlPattern) {
        this.inUrlPattern = inUrlPattern;
    }

    public String getToUrlPattern() {
        return toUrlPattern;
    }

    public void setToUrlPattern(String toUrlPattern) {
        this.toUrlPattern = toUrlPattern;
    }

    public String getToAppId() {
        return toAppId;
    }

    public void setToAppId(String toAppId) {
        this.toAppId = toAppId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
