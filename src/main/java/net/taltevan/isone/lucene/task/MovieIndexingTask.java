/*
 * Indexes the ids handled by MovieDocumentBuilder through the slow task runner. addTaskQueue
 * stores the comma-separated id string in a new task via init and submits it. exec later splits
 * that string and indexes the list through the shared search service, with errors caught, printed
 * and logged.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.movie.MovieDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MovieIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(MovieIndexingTask.class);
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
		MovieIndexingTask task = new MovieIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task,0);		
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			// A single id such as "42" splits into a one-element list; the string is not checked
			// here, so a null value fails at split and lands in the catch below.
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new MovieDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}

}
