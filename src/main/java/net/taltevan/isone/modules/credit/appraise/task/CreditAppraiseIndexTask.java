/*
 * Job that pushes appraisals into the full-text search index. addTaskQueue queues one task per
 * parameter string, ignoring blank strings. exec splits that string on commas and hands the ids to
 * a CreditAppraiseDocumentBuilder for SearchServices.index, so one task can reindex several
 * appraisals.
 */
package net.taltevan.isone.modules.credit.appraise.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.credit.search.CreditAppraiseDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;

public class CreditAppraiseIndexTask implements ITask {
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
		if (StringUtils.isBlank(appraiseId)) {
			return;
		}
		CreditAppraiseIndexTask task = new CreditAppraiseIndexTask();
		task.init(appraiseId);
		IsoneJobsEngine.slowTaskRunner.submit(task, when);
	}

	@Override
	public void exec() throws Exception {
		// 参数为逗号分隔的评价id
		String[] idsArray = appraiseId.split(",");
		// "a1,a2" yields ["a1","a2"], and a single id yields a one-element list; the list from
		// Arrays.asList has a fixed size.
		List<String> ids = Arrays.asList(idsArray);
		SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
		searchServices.index(new CreditAppraiseDocumentBuilder(ids));
	}

}
