/*
 * Indexes the ids handled by MovieCodeDocumentBuilder as a background job. addTaskQueue
 * initialises a new task with the comma-separated id string and submits it to the slow task
 * runner. exec splits the string, builds the document builder from the list and indexes it through
 * the shared search service, logging any exception instead of throwing it.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.moviecode.MovieCodeDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MovieCodeIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(MovieCodeIndexingTask.class);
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
		MovieCodeIndexingTask task = new MovieCodeIndexingTask();
		task.init(objIds);
		// The task is initialised before it is submitted, because exec reads only objIds and has
		// no other source for the ids.
		IsoneJobsEngine.slowTaskRunner.submit(task,0);		
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new MovieCodeDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}

}
