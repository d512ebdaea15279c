/*
 * Job that applies a stored appraisal's credit effect. addTaskQueue wraps an appraisal id in a
 * task and submits it to the slow task runner with the given when value. Later, exec reloads that
 * appraisal and passes it to CreditExecutorHelper.doExecuteAppraise. The id is the task's only
 * state, and init and getParams carry it unchanged.
 */
package net.taltevan.isone.modules.credit.appraise.task;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.executor.CreditExecutorHelper;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CreditAppraiseEffectTask implements ITask {

	private String appraiseId;

	@Override
	public void init(String params) throws Exception {
		appraiseId = params;
	}

	@Override
	public String getParams() throws Exception {
		return appraiseId;
	}

	public static void addTaskQueue(String appraiseId, long when) throws Exception {
		// Blank ids are dropped without queuing anything.
		if (StringUtils.isBlank(appraiseId)) return;
		CreditAppraiseEffectTask task = new CreditAppraiseEffectTask();
		task.init(appraiseId);
		IsoneJobsEngine.slowTaskRunner.submit(task, when);
	}

	@Override
	public void exec() throws Exception {
		System.out.println("execute CreditAppraiseEffectTask------------\n");
		JSONObject jAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(appraiseId);
		// If the appraisal no longer exists when the task runs, the task ends silently.
		if (jAppraise == null) return;
		CreditExecutorHelper.doExecuteAppraise(jAppraise);
	}

}
