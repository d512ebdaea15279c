/*
 * Hands a new user's registration to the business rule engine under the "head_merchant" scope,
 * either as that user's own registration plan or as a recommend-member plan that also needs the
 * referring parent, and does nothing when a needed id is blank.
 */
package net.taltevan.isone.modules.user.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserRegisterUtil {


    public static void executeRegisterPlan(String userId) throws  Exception {

        if (StringUtils.isBlank(userId)) return;
        //执行注册方案
        IsoneBusinessRuleEngineEx.registerPlanExecutor.executePlan("head_merchant",
                userId, Behavior.register);
    }

    public static void executeRecommendPlan(String parentId, String userId) throws Exception {

        if (StringUtils.isBlank(parentId) || StringUtils.isBlank(userId)) return;

        //处理上下级关系
        JSONObject jUser = IsoneModulesEngine.userService.getUser(parentId);
        // A parentId that getUser does not resolve is retried through getUserByKey, and if neither
        // lookup finds a user no plan runs.
        if (jUser == null) {
            jUser = IsoneModulesEngine.userService.getUserByKey(parentId);
        }
        if (jUser == null) {
            return;
        }
        // The resolved record's "id" is passed rather than the raw parentId, so a match found by
        // key still gives the executor an id.
        IsoneBusinessRuleEngineEx.recommendMemberPlanExecutor.executePlan("head_merchant",
                jUser.optString("id"),
                userId, Behavior.register);

    }

}
