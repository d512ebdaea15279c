/*
 * Contract for applying one registration rule to a member in a plan group, given the registration
 * source and the rich plan the rule belongs to.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

/**
 * 通用富文本规则，注册赠送规则的执行顶层接口
 */
public interface IRegisterRuleExecutor {
    void applyRule(String groupId, String memberId, String from, RichGeneralRulePlan richPlan, BusinessRule rule) throws Exception;
}
