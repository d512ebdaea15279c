/*
 * Job that changes which plan is effective for a merchant and keeps the buy-flow rule search index
 * in step. Its four fields round-trip through JSON in getParams and init, so the task can be
 * stored and rebuilt by the job runner. exec chooses the action from the ids. A new id that
 * differs from the old one replaces the current effective plan and drops that plan's index. Any
 * non-blank new id then rebuilds the new plan's index, and a blank new id cancels the effective
 * plan. Only the buy-flow type does index work.
 */
package net.taltevan.isone.modules.businessruleEx.plan.task.taskBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.lucene.GeneralBuyFlowRuleDocBuilder;
import net.taltevan.isone.modules.businessruleEx.rule.lucene.impl.GeneralBuyFlowRuleSearchArgs;
import net.taltevan.isone.modules.jobs.ITask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SetOrCancelEffectivePlanTask implements ITask {

	String oldPlanId;

	String newPlanId;

	String planType;

	String mid;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	public String getNewPlanId() {
		return newPlanId;
	}

	public void setNewPlanId(String newPlanId) {
		this.newPlanId = newPlanId;
	}

	public String getOldPlanId() {
		return oldPlanId;
	}

	public void setOldPlanId(String oldPlanId) {
		this.oldPlanId = oldPlanId;
	}

	public String getType() {
		return "setOrCancelEffectviePlanTask";
	}

	@Override
	public void init(String params) throws Exception {

		JSONObject jParams = new JSONObject(params);
		// optString yields "" for missing keys, and a null field is not written by put, so null
		// ids come back as ""; exec uses isNotBlank, treating both alike.
		setOldPlanId(jParams.optString("oldPlanId"));
		setNewPlanId(jParams.optString("newPlanId"));
		setPlanType(jParams.optString("planType"));
		setMid(jParams.optString("mid"));

	}

	@Override
	public String getParams() throws Exception {
		JSONObject jParams = new JSONObject();
		jParams.put("oldPlanId", getOldPlanId());
		jParams.put("newPlanId", getNewPlanId());
		jParams.put("planType", getPlanType());
		jParams.put("mid", getMid());

		return jParams.toString();
	}

	private static void deleteRulesFromIndex(String planId) throws Exception {
		// Find the rules indexed under this plan and remove them from the index
		GeneralBuyFlowRuleSearchArgs args = new GeneralBuyFlowRuleSearchArgs();
		args.setPlanId(planId);
		// Finds every indexed rule whose plan id matches.
		final SearchResults results = IsoneFulltextSearchEngine.searchServices.search(args);
		// The builder supplies no documents, only the keys returned by the search, under the
		// buy-flow rule search type.
		IsoneFulltextSearchEngine.searchServices.index(new DocumentBuilder() {

			@Override
			public SearchType getSearchType() {
				return SearchTypes.BUY_FLOW_RULE;
			}

			@Override
			public String getSearchTypeString() {
				return getSearchType().toString();
			}

			@Override
			public Collection<JSONObject> getDoc() throws Exception {
				return new ArrayList<JSONObject>();
			}

			@Override
			public Collection<String> getKeys() throws Exception {

				return results.getLists();
			}
		});
	}

	private static void buildBuyFlowPlanIndex(String planId) throws Exception {
		// The plan is fetched through the buy-flow plan service with a null first argument; a
		// missing plan leaves the index untouched.
		BuyFlowPlan plan = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(null, planId);
		if (plan == null)
			return;

		// Order rule ids are collected first, then product rule ids; either list may be null and
		// is then skipped.
		List<String> ruleIds = new Vector<String>();
		if (plan.getOrderRules() != null) {
			for (GeneralObject obj : plan.getOrderRules()) {
				ruleIds.add(obj.getId());
			}
		}
		if (plan.getProductRules() != null) {
			for (GeneralObject obj : plan.getProductRules()) {
				ruleIds.add(obj.getId());
			}
		}
		// Existing entries for the plan are removed before reindexing, so rules no longer in the
		// plan do not stay in the index.
		deleteRulesFromIndex(planId);
		IsoneFulltextSearchEngine.searchServices.index(new GeneralBuyFlowRuleDocBuilder(ruleIds, planId));
	}

	private static void buildPlanIndex(String planType, String planId) {
		// Index failures are printed and swallowed, so exec still completes after the effective
		// plan has already been changed.
		try {
			if (planType.equals(EnumExecutionPoint.BUY_FLOW)) {
				buildBuyFlowPlanIndex(planId);
			} else if (planType.equals(EnumExecutionPoint.ORDER_COMPLETION)) {

			} else if (planType.equals(EnumExecutionPoint.RECOMMEND_MEMBER)) {
			} else if (planType.equals(EnumExecutionPoint.REGISTER)) {

			} else if (planType.equals(EnumExecutionPoint.LOGIN)) {

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void deletePlanIndex(String planType, String planId) {
		// Exceptions are printed and swallowed here as well, so a failed index removal does not
		// undo or abort the plan change.
		try {
			if (planType.equals(EnumExecutionPoint.BUY_FLOW)) {
				deleteRulesFromIndex(planId);
			} else if (planType.equals(EnumExecutionPoint.ORDER_COMPLETION)) {

			} else if (planType.equals(EnumExecutionPoint.RECOMMEND_MEMBER)) {
			} else if (planType.equals(EnumExecutionPoint.REGISTER)) {

			} else if (planType.equals(EnumExecutionPoint.LOGIN)) {

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void exec() throws Exception {

		SetOrCancelEffectivePlanTask t = this;

		String planType = t.getPlanType();
		// A null plan type or a type with no registered plan service makes exec do nothing.
		if (planType != null) {
			IBusinessPlanService planService = IsoneBusinessRuleEngineEx.planTypeRepository.getPlanService(planType);
			if (planService != null) {
				String newPlanId = t.getNewPlanId();
				String oldPlanId = t.getOldPlanId();
				if (StringUtils.isNotBlank(newPlanId)) {
					// When old equals new, as in a reindex request, the effective plan is left as
					// it is and only the index is rebuilt.
					if (!newPlanId.equals(oldPlanId)) {
						// The currently effective plan is read before the switch and overwrites
						// the old id from the parameters, so the plan actually replaced is the one
						// whose index is dropped.
						IBusinessPlanService.EffectivePlan oldPlan = planService.getEffectiveBusinessPlan(getMid());
						if (oldPlan != null)
							t.setOldPlanId(oldPlan.getPlanId());
						planService.setEffectiveBusinessPlanNow(getMid(), newPlanId, t.getPlanType());
						// Deleting happens before the rebuild below, so if the replaced plan was
						// already the new one, its entries are recreated afterwards.
						if (oldPlan != null)
							deletePlanIndex(planType, oldPlan.getPlanId());
					}

					buildPlanIndex(planType, newPlanId);
				} else {
					// Cancel uses the old id from the task's parameters, not the currently
					// effective plan, to choose which index entries to drop.
					planService.cancelEffectiveBusinessPlanNow(getMid(), t.getPlanType());
					deletePlanIndex(planType, oldPlanId);
				}
			}
		}
	}
}
