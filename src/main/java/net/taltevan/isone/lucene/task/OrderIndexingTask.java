/*
 * Indexes the ids handled by OrderDocumentBuilder on the order task runner. The static
 * addTaskQueue skips blank input, otherwise stores the comma-separated order ids with init and
 * submits the task. exec splits that string, wraps the list in the builder and indexes it through
 * the shared search service, logging errors rather than throwing them.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(OrderIndexingTask.class);
	/**
	 * Comma-separated order ids as passed to init, read by exec and returned unchanged by
	 * getParams.
	 */
	private String orderIds;
	@Override
	public void init(String params) throws Exception {
		orderIds=params;
	}
	@Override
	public String getParams() throws Exception {
		return orderIds;
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			// "8, 9" splits into "8" and " 9"; the leading space is passed on unchanged.
			String[] idsArray = orderIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new OrderDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}
	public static void addTaskQueue(String orderIds) throws Exception{
		if(StringUtils.isBlank(orderIds)){
			return;
		}
		OrderIndexingTask task = new OrderIndexingTask();
		task.init(orderIds);
		IsoneJobsEngine.orderTaskRunner.submit(task,0);		
	}
}
