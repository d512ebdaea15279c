/*
 * Contract for applying one member-recommendation rule, given the member, the source, the
 * recommendation type, the order id and the rich plan holding the rule.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

/**
 * 推荐会员赠送规则的执行顶层接口
 */
public interface IRecommendMemberRuleExecutor {

    void applyRule(String memberId, String from,String recommendType, String orderId,RichGeneralRulePlan richPlan, BusinessRule rule) throws Exception;
}
