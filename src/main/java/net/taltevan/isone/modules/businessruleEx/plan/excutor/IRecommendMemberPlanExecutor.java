package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;

/**
 * Both getEffectiveRichGeneralRulePlan overloads take orderId as their first argument.
 */
public interface IRecommendMemberPlanExecutor extends IPlanExecutor {


    void executePlan(String memberId, String recommendType, String device, String orderId);

    /**
     * Same as the overload above, with an extra voucherId.
     */
    void executePlan(String memberId, String recommendType, String device, String orderId,String voucherId);

    /**
     * 获得有效的四类富规则计划，以供展示 富规则计划 内容。
     *
     * @param orderId 订单id
     * @return
     */
    RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String orderId);

    /**
     * 获得有效的四类富规则计划，以供展示 富规则计划 内容。
     *
     * @param recommendType 平台  pc 或者 mobile
     * @param orderId 订单id
     * @return
     */
    RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String orderId, String recommendType);
}
