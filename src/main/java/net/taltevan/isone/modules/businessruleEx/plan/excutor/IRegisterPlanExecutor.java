package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;

/**
 * Every overload takes groupId first. The other arguments are all Strings, so the compiler does
 * not check their order; getEffectiveRichGeneralRulePlan here also differs in argument order from
 * the login version.
 */
public interface IRegisterPlanExecutor extends IPlanExecutor {


    /**
     * 通过 memberId 和 register 计划，去匹配规则计划，并且执行匹配的规则。
     * 在PC端和手机端都可以调用该函数。  因为需要两个端都可以使用，所以需要调用该字符串区分。
     *
     * @param groupId    groupId，计划有自己的计划分组，避免不同平台的互相影响。
     * @param memberId   可以拿到会员的等级。
     * @param from       from，代表是从什么地方注册的，某些规则需要记录这个。PC或mobile，或者别的。不同注册来源的优惠不同。
     */
    void executePlan(String groupId, String memberId, String from);

    /**
     * @param referrerId 推荐者
     */
    void executePlan(String groupId, String memberId, String from, String referrerId);


    /**
     * 获得有效的四类富规则计划，以供展示 富规则计划 内容。
     *
     * @param groupId    分组ID
     * @param memberId   会员ID
     */
    public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String groupId, String memberId);

    /**
     * 获得有效的四类富规则计划，以供展示 富规则计划 内容。
     *
     * @param groupId    分组id
     * @param memberId   会员Id
     * @param platformId 平台
     * @return
     */
    public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String groupId, String memberId, String platformId);

}
