package net.taltevan.isone.modules.businessruleEx.plan.service;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;

/**
 * Plan operations for one plan type, scoped by merchant id mid. In list calls, from is the start
 * offset and number is how many to read.
 */
public interface IBusinessPlanService {

    /**
     * Record of the plan currently in force for a mid and objId. It is stored whole, so its
     * properties are the stored shape.
     */
    class EffectivePlan {
        String planId;
        /**
         * BusinessPlanService sets this to the moment the plan was switched in.
         */
        Date effectiveDate;

        public String getPlanId() {
            return planId;
        }

        public void setPlanId(String planId) {
            this.planId = planId;
        }

        public Date getEffectiveDate() {
            return effectiveDate;
        }

        public void setEffectiveDate(Date effectiveDate) {
            this.effectiveDate = effectiveDate;
        }
    }

    /**
     * 获取规则计划列表
     * @param mid
     * @param from
     * @param number
     * @return
     * @throws Exception
     */
    public List<BusinessRulePlan> getPlans(String mid, int from, int number) throws Exception;

    /**
     * 获取规则计划总数
     * @param mid
     * @return
     * @throws Exception
     */
    public long getPlanCount(String mid) throws Exception;

    /**
     * 获取当前生效的营销计划
     * @param mid
     * @return 取不到则返回null
     */
    public EffectivePlan getEffectiveBusinessPlan(String mid) throws Exception;

    /**
     * 立即启用一个计划，取代当前的计划
     * @param mid
     * @param planId
     * @param objId
     * @throws Exception
     */
    public void setEffectiveBusinessPlanNow(String mid, String planId, String objId) throws Exception;

    /**
     * After this, BusinessPlanService reads the same key and may find no effective plan.
     */
    public void cancelEffectiveBusinessPlanNow(String mid, String objId) throws Exception;

    /**
     * The single-argument form is this call with the service's plan type as objId.
     */
    public EffectivePlan getEffectiveBusinessPlan(String mid, String objId) throws Exception;


    /**
     * 创建一个营销规则
     * @param mid
     * @param plan
     * @throws Exception
     */
    public String addPlan(String mid, BusinessRulePlan plan) throws Exception;


    /**
     * 创建一个营销规则,并记录执行版本号
     * @param mid
     * @param plan
     * @param userId
     * @throws Exception
     */
    public String addPlan(String mid, BusinessRulePlan plan, String userId) throws Exception;

    /**
     * 更新一个营销规则
     * @param mid
     * @param plan
     * @throws Exception
     */
    public void updatePlan(String mid, BusinessRulePlan plan) throws Exception;

    /**
     * 更新一个营销规则,并记录执行版本号
     * @param mid
     * @param plan
     * @param userId
     * @throws Exception
     */
    public void updatePlan(String mid, BusinessRulePlan plan, String userId) throws Exception;

    /**
     * 得到一个营销规则
     * @param mid
     * @param planid
     * @return
     * @throws Exception
     */
    public BusinessRulePlan getPlan(String mid, String planid) throws Exception;

    /**
     * 删除一个计划
     * @param mid
     * @param planid
     * @throws Exception
     */
    public void deletePlan(String mid, String planid) throws Exception;

    /**
     * 复制一个规则计划
     * @param mid
     * @param oriPlanId
     * @param userId
     * @throws Exception
     */
    public void copyPlan(String mid, String oriPlanId, String userId) throws Exception;


    /**
     * 复制一个规则计划到多个商家
     * @param toStoreIds 以逗号分隔的商家id
     * @param oriPlanId
     * @param userId
     * @throws Exception
     */
    public void copyPlanToMerchant(String toStoreIds, String oriPlanId, String userId) throws Exception;

    /**
     * 获取已经删除的规则计划列表
     * @param mid
     * @param from
     * @param number
     * @return
     * @throws Exception
     */
    public List<BusinessRulePlan> getDeletedPlans(String mid, int from, int number) throws Exception;

    /**
     * 获取已经删除的规则计划列表总数
     * @param mid
     * @return
     * @throws Exception
     */
    public long getDeletedPlanCount(String mid) throws Exception;

    /**
     * 恢复一个已删除的计划
     * @param mid
     * @param planid
     * @throws Exception
     */
    public void restorePlan(String mid, String planid) throws Exception;


}
