/*
 * Holds the rule engine's rule, plan, task and log services and its plan executors in public
 * static fields, so static code such as RuleUtil can call them without holding an engine
 * reference. Each setter is an instance method but writes a shared static field, so whichever
 * instance is configured last sets the value every caller sees. A field stays null until its
 * setter has run, and any static use before then fails with a NullPointerException. All setters a
 * caller relies on must therefore run before that use.
 */
package net.taltevan.isone.modules.businessruleEx;

import net.taltevan.isone.modules.businessruleEx.log.IPlanLogService;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IBuyFlowPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ILoginPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRecommendMemberPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRegisterPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IUserUpOrDownGradePlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.executelog.IExecuteRuleLogService;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.plan.service.IPlanStoreService;
import net.taltevan.isone.modules.businessruleEx.plan.service.IPlanTypeRepository;
import net.taltevan.isone.modules.businessruleEx.plan.task.service.IPlanTaskService;
import net.taltevan.isone.modules.businessruleEx.rule.services.IRuleService;

public class IsoneBusinessRuleEngineEx {
    /**
     * Rule store that RuleUtil.saveRule uses to add and update rules, and that its merge helpers
     * use to read the stored version of a rule.
     */
    public static IRuleService ruleService;
    /**
     * The plan service fields share one interface and differ only in which field holds them.
     * RuleUtil reads only this buy-flow one, to find, update or add a merchant's effective plan.
     */
    public static IBusinessPlanService buyFlowPlanService;
    public static IBusinessPlanService loginPlanService;
    public static IBusinessPlanService orderCompletionPlanService;
    public static IBusinessPlanService userUpOrDownGradePlanService;
    public static IBusinessPlanService recommendMemberPlanService;
    public static IBusinessPlanService registerPlanService;
    public static IPlanStoreService planStoreService;
    public static IPlanTypeRepository planTypeRepository;
    /**
     * RuleUtil.saveRule uses this to make a newly added buy-flow plan the merchant's effective
     * plan, starting at the time of the call.
     */
    public static IPlanTaskService planTaskService;
    public static IExecuteRuleLogService executeRuleLogService;
    public static IPlanLogService planLogService;

    /**
     * The executors are only stored here; nothing in this class calls them.
     */
    public static IBuyFlowPlanExecutor buyFlowPlanExecutor;
    public static IUserUpOrDownGradePlanExecutor userUpOrDownGradePlanExecutor;
    public static ILoginPlanExecutor loginPlanExecutor;
    public static IRecommendMemberPlanExecutor recommendMemberPlanExecutor;
    public static IRegisterPlanExecutor registerPlanExecutor;

    /**
     * Replaces the service for every instance, not just this one, because the target field is
     * static.
     */
    public void setPlanTaskService(IPlanTaskService planTaskService) {
        IsoneBusinessRuleEngineEx.planTaskService = planTaskService;
    }

    public void setBuyFlowPlanExecutor(IBuyFlowPlanExecutor buyFlowPlanExecutor) {
        IsoneBusinessRuleEngineEx.buyFlowPlanExecutor = buyFlowPlanExecutor;
    }

    public void setUserUpOrDownGradePlanExecutor(IUserUpOrDownGradePlanExecutor userUpOrDownGradePlanExecutor) {
        IsoneBusinessRuleEngineEx.userUpOrDownGradePlanExecutor = userUpOrDownGradePlanExecutor;
    }

    public void setPlanStoreService(IPlanStoreService planStoreService) {
        IsoneBusinessRuleEngineEx.planStoreService = planStoreService;
    }

    public void setPlanTypeRepository(IPlanTypeRepository planTypeRepository) {
        IsoneBusinessRuleEngineEx.planTypeRepository = planTypeRepository;
    }

    public void setRuleService(IRuleService ruleService) {
        IsoneBusinessRuleEngineEx.ruleService = ruleService;
    }

    public void setBuyFlowPlanService(IBusinessPlanService buyFlowPlanService) {
        IsoneBusinessRuleEngineEx.buyFlowPlanService = buyFlowPlanService;
    }

    public void setLoginPlanService(IBusinessPlanService loginPlanService) {
        IsoneBusinessRuleEngineEx.loginPlanService = loginPlanService;
    }

    public void setOrderCompletionPlanService(IBusinessPlanService orderCompletionPlanService) {
        IsoneBusinessRuleEngineEx.orderCompletionPlanService = orderCompletionPlanService;
    }

    public void setRecommendMemberPlanService(IBusinessPlanService recommendMemberPlanService) {
        IsoneBusinessRuleEngineEx.recommendMemberPlanService = recommendMemberPlanService;
    }

    public void setRegisterPlanService(IBusinessPlanService registerPlanService) {
        IsoneBusinessRuleEngineEx.registerPlanService = registerPlanService;
    }

    public void setUserUpOrDownGradePlanService(IBusinessPlanService userUpOrDownGradePlanService) {
        IsoneBusinessRuleEngineEx.userUpOrDownGradePlanService = userUpOrDownGradePlanService;
    }

    public void setLoginPlanExecutor(ILoginPlanExecutor loginPlanExecutor) {
        IsoneBusinessRuleEngineEx.loginPlanExecutor = loginPlanExecutor;
    }

    public  void setRecommendMemberPlanExecutor(IRecommendMemberPlanExecutor recommendMemberPlanExecutor) {
        IsoneBusinessRuleEngineEx.recommendMemberPlanExecutor = recommendMemberPlanExecutor;
    }

    public void setRegisterPlanExecutor(IRegisterPlanExecutor registerPlanExecutor) {
        IsoneBusinessRuleEngineEx.registerPlanExecutor = registerPlanExecutor;
    }

    /**
     * The setter's name differs from the field it fills. It writes executeRuleLogService, so
     * configuration must call this name to set that field.
     */
    public void setRuleExecuteRuleLogService(IExecuteRuleLogService executeRuleLogService) {
        IsoneBusinessRuleEngineEx.executeRuleLogService = executeRuleLogService;
    }

    public void setPlanLogService(IPlanLogService planLogService) {
        IsoneBusinessRuleEngineEx.planLogService = planLogService;
    }
}
