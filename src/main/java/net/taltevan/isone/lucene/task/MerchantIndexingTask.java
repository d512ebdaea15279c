/*
 * Queues indexing of the ids handled by MerchantDocumentBuilder on the merchant task runner rather
 * than the slow runner. The static addTaskQueue calls init with the comma-separated ids before
 * submitting, because exec reads only that stored string. exec turns the string into a list for
 * the builder and hands it to the shared search service.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.merchant.MerchantDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MerchantIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(MerchantIndexingTask.class);
	/**
	 * Holds the comma-separated id string exactly as given to init; getParams returns the same
	 * value.
	 */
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
			searchServices.index(new MerchantDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}
	public static void addTaskQueue(String objIds) throws Exception{
		// Whitespace-only or null input returns without creating or submitting a task.
		if(StringUtils.isBlank(objIds)){
			return;
		}
		MerchantIndexingTask task = new MerchantIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.merchantTaskRunner.submit(task,0);		
	}
}
