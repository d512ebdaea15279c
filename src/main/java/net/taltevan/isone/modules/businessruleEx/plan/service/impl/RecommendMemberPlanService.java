/*
 * Plan service bound to the RECOMMEND_MEMBER execution point. All plan handling comes from
 * GeneralPlanService.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;

public class RecommendMemberPlanService extends GeneralPlanService {

    String getType() {
        return EnumExecutionPoint.RECOMMEND_MEMBER;
    }
}
