/*
 * Reindexes refunds in the search service from a comma-separated id string. addTaskQueue stores
 * the string via init and submits the task to slowTaskRunner. exec builds two document sets from
 * the same id list, RefundDocumentBuilder first and then RefundRecDocumentBuilder.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderrefund.RefundDocumentBuilder;
import net.taltevan.isone.lucene.search.orderrefund.RefundRecDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 退款
 * 
 */
public class RefundIndexingITask implements ITask {

	private static Log log = LogFactory.getLog(RefundIndexingITask.class);

	private String objIds;

	@Override
	public void init(String params) throws Exception {
		this.objIds = params;
	}

	@Override
	public String getParams() throws Exception {
		return objIds;
	}

	/**
	 * Returns without queuing when the ids are null, empty or whitespace.
	 */
	public static void addTaskQueue(String objIds) throws Exception {
		if (StringUtils.isBlank(objIds))
			return;
		RefundIndexingITask task = new RefundIndexingITask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			// Both index calls share one try block, so if this first call throws, the
			// RefundRecDocumentBuilder indexing below is skipped and the error is only logged.
			searchServices.index(new RefundDocumentBuilder(ids));
			searchServices.index(new RefundRecDocumentBuilder(ids));
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}
}
