/*
 * Reindexes SaaS merchant info records in the full-text search service, off the calling thread.
 * addTaskQueue wraps a comma-separated id string in a task and submits it to slowTaskRunner, and
 * exec later turns it into a list for SaasMerchantInfoDocumentBuilder.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.saasMerchantInfo.SaasMerchantInfoDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * saas 商家信息
 * 通过此方式来添加索引
 */
public class SaasMerchantInfoIndexingTask implements ITask {

	private static Log log = LogFactory.getLog(SaasMerchantInfoIndexingTask.class);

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
	 * Blank input returns before any task exists, so callers may pass an empty selection.
	 */
	public static void addTaskQueue(String objIds) throws Exception {
		if (StringUtils.isBlank(objIds))
			return;
		SaasMerchantInfoIndexingTask task = new SaasMerchantInfoIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new SaasMerchantInfoDocumentBuilder(ids));
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}
}
