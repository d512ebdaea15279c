package net.taltevan.isone.modules.businessruleEx.plan.service;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;

/**
 * 规则计划的存储服务
 */
public interface IPlanStoreService {

    /**
     * 读取 规则计划
     * @param planId
     * @return
     * @throws Exception
     */
    public BusinessRulePlan getPlanById(String planId) throws Exception;

    /**
     * 新增一个规则计划
     * @param plan
     * @return
     * @throws Exception
     */
    public BusinessRulePlan addPlan(BusinessRulePlan plan) throws Exception;

    /**
     * 更新一个规则计划
     * @param plan
     * @return
     * @throws Exception
     */
    public BusinessRulePlan updatePlan(BusinessRulePlan plan) throws Exception;

    /**
     * 复制一个规则计划
     * @param plan
     * @throws Exception
     */
    public void copyPlan(BusinessRulePlan plan) throws Exception;

    /**
     * Resolves the plan service that handles the given objId. Which services exist is decided by
     * the implementation.
     */
    public IBusinessPlanService getPlanService(String objId) throws Exception;


}
