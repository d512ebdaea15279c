/*
 * Serializes a plan or rule bean to JSON and passes it to the engine's shared plan log service, so
 * each call records one new version tagged with the user id.
 */
package net.taltevan.isone.modules.businessruleEx.log;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

import org.json.JSONObject;

public class LogUtil {

    public static void addPlanVersionLog(BusinessRulePlan plan,String userId)throws Exception {
        // The bean's bytes are decoded as UTF-8 and parsed into a JSONObject because the service
        // adds the modifier fields to that object before saving it.
        String s = new String(Util.beanToJson(plan), "utf-8");
        JSONObject jVersionPlan = new JSONObject(s);
        IsoneBusinessRuleEngineEx.planLogService.addVersionObject(jVersionPlan,userId);
    }
    public static void addRuleVersionLog(BusinessRule rule,String userId)throws Exception{
        String s = new String(Util.beanToJson(rule), "utf-8");
        JSONObject jVersionRule = new JSONObject(s);
        IsoneBusinessRuleEngineEx.planLogService.addVersionObject(jVersionRule,userId);
    }

}
