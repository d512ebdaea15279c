/*
 * Plan service bound to the LOGIN execution point. All plan handling comes from
 * GeneralPlanService.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;

public class LoginPlanService extends GeneralPlanService {
    String getType() {
        return EnumExecutionPoint.LOGIN;
    }

}
