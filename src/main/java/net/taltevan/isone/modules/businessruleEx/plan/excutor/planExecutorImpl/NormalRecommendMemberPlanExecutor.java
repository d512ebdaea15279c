/*
 * Runs a merchant's effective recommend-member plan when a recommender's referral behavior
 * happens. executePlan first requires a non-blank recommender that the member service can find,
 * then loads the effective plan and builds a RichGeneralRulePlan through genRichGeneralRulePlan.
 * Each executable rule in that plan goes to an executor looked up by its rule type. Rules are kept
 * when they match the behavior, the recommender (isMatchMember) and the device scope.
 * getEffectiveRichGeneralRulePlan builds the same plan without a recommender or behavior, so it
 * records only the available rules.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.planExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RichGeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRecommendMemberPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRecommendMemberRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.RecommendMemberRuleExecutorRepository;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBehaviorRule;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalRecommendMemberPlanExecutor extends AbstractPlanExecutor implements IRecommendMemberPlanExecutor {
	@Override
	IBusinessPlanService getBusinessPlanService() {
		// Read from the engine's static field on each call rather than cached, so whatever service
		// the engine holds at call time is used.
		return IsoneBusinessRuleEngineEx.recommendMemberPlanService;
	}

	/**
	 * 执行 推荐会员 规则
	 */
	@Override
	public void executePlan(String merchantId, String recommenderUserId, String recommendedUserId,
			String recommendedBehavior) {
		// Callers that give no device are treated as "pc", and that value is what checkScope later
		// receives.
		executePlan(merchantId, recommenderUserId, recommendedUserId, recommendedBehavior, "pc");
	}

	@Override
	public void executePlan(String merchantId, String recommenderUserId, String recommendedUserId,
			String recommendedBehavior, String device) {
		// Any exception is printed and swallowed, including one from a rule executor. The caller
		// never sees it, and rules after a failing executor are still applied.
		try {
			// A blank recommender id ends the call before any lookup, so no rule is applied.
			if (StringUtils.isBlank(recommenderUserId)) {
				return;
			}

			// The user object only proves the recommender exists: a null result ends the call, and
			// the object is not used further.
			JSONObject jRecommenderUser = IsoneModulesEngine.memberService.getUser(recommenderUserId);
			if (jRecommenderUser == null) {
				return;
			}

			// The cast expects the recommend-member service to produce a GeneralRulePlan; null
			// means the merchant has no effective plan.
			GeneralRulePlan plan = (GeneralRulePlan) getEffectiveBusinessPlan(merchantId);
			if (plan == null) {
				return;
			}

			// Passing a recommender and a behavior is what makes genRichGeneralRulePlan fill the
			// executable list, not only the available one.
			RichGeneralRulePlan richPlan = genRichGeneralRulePlan(plan, recommenderUserId, recommendedBehavior, device);
			List<BusinessRule> executableRules = richPlan.getExecutableRules();
			for (BusinessRule rule : executableRules) {
				try {
					// The executor is chosen per rule type, so rules of different types in one
					// plan reach different executors, each receiving the whole rich plan plus its
					// own rule.
					IRecommendMemberRuleExecutor executor = RecommendMemberRuleExecutorRepository.getExecutor(rule
							.getType());
					executor.applyRule(merchantId, recommenderUserId, recommendedUserId, recommendedBehavior, richPlan,
							rule);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	RichGeneralRulePlan genRichGeneralRulePlan(GeneralRulePlan plan, String recommenderUserId,
			String recommendedBehavior, String device) throws Exception {
		if (plan == null) {
			return null;
		}

		List<BusinessRule> availableRules = getAvailableRules(plan);

		RichGeneralRulePlan richGeneralRulePlan = new RichGeneralRulePlan(plan);
		richGeneralRulePlan.setAvailableRules(availableRules);

		// If either value is null, as from getEffectiveRichGeneralRulePlan, the executable list is
		// left unset and only the available rules are recorded.
		if (recommenderUserId != null && recommendedBehavior != null) {
			List<BusinessRule> executableRules = new ArrayList<BusinessRule>();

			for (BusinessRule rule : availableRules) {
				// The cast requires every available rule of this plan to be a GeneralBehaviorRule.
				GeneralBehaviorRule r = (GeneralBehaviorRule) rule;
				// Checks run in order: exact, case-sensitive behavior match, then isMatchMember,
				// then device scope, and the first failure skips the rule. A rule for "buy" with a
				// call for "register" is dropped before membership is checked.
				if (!r.getBehavior().equals(recommendedBehavior)) {
					continue;
				}

				if (!isMatchMember(recommenderUserId, r)) {
					continue;
				}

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
	public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String merchantId) {
		return getEffectiveRichGeneralRulePlan(merchantId, "pc");
	}

	@Override
	public RichGeneralRulePlan getEffectiveRichGeneralRulePlan(String merchantId, String device) {
		try {
			GeneralRulePlan plan = (GeneralRulePlan) getEffectiveBusinessPlan(merchantId);
			// Null recommender and behavior give a rich plan with available rules only.
			return genRichGeneralRulePlan(plan, null, null, device);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
