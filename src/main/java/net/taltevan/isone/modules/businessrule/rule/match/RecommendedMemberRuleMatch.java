/*
 * Decides whether a business rule applies to one buyer, and collects each rule that does. match
 * asks the private matchRule to check the rule's condition object and, on success, appends the
 * rule to matchBusinessRule, which getMatchBusinessRule returns. matchRule takes one of two paths.
 * When useRuleObject is "1" it asks MemberListService about the list named by memberListFieldId.
 * Otherwise it tests recommendedLevel against the buyer's member group ids. The merchant and user
 * ids come from the constructor or the setters and must be set before match is called.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RecommendedMemberRuleMatch implements IRuleMatch {
    String userId;
    String merchantId;
    /**
     * Grows with each successful match and is never cleared here, so one instance gathers every
     * rule it has matched across calls. getMatchBusinessRule hands out this same list object.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();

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

    /**
     * Takes merchantId first and userId second, the reverse of the field order.
     */
    public RecommendedMemberRuleMatch(String merchantId, String userId) {
        this.userId = userId;
        this.merchantId = merchantId;
    }

    /**
     * Returns true only when matchRule accepts the rule and the rule has been appended. A rejected
     * rule leaves the list unchanged.
     */
    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean flag = false;
        if (matchRule(rule)) {
            try {
                matchBusinessRule.add(rule);
                flag = true;
            } catch (Exception e) {
                System.out.println("RecommendedMemberRuleMatch match error:" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    /**
     * 匹配规则
     * @param rule
     * @return
     */
    private boolean matchRule(JSONObject rule) {
        boolean flag = false;
        try {
            // Any exception in this block is caught below and yields false. That includes a rule
            // without a condition object and a null userId.
            JSONObject condition = rule.optJSONObject("condition");
            String recommendedLevel = condition.optString("recommendedLevel");
            String useRuleObject = condition.optString("useRuleObject"); //1用名单，其他用用户组
            String memberListFieldId = condition.optString("memberListFieldId"); //名单field Id

            Vector<String> vUserGroupIds = null;
            // A userId of "-1" skips the user lookup and uses a group list holding only "c_101".
            // Any other id loads the user and takes every group id that MemberGradeUtil returns
            // for it, with "c_101" passed along.
            if (!userId.equalsIgnoreCase("-1")) {
                JSONObject user = MemberFunction.getUser(userId);
                String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");
                vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
            } else {
                vUserGroupIds = new Vector<String>(Arrays.asList(new String[]{"c_101"}));
            }
            // In list mode the group list built above goes unused, and a blank memberListFieldId
            // leaves flag false. In group mode recommendedLevel must equal one of the group ids
            // exactly, including case.
            if (!StringUtils.isBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1")) { //名单model
                if (StringUtils.isNotBlank(memberListFieldId)) {
                    flag = MemberListService.getBusinessRuleFromMemberList(memberListFieldId, userId);
                }
            } else {
                flag = vUserGroupIds.contains(recommendedLevel);
            }
        } catch (Exception e) {
            System.out.println("RecommendedMemberRuleMatch matchRule error:" + e.getMessage());
            e.printStackTrace();
        }
        return flag;
    }
}
