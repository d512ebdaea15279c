package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;

/**
 * Login-triggered plans for a member. device and platform take the IPlanExecutor values.
 */
public interface ILoginPlanExecutor extends IPlanExecutor {


    void executePlan(String memberId, String device);

    void executePlan(String memberId, String device, String extra);


    /**
     * 获得有效的四类富规则计划，以供展示 富规则计划 内容。
     *
     * @param memberId 会员id
     * @return
     */
    RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String memberId);

    /**
     * 获得有效的四类富规则计划，以供展示 富规则计划 内容。
     *
     * @param platform 平台  pc 或者 mobile
     * @param memberId 会员id
     * @return
     */
    RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String memberId, String platform);
}
