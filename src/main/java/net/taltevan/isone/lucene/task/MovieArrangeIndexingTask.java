/*
 * Indexes the ids handled by ArrangeDocumentBuilder through the slow task runner. addTaskQueue
 * skips blank input, otherwise builds a task, stores the comma-separated ids with init and submits
 * it. exec splits the stored string and indexes the resulting list through the shared search
 * service.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.arrange.ArrangeDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MovieArrangeIndexingTask implements ITask {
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
		MovieArrangeIndexingTask task = new MovieArrangeIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task,0);		
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new ArrangeDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			// The exception itself is passed to log.error as the message object, while
			// printStackTrace above writes the full trace to standard error.
			log.error(e);
		}
	}

}
