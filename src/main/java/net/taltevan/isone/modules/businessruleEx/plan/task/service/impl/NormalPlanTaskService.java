/*
 * Turns plan activation, cancellation and reindex requests into deferred jobs. Each public method
 * loads the plan by id through storeService and fills a SetOrCancelEffectivePlanTask. The old and
 * new plan id fields set on that task tell its exec which action to take. The task is then
 * submitted to the shared jobs task runner to run at the given date. An unknown plan id submits
 * nothing and returns null. storeService must be injected before any call.
 */
package net.taltevan.isone.modules.businessruleEx.plan.task.service.impl;

import java.util.Date;

import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IPlanStoreService;
import net.taltevan.isone.modules.businessruleEx.plan.task.service.IPlanTaskService;
import net.taltevan.isone.modules.businessruleEx.plan.task.taskBean.SetOrCancelEffectivePlanTask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.task.service.ITaskQue;
import net.taltevan.isone.modules.task.service.TaskQueFactory;
import net.taltevan.pigeon.adapter.IPigeonEngine;

public class NormalPlanTaskService implements IPlanTaskService {

	IPlanStoreService storeService;
	
	IPigeonEngine pigeon;

	String taskQueName;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public String getTaskQueName() {
		return taskQueName;
	}

	public void setTaskQueName(String taskQueName) {
		this.taskQueName = taskQueName;
	}

	/**
	 * Looks the queue up by taskQueName through the factory on every call, so a name changed by
	 * the setter takes effect on the next call.
	 */
	ITaskQue getTaskQue() throws Exception {
		return TaskQueFactory.getTaskQue(taskQueName);
	}
	
	public IPlanStoreService getStoreService() {
		return storeService;
	}

	public void setStoreService(IPlanStoreService storeService) {
		this.storeService = storeService;
	}

	@Override
	public String setEffectiveBusinessPlan(String mid,String planId, Date date)
			throws Exception {
		SetOrCancelEffectivePlanTask task = new SetOrCancelEffectivePlanTask();
		
		BusinessRulePlan plan = storeService.getPlanById(planId);
		if (plan != null){
			mid = getMid(plan.getType(), mid);
		// Only the new id is set, so exec replaces whatever plan is currently effective for the
		// merchant with this one and indexes it.
		task.setNewPlanId(planId);
		task.setPlanType(plan.getType());
		task.setMid(mid);
		// date must not be null; its millisecond time is the run time, and the runner's task id is
		// returned.
		return IsoneJobsEngine.taskRunner.submit(task, date.getTime());
		}
		return null;
	}

	@Override
	public String cancelEffectiveBusinessPlan(String mid,String planId, Date date)
			throws Exception {
		SetOrCancelEffectivePlanTask task = new SetOrCancelEffectivePlanTask();
		
		BusinessRulePlan plan = storeService.getPlanById(planId);
		if (plan != null){
			mid = getMid(plan.getType(), mid);
		// With only the old id set, exec takes its cancel branch and drops this plan's index
		// entries.
		task.setOldPlanId(planId);
		task.setPlanType(plan.getType());
		task.setMid(mid);
		return IsoneJobsEngine.taskRunner.submit(task, date.getTime());
		}
		return null;
	}
	
	@Override
	public String reIndexEffectiveBusinessPlan(String mid,String planId, Date date)
			throws Exception {
		SetOrCancelEffectivePlanTask task = new SetOrCancelEffectivePlanTask();
		
		BusinessRulePlan plan = storeService.getPlanById(planId);
		if (plan != null){
			mid = getMid(plan.getType(), mid);
		// Setting old and new to the same id makes exec skip the effective-plan switch and only
		// rebuild the index for this plan.
		task.setOldPlanId(planId);
		task.setNewPlanId(planId);
		task.setPlanType(plan.getType());
		task.setMid(mid);
		return IsoneJobsEngine.taskRunner.submit(task, date.getTime());
		}
		return null;
	}
	
	// Only buy-flow plans are per merchant; all other plan types belong to the head merchant.
	private String getMid(String planType, String mid) throws Exception{
		// planType must be non-null, or this throws before any task is submitted.
		if (!planType.equals(EnumExecutionPoint.BUY_FLOW))
			return "head_merchant";
		return mid;
	}
}
