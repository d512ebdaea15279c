/*
 * Contract for applying one login-triggered rule to a member on a given device, within the rich
 * plan that holds the rule.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

/**
 * 通用富文本规则，登录赠送规则的执行顶层接口
 */
public interface ILoginRuleExecutor {
    void applyRule(String memberId, String device, RichGeneralRulePlan richPlan, BusinessRule rule) throws Exception;
}
