/*
 * Plan-level entry for member grade changes: runs the plan for a member on a device and looks up
 * the member's effective rich plan.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;

public interface IUserUpOrDownGradePlanExecutor extends IPlanExecutor {


    void executePlan(String memberId, String device);


    RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String memberId);


}
