/*
 * Service for the buy-flow plan type. It fixes the type to BUY_FLOW, which names its lists and
 * effective-plan key. Listing methods deserialize plans as BuyFlowPlan. Count methods return the
 * size of the active or deleted sorted list.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.pigeon.list.ISortList;

public class BuyFlowPlanService extends BusinessPlanService implements IBusinessPlanService {


    @Override
    String getType() {
        // This value tags the plans this service adds or updates, and it makes the copy in the
        // base class keep the target merchant id.
        return EnumExecutionPoint.BUY_FLOW;
    }

    /**
     * 获取 营销计划 列表
     *
     * @param mid
     * @return
     * @throws Exception
     */
    public List<BusinessRulePlan> getPlans(String mid, int from, int number) throws Exception {
        // Reads from the active list, and skips ids whose body is missing.
        return getPlans(mid, from, number, BuyFlowPlan.class);
    }


    /**
     * 获取 营销计划 列表总数
     *
     * @param mid
     * @return
     * @throws Exception
     */
    public long getPlanCount(String mid) throws Exception {
        ISortList iSortList = getAllPlanList(mid);
        // Counts list entries, not loaded bodies, so it can exceed the number of plans getPlans
        // returns.
        return iSortList.getSize();
    }


    /**
     * 获取 已删除的营销计划回收站列表
     *
     * @param mid
     * @return
     * @throws Exception
     */
    @Override
    public List<BusinessRulePlan> getDeletedPlans(String mid, int from, int number) throws Exception {
        // Pages the recycle list, which deletePlan fills, as BuyFlowPlan instances.
        return getDeletedPlans(mid, from, number, BuyFlowPlan.class);
    }


    /**
     * 获取 营销计划回收站 列表总数
     *
     * @param mid
     * @return
     * @throws Exception
     */
    @Override
    public long getDeletedPlanCount(String mid) throws Exception {
        ISortList iSortList = getDeletedPlanList(mid);
        return iSortList.getSize();
    }
}
