/*
 * Reindexes SMS log records by id in the search service as a deferred job. addTaskQueue submits a
 * task carrying the comma-separated ids to slowTaskRunner, and exec converts them to a list for
 * SmsLogDocumentBuilder.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.smsLog.SmsLogDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 短信日志
 * 通过此方式来添加索引
 */
public class SmsLogIndexingTask implements ITask {

	private static Log log = LogFactory.getLog(SmsLogIndexingTask.class);

	private String objIds;
	@Override
	public void init(String params) throws Exception {
		objIds = params;
		
	}

	@Override
	public String getParams() throws Exception {
		return objIds;
	}

	/**
	 * Null, empty or whitespace-only input returns at once and creates no task.
	 */
	public static void addTaskQueue(String objIds) throws Exception {
		if (StringUtils.isBlank(objIds))
			return;
		SmsLogIndexingTask task = new SmsLogIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new SmsLogDocumentBuilder(ids));
		} catch (Exception e) {
			// Failures are printed and logged but not rethrown, so exec returns normally even when
			// indexing fails.
			e.printStackTrace();
			log.error(e);
		}
	}
}
