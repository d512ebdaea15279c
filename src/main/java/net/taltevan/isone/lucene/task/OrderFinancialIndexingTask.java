/*
 * Indexes the ids handled by OrderFinancialDocumentBuilder as a queued job on the slow task
 * runner. addTaskQueue rejects blank input, stores the comma-separated ids in a new task with init
 * and submits it. exec splits the stored string into a list and indexes it through the shared
 * search service, catching, printing and logging any failure.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderfinanical.OrderFinancialDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderFinancialIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(OrderFinancialIndexingTask.class);
	private String objIds;
	@Override
	public void init(String params) throws Exception {
		objIds=params;
	}
	@Override
	public String getParams() throws Exception {
		return objIds;
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			// Any exception thrown while the builder or search service runs is caught below, so a
			// failed batch is not retried by this code.
			searchServices.index(new OrderFinancialDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}

	/**
	 * Only non-blank id strings become tasks; the same string is later returned by getParams.
	 */
	public static void addTaskQueue(String objIds) throws Exception{
		if(StringUtils.isBlank(objIds)){
			return;
		}
		OrderFinancialIndexingTask task = new OrderFinancialIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task,0);		
	}

}
