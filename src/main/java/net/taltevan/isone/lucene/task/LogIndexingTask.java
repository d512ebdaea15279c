/*
 * Indexes the records built by LogDocumentBuilder as a job on the slow task runner. addTaskQueue
 * creates a task, stores the comma-separated ids with init and submits it. exec splits the stored
 * string into a list, indexes it through the shared search service, and catches and logs any
 * exception.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.log.LogDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(LogIndexingTask.class);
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
		if(StringUtils.isBlank(objIds)){
			return;
		}
		LogIndexingTask task = new LogIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task,0);		
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			// Splitting "3,,7," gives "3", "", "7": an inner empty entry is kept, trailing empty
			// entries are dropped, and spaces around ids are not trimmed.
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new LogDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}

}
