/*
 * Checks whether a registration business rule fits the way a user registered and whether the user
 * has not yet done any of the rule's exclusive rules. The constructor fixes merchantId, action and
 * userId. match calls matchRule and, on success, appends the rule to matchBusinessRule, which
 * getMatchBusinessRule returns as is. matchRule compares condition.registerAction with action,
 * then loads each rule in notDoRules and rejects the match if the user's businessRules already
 * holds that rule's key.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberRegistrationRuleMatch implements IRuleMatch {
    String userId;
    String merchantId;
    /**
     * Registration way of this user, compared with each rule's condition.registerAction.
     */
    int action;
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

    public MemberRegistrationRuleMatch(String merchantId, int action, String userId) {
        this.userId = userId;
        this.merchantId = merchantId;
        this.action = action;
    }

    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean falg = false;
        if (this.matchRule(rule)) {
            try {
                // The list keeps growing across calls, one entry per matched rule in call order.
                matchBusinessRule.add(rule);
                falg = true;
            } catch (Exception e) {
                System.out.println("MemberRegistrationRuleMatch  match error:" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            falg = false;
        }
        return falg;
    }

    private boolean matchRule(JSONObject rule) throws Exception {
        boolean flag = true;

        // A missing "condition" makes this lookup return null. The call below
        // then throws, and the exception propagates out of match.
        JSONObject ruleCondition = rule.optJSONObject("condition");
        // optInt gives 0 when registerAction is missing, so such a rule matches only when action
        // is 0.
        int registerAction = ruleCondition.optInt("registerAction");// 注册方式


        if (registerAction != action) {
            flag = false;
        } else {
            // 用户已执行过互斥规则中的任一规则时不匹配
            JSONArray br_noDo = rule.optJSONArray("notDoRules");
            // A missing notDoRules array means no exclusions, and the rule matches on
            // registerAction alone.
            for (int i = 0; br_noDo != null && i < br_noDo.length(); i++) {
                JSONObject jsonObjectTemp = br_noDo.getJSONObject(i);
                String id = jsonObjectTemp.optString(("id"));
                String businessType = "";
                JSONObject businessRuleJson = IsoneModulesEngine.businessRuleService.getObjectByID(id);
                businessType = businessRuleJson.optString("businessType");
                // If the loaded rule has no condition, optJSONObject returns null and the next
                // line throws out of match.
                JSONObject condition = businessRuleJson.optJSONObject("condition");
                int intRegisterAction = condition.optInt("registerAction");

                // The key joins userId, businessType and registerAction with "_"; user "u7",
                // businessType "reg" and registerAction 2 give "u7_reg_2".
                String key = userId + "_" + businessType + "_" + intRegisterAction;
                // The user is reloaded for every listed rule, and a user without businessRules
                // passes every exclusion check.
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
                JSONObject businessRules = jUser.optJSONObject("businessRules");
                if (businessRules != null) {
                    JSONObject businessRule = businessRules.optJSONObject(key);
                    if (businessRule != null) {
                        return false;
                    }
                }
            }

        }
        return flag;
    }

}
