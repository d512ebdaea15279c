/*
 * Plan service bound to the ORDER_COMPLETION execution point. All plan handling comes from
 * GeneralPlanService.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;

public class OrderCompletionPlanService extends GeneralPlanService {
    String getType() {
        return EnumExecutionPoint.ORDER_COMPLETION;
    }
}
