/*
 * Reindexes real payment records by id through a RealPayRecDocumentBuilder, queued on
 * IsoneJobsEngine.taskRunner rather than the slow runner the other tasks here use.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.payment.search.RealPayRecDocumentBuilder;

import org.apache.commons.lang.StringUtils;

public class RealPayRecIndexingTask implements ITask {
	String id;
	@Override
	public void exec() throws Exception {
		// Checked again here because init may be called directly; a blank id makes exec a no-op.
		if (StringUtils.isBlank(id)) return;
		String[] array = id.split(",");
		List<String> ids = Arrays.asList(array);
		// Unlike the other indexing tasks, nothing is caught here, so an indexing failure
		// propagates to whatever calls exec.
		IsoneFulltextSearchEngine.searchServices.index(new RealPayRecDocumentBuilder(ids));
	}

	@Override
	public void init(String params) throws Exception {
		this.id = params;
	}

	@Override
	public String getParams() throws Exception {
		return this.id;
	}

	public static void addTaskQueue(String ids) throws Exception {
		if (StringUtils.isBlank(ids)) return;

		RealPayRecIndexingTask task = new RealPayRecIndexingTask();
		task.init(ids);
		IsoneJobsEngine.taskRunner.submit(task, 0);
	}
}
