/*
 * Indexes the ids handled by PaymentReconciliationDocumentBuilder on the slow task runner.
 * addTaskQue rejects blank input, otherwise initialises a new task with the comma-separated ids
 * and submits it. exec repeats the blank check, splits the string into a list and indexes it
 * through the shared search service, printing and logging any exception.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.paymentreconciliaton.PaymentReconciliationDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PaymentReconciliationIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(PaymentReconciliationIndexingTask.class);
	String params;

	@Override
	public void init(String params) throws Exception {
		this.params = params;
	}
	@Override
	public String getParams() throws Exception {
		return params;
	}
	/**
	 * Returns without queueing for null or whitespace-only input; otherwise the ids string is
	 * stored as given, without trimming.
	 */
	public static void addTaskQue(String ids) throws Exception{
		if(StringUtils.isBlank(ids)){
			return;
		}
		PaymentReconciliationIndexingTask task = new PaymentReconciliationIndexingTask();
		task.init(ids);
		IsoneJobsEngine.slowTaskRunner.submit(task,0);	
	}
	@Override
	public void exec() throws Exception {
		try{
			// Returning here keeps a blank string from reaching split and producing a one-element
			// list holding an empty id.
			if(StringUtils.isBlank(params)){
				return;
			}
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = params.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new PaymentReconciliationDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}

}
