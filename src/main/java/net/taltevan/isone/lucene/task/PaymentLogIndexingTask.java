/*
 * Indexes the ids handled by PaymentLogDocumentBuilder through the slow task runner. The static
 * addTaskQue creates a task, stores the comma-separated ids with init and submits it. exec checks
 * the stored string again before splitting it into a list, indexing the list through the shared
 * search service, and catching and logging failures.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.paymentlog.PaymentLogDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PaymentLogIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(PaymentLogIndexingTask.class);
	/**
	 * Package-private field holding the raw comma-separated id string given to init.
	 */
	String params;

	@Override
	public void init(String params) throws Exception {
		this.params = params;
	}

	@Override
	public String getParams() throws Exception {
		return params;
	}

	public static void addTaskQue(String ids) throws Exception {
		if (StringUtils.isBlank(ids)) {
			return;
		}
		PaymentLogIndexingTask task = new PaymentLogIndexingTask();
		task.init(ids);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			// Unlike the blank check in addTaskQue, this guard also covers a task initialised
			// directly with a null or blank string, which then ends without touching the search
			// service.
			if (StringUtils.isBlank(params)) {
				return;
			}
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = params.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new PaymentLogDocumentBuilder(ids));
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

}
