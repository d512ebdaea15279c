/*
 * Contract with separate entry points for a member's grade going down and going up, each applying
 * one rule with the device and the rich plan that holds it.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

public interface IUserUpOrDownGradeRuleExecutor {
    void applyDownGradeRule(String memberId, String device, RichGeneralRulePlan richPlan, BusinessRule rule) throws Exception;

    void applyUpGradeRule(String memberId, String device, RichGeneralRulePlan richPlan, BusinessRule rule) throws Exception;
}
