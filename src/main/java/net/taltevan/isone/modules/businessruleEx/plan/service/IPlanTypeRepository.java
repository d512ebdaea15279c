/*
 * Registry keyed by plan-type string that yields each type's bean class, form URL and
 * IBusinessPlanService. It also collects PlanTypeDefinition entries.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.PlanTypeDefinition;

/**
 * 业务类型的定义, 定义规则，处理模块，UI页面
 */
public interface IPlanTypeRepository {

    public Class getClass(String planType) throws Exception;

    public String getFormUrl(String planType) throws Exception;

    public void addDefinition(PlanTypeDefinition definition) throws Exception;

    public List<PlanTypeDefinition> getDefinitions() throws Exception;

    public IBusinessPlanService getPlanService(String planType) throws Exception;
}
