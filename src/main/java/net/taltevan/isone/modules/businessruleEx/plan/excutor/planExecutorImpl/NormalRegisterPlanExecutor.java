/*
 * Applies a merchant's effective register plan when a user performs a behavior. executePlan loads
 * the effective plan, and genRichGeneralRulePlan narrows its available rules to those whose
 * behavior and device scope match. Each remaining rule is passed to the executor registered for
 * its rule type. Unlike the recommend-member executor, there is no user lookup, and
 * getEffectiveRichGeneralRulePlan accepts a behavior, so it can return executable rules as well.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.planExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRegisterPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRegisterRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.RegisterRuleExecutorRepository;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBehaviorRule;

public class NormalRegisterPlanExecutor extends AbstractPlanExecutor implements IRegisterPlanExecutor {

	@Override
	IBusinessPlanService getBusinessPlanService() {
		// The engine's static register plan service is read on each call.
		return IsoneBusinessRuleEngineEx.registerPlanService;
	}

	@Override
	public void executePlan(String merchantId, String userId, String behavior) {
		// A missing device defaults to "pc".
		executePlan(merchantId, userId, behavior, "pc");
	}

	@Override
	public void executePlan(String merchantId, String userId, String behavior, String device) {
		// Any exception is printed and swallowed. Rules after a failing executor are still applied.
		try {
			GeneralRulePlan plan = (GeneralRulePlan) getEffectiveBusinessPlan(merchantId);
			if (plan == null) {
				return;
			}

			// A null behavior here leaves the executable list unset in the rich plan.
			RichGeneralRulePlan richPlan = genRichGeneralRulePlan(plan, behavior, device);
			if (richPlan == null) {
				return;
			}

			List<BusinessRule> executableRules = richPlan.getExecutableRules();
			for (BusinessRule rule : executableRules) {
				try {
					// Each rule gets the executor for its own type, with the user, the behavior
					// and the whole rich plan.
					IRegisterRuleExecutor executor = RegisterRuleExecutorRepository.getExecutor(rule.getType());
					executor.applyRule(merchantId, userId, behavior, richPlan, rule);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	RichGeneralRulePlan genRichGeneralRulePlan(GeneralRulePlan plan, String behavior, String device) throws Exception {
		if (plan == null) {
			return null;
		}

		List<BusinessRule> availableRules = getAvailableRules(plan);

		RichGeneralRulePlan richGeneralRulePlan = new RichGeneralRulePlan(plan);
		richGeneralRulePlan.setAvailableRules(availableRules);

		// 只有在动作有值的情况下才计算可以执行的规则
		if (behavior != null) {
			List<BusinessRule> executableRules = new ArrayList<BusinessRule>();
			for (BusinessRule rule : availableRules) {
				// Every available rule in a register plan is expected to be a GeneralBehaviorRule.
				GeneralBehaviorRule r = (GeneralBehaviorRule) rule;

				// Behavior must match exactly before scope is checked; for example, a rule for
				// "login" is skipped on a "register" call whatever its device scope.
				if (!r.getBehavior().equals(behavior)) {
					continue;
				}

				// The device from the caller, "pc" by default, decides whether the rule's scope
				// admits this call.
				if (!checkScope(r, device)) {
					continue;
				}

				executableRules.add(rule);
			}
			richGeneralRulePlan.setExecutableRules(executableRules);
		}

		return richGeneralRulePlan;
	}

	@Override
	public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String merchantId, String behavior) {
		// The behavior is passed through, so a non-null value yields executable rules for "pc".
		return getEffectiveRichGeneralRulePlan(merchantId, behavior, "pc");
	}

	@Override
	public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String merchantId, String behavior, String device) {
		try {
			GeneralRulePlan plan = (GeneralRulePlan) getEffectiveBusinessPlan(merchantId);
			return genRichGeneralRulePlan(plan, behavior, device);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
