/*
 * Plan service bound to the REGISTER execution point. All plan handling comes from
 * GeneralPlanService.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;

public class RegisterPlanService extends GeneralPlanService {

    String getType() {
        return EnumExecutionPoint.REGISTER;
    }

}
