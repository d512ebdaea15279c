/*
 * Plan service bound to the USER_UP_OR_DOWN_GRADE execution point. It lists plans through
 * GeneralPlanService's GeneralRulePlan-based paging.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;

public class UserUpOrDownGradePlanService extends GeneralPlanService {

    String getType() {
        return EnumExecutionPoint.USER_UP_OR_DOWN_GRADE;
    }
}
