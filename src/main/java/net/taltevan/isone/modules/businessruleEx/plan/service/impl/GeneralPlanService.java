/*
 * Limits the inherited plan paging to GeneralRulePlan beans. Active and deleted plan counts come
 * from the size of the matching sort lists in BusinessPlanService. Subclasses only supply the
 * execution-point type through getType.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.pigeon.list.ISortList;

public abstract class GeneralPlanService extends BusinessPlanService {

    public List<BusinessRulePlan> getPlans(String mid, int from, int number) throws Exception {
        // Passing GeneralRulePlan.class makes each stored plan read back as that bean.
        return getPlans(mid, from, number, GeneralRulePlan.class);

    }

    public long getPlanCount(String mid) throws Exception {
        ISortList iSortList = getAllPlanList(mid);
        return iSortList.getSize();
    }

    public List<BusinessRulePlan> getDeletedPlans(String mid, int from, int number) throws Exception {
        return getDeletedPlans(mid, from, number, GeneralRulePlan.class);
    }

    public long getDeletedPlanCount(String mid) throws Exception {
        ISortList iSortList = getDeletedPlanList(mid);
        return iSortList.getSize();
    }

}
