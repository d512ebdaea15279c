/*
 * Applies a merchant's user up- or downgrade rules to one user. executePlan loads the effective
 * UpOrDownGradeRulePlan and picks its executable rules with genRichGeneralRulePlan. It then makes
 * two passes over them: every rule's downgrade step runs first, then every rule's upgrade step.
 * The plan's upGradeType chooses which rule class is dropped: "one_step" drops step-by-step rules,
 * and any other value drops one-step rules. getEffectiveRichGeneralRulePlan returns the same rich
 * plan without applying anything.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.planExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.UpOrDownGradeRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IUserUpOrDownGradePlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IUserUpOrDownGradeRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.UserUpOrDownGradeRuleExecutorRepository;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OneStepUserUpOrDownGradeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.StepByStepUserUpOrDownGradeRule;

public class NormalUserUpOrDownGradePlanExecutor extends AbstractPlanExecutor implements IUserUpOrDownGradePlanExecutor {

	@Override
	IBusinessPlanService getBusinessPlanService() {
		// The engine's static grade plan service is read on each call.
		return IsoneBusinessRuleEngineEx.userUpOrDownGradePlanService;
	}

	@Override
	public void executePlan(String merchantId, String userId) {

		// Any exception is printed and swallowed. Rules after a failing rule are still applied.
		try {
			UpOrDownGradeRulePlan plan = (UpOrDownGradeRulePlan) getEffectiveBusinessPlan(merchantId);
			if (plan == null) {
				return;
			}

			// The plan is non-null at this point, so the rich plan always carries an executable
			// list.
			RichGeneralRulePlan richPlan = genRichGeneralRulePlan(plan);
			List<BusinessRule> executableRules = richPlan.getExecutableRules();

			// The downgrade pass finishes for all rules before any upgrade is tried, so each
			// upgrade sees the outcome of every downgrade.
			for (BusinessRule rule : executableRules) {
				try {
					IUserUpOrDownGradeRuleExecutor executor = UserUpOrDownGradeRuleExecutorRepository.getExecutor(rule
							.getType());
					executor.applyDownGradeRule(merchantId, userId, richPlan, rule);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The second pass looks up each executor again, then calls its upgrade step with the
			// same user and rich plan.
			for (BusinessRule rule : executableRules) {
				try {
					IUserUpOrDownGradeRuleExecutor executor = UserUpOrDownGradeRuleExecutorRepository.getExecutor(rule
							.getType());
					executor.applyUpGradeRule(merchantId, userId, richPlan, rule);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RichGeneralRulePlan genRichGeneralRulePlan(UpOrDownGradeRulePlan plan) throws Exception {

		List<BusinessRule> availableRules = getAvailableRules(plan);
		// The upGradeType value must be set, since equals is called on it for each rule.
		String upGradeType = plan.getUpGradeType();

		List<BusinessRule> executableRules = new ArrayList<BusinessRule>();

		for (BusinessRule rule : availableRules) {
			// With "one_step", only step-by-step rules are dropped. With any other value, such as
			// "step", only one-step rules are dropped.
			if (upGradeType.equals("one_step")) {
				if (rule instanceof StepByStepUserUpOrDownGradeRule) {
					continue;
				}
			} else {
				if (rule instanceof OneStepUserUpOrDownGradeRule) {
					continue;
				}
			}
			// Rules that are neither one-step nor step-by-step are kept for either upGradeType.
			executableRules.add(rule);
		}

		RichGeneralRulePlan richGeneralRulePlan = new RichGeneralRulePlan(plan);
		richGeneralRulePlan.setAvailableRules(availableRules);
		// Both lists are always set here, whatever the rule types.
		richGeneralRulePlan.setExecutableRules(executableRules);

		return richGeneralRulePlan;
	}

	@Override
	public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String merchantId) {
		try {
			UpOrDownGradeRulePlan plan = (UpOrDownGradeRulePlan) getEffectiveBusinessPlan(merchantId);
			// Any failure while loading or building is printed, and the method then returns null.
			return genRichGeneralRulePlan(plan);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
