/*
 * Runs a merchant's effective login plan for one user. It builds a RichGeneralRulePlan from the
 * plan's time-valid, sorted rules, narrows those to the rules whose member and device scope match
 * the user, and applies each one through the executor that LoginRuleExecutorRepository returns for
 * its type. The overloads without a device use "pc". Exceptions are printed and not passed to the
 * caller.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.planExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ILoginPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ILoginRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.LoginRuleExecutorRepository;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBehaviorRule;

public class NormalLoginPlanExecutor extends AbstractPlanExecutor implements ILoginPlanExecutor {

    @Override
    IBusinessPlanService getBusinessPlanService() {
        return IsoneBusinessRuleEngineEx.loginPlanService;
    }

    @Override
    public void executePlan(String merchantId, String userId) {
        executePlan(merchantId, userId, "pc");
    }

    @Override
    public void executePlan(String merchantId, String userId, String device) {
        try {
            GeneralRulePlan plan = (GeneralRulePlan) getEffectiveBusinessPlan(merchantId);
            if (plan == null) return;
            RichGeneralRulePlan richPlan = this.genRichGeneralRulePlan(plan, userId, device);
            if (richPlan == null) return;
            List<BusinessRule> executableRules = richPlan.getExecutableRules();
            for (BusinessRule rule : executableRules) {
                ILoginRuleExecutor executor = LoginRuleExecutorRepository.getExecutor(rule.getType());
                // Rules are applied one at a time in sorted priority order. An exception from any
                // of them ends the loop through the catch below, leaving the later rules
                // unapplied.
                executor.applyRule(merchantId, userId, richPlan, rule);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Available rules are always set. Executable rules are set only for a non-null userId, so the
     * plan from getEffectiveRichGeneralRulePlan, which passes null, never has them filled. Every
     * available rule is cast to GeneralBehaviorRule, and any other rule type would throw
     * ClassCastException.
     */
    RichGeneralRulePlan genRichGeneralRulePlan(GeneralRulePlan plan, String userId, String device) throws Exception {
        if (plan == null) return null;
        List<BusinessRule> availableRules = getAvailableRules(plan);
        RichGeneralRulePlan richGeneralRulePlan = new RichGeneralRulePlan(plan);
        richGeneralRulePlan.setAvailableRules(availableRules);

        if (userId != null) {
            List<BusinessRule> executableRules = new ArrayList<BusinessRule>();
            for (BusinessRule rule : availableRules) {
                GeneralBehaviorRule r = (GeneralBehaviorRule) rule;
                if (isMatchMember(userId, r) && this.checkScope(r, device)) {
                    executableRules.add(rule);
                }
            }
            richGeneralRulePlan.setExecutableRules(executableRules);
        }
        return richGeneralRulePlan;
    }

    @Override
    public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String merchantId) {
        return getEffectiveRichGeneralRulePlan(merchantId, "pc");
    }

    @Override
    public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String merchantId, String device) {
        try {
            GeneralRulePlan plan = (GeneralRulePlan) getEffectiveBusinessPlan(merchantId);
            // When no effective plan exists, plan is null here and genRichGeneralRulePlan returns
            // null for it.
            return this.genRichGeneralRulePlan(plan, null, device);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
