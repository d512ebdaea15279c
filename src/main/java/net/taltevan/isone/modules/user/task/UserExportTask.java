/*
 * Queues and runs one member export as a job task. addTaskQueue builds the task and submits it.
 * When the task runs, exec reads two stored texts under the condition id: the Gson search args and
 * a JSON condition giving the export type and export id. It then hands both to the export builder
 * for that type. A blank id or missing stored content ends the task without exporting.
 */
package net.taltevan.isone.modules.user.task;

import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.user.export.UserExcelHelperFactory;
import net.taltevan.isone.modules.user.export.bean.ExportType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * Runs one member export. Its params are the condition name: the search args are stored under it
 * (as Gson JSON) and the export condition under it + "_info".
 */
public class UserExportTask implements ITask {

	/**
	 * The only per-task state. getParams hands back exactly what init stored, so a task rebuilt
	 * with init(getParams()) runs the same export.
	 */
	private String conditionId;

	/**
	 * Row limit per sheet, passed through to the export builder.
	 */
	private int maxSheetnumb = 60000;

	public static void addTaskQueue(String conditionId) throws Exception {
		// A blank id queues nothing and raises no error.
		if (StringUtils.isBlank(conditionId))
			return;
		UserExportTask userExportTask = new UserExportTask();
		userExportTask.init(conditionId);
		// The task is submitted with the current time in milliseconds as the second argument.
		IsoneJobsEngine.exportTaskRunner.submit(userExportTask, System.currentTimeMillis());
	}

	@Override
	public void init(String params) throws Exception {
		this.conditionId = params;
	}

	@Override
	public String getParams() throws Exception {
		return conditionId;
	}

	@Override
	public void exec() throws Exception {
		try {
			if (StringUtils.isBlank(conditionId))
				return;
			String argsStr = IsoneModulesEngine.userExportService.getPigeon().getFlexObjectFactory().getContent(conditionId);
			String conditionStr = IsoneModulesEngine.userExportService.getPigeon().getFlexObjectFactory().getContent(conditionId + "_info");
			// Both texts must be present. If either is blank, the task returns quietly and no file
			// is built.
			if (StringUtils.isBlank(argsStr) || StringUtils.isBlank(conditionStr)) {
				return;
			}
			UserSearchArgs userSearchArgs = new Gson().fromJson(argsStr, UserSearchArgs.class);
			JSONObject condition = new JSONObject(conditionStr);
			// optString gives "" when expType is absent, and valueOf then throws
			// IllegalArgumentException, as it does for any name that is not a constant. The catch
			// below prints that exception and rethrows it.
			ExportType expType = ExportType.valueOf(condition.optString("expType"));
			UserExcelHelperFactory.getBuilder(expType).doExpUserItem(userSearchArgs, "会员信息",
					condition.optString("expId"), maxSheetnumb);
		} catch (Exception e) {
			// The failure is printed and then rethrown, so the caller still sees that the export
			// failed.
			e.printStackTrace();
			throw e;
		}
	}
}
