/*
 * Runs indexing for the ids handled by InteractionLogDocumentBuilder as a queued background job.
 * addTaskQueue stores a comma-separated id string in a new task with init and submits it to the
 * slow task runner. When exec runs later, it splits that string and passes the ids to the builder
 * through the shared search service.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.interactionLog.InteractionLogDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InteractionLogIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(DiyIndexingTask.class);
	private String objIds;
	@Override
	public void init(String params) throws Exception {
		objIds=params;
	}
	@Override
	public String getParams() throws Exception {
		return objIds;
	}
	public static void addTaskQueue(String objIds) throws Exception{
		// Blank or null input queues nothing, so exec is never given an empty string by this path.
		if(StringUtils.isBlank(objIds)){
			return;
		}
		InteractionLogIndexingTask task = new InteractionLogIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task,0);		
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new InteractionLogDocumentBuilder(ids));
		}
		catch(Exception e){
			// Failures, including a null id string reaching split, are printed and logged here and
			// not rethrown, so exec returns normally to its runner.
			e.printStackTrace();
			log.error(e);
		}
	}

}
