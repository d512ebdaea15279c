/*
 * Interface for scheduling a plan to become effective, to be cancelled, or to have its index
 * rebuilt for a merchant at a given date.
 */
package net.taltevan.isone.modules.businessruleEx.plan.task.service;

import java.util.Date;

public interface IPlanTaskService {

	public String setEffectiveBusinessPlan(String mid,String planId,Date date) throws Exception;

	public String cancelEffectiveBusinessPlan(String mid,String planId,Date date) throws Exception;
	
	public String reIndexEffectiveBusinessPlan(String mid,String planId,Date date) throws Exception;
}
