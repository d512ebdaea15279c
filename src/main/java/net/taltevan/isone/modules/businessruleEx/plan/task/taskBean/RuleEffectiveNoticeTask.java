/*
 * Schedules a job that fires a "ruleEffective" event on the event bus once a rule's begin date is
 * reached. addTaskQueue skips blank ids, unknown rules and begin dates already in the past.
 * Otherwise it submits the task for the begin date and records the returned task id in pigeon
 * content under "<ruleId>_taskId". The rule id is the task's only parameter, so init and getParams
 * pass it through as a plain string.
 */
package net.taltevan.isone.modules.businessruleEx.plan.task.taskBean;

import java.util.Date;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleEffectiveNoticeTask implements ITask {

	private final static Log log = LogFactory.getLog(RuleEffectiveNoticeTask.class);

	private String ruleId;

	@Override
	public void init(String params) throws Exception {
		this.ruleId = params;
	}

	@Override
	public String getParams() throws Exception {
		return this.ruleId;
	}

	public static void addTaskQueue(String ruleId) throws Exception {

		if (StringUtils.isBlank(ruleId))
			return;

		BusinessRule rule = IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId);
		if (rule == null)
			return;

		Date beginDate = rule.getBeginDate();
		// A begin date equal to the current instant compares as 0 and is still scheduled; only
		// strictly earlier dates are dropped.
		if (beginDate.compareTo(new Date()) < 0)
			return;

		RuleEffectiveNoticeTask task = new RuleEffectiveNoticeTask();
		task.init(ruleId);
		String taskId = IsoneJobsEngine.taskRunner.submit(task, beginDate.getTime());

		bindTaskId(ruleId, taskId);
	}

	// Keeps one pending notice task per rule: a previously bound task is deleted before the new id is stored.
	private static void bindTaskId(String ruleId, String taskId) throws Exception {

		if (StringUtils.isBlank(taskId))
			return;

		String key = ruleId + "_taskId";
		String result = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);

		// A stored literal "null" is treated like no stored id, so no delete is attempted for it.
		if (!StringUtils.isBlank(result) && !StringUtils.equals(result, "null")) {
			IsoneJobsEngine.taskRunner.deleteTask(result);
			StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, taskId);
		} else {
			StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, taskId);
		}
	}

	@Override
	public void exec() throws Exception {

		// Exceptions are printed and logged here rather than thrown, so a failed event fire does
		// not propagate out of exec.
		try {
			Map maps = new ConcurrentHashMapExt();
			maps.put("ruleId", ruleId);
			AdvancedEventBus.fire("ruleEffective", maps);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}
}
