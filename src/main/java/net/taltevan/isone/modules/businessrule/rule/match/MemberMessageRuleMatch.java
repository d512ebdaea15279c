/*
 * Tests a business rule for one merchant and user. match asks matchRule whether the rule applies
 * and, if so, passes the rule to RuleMatchUtil.applyBusinessRule with merchantId, userId and 0L.
 * It returns true only when that call completes. The fields set by the constructor or setters are
 * read at that point.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;

import org.json.JSONObject;

public class MemberMessageRuleMatch implements IRuleMatch {
    String userId;
    String merchantId;
    /**
     * getMatchBusinessRule returns this list itself rather than a copy.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<>();


    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MemberMessageRuleMatch(String merchantId, String userId) {
        this.userId = userId;
        this.merchantId = merchantId;
    }

    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean falg = false;
        if (this.matchRule(rule)) {
            try {
                // An error from applying the rule is printed, and the rule then counts as not
                // matched.
                RuleMatchUtil.applyBusinessRule(rule, merchantId, userId, 0L);
            } catch (Exception e) {
                System.out.println("MemberRegistrationRuleMatch  match error:" + e.getMessage());
                e.printStackTrace();
                return false;
            }
            falg = true;
        } else {
            falg = false;
        }
        return falg;
    }

    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }


    private boolean matchRule(JSONObject rule) {
        return false;
    }
}
