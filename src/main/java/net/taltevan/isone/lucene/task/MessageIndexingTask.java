/*
 * Indexes the ids handled by MessageDocumentBuilder as a background job. addTaskQueue initialises
 * a new task with the comma-separated id string and submits it to the slow task runner. exec
 * splits the string, wraps the ids in the builder and indexes them through the shared search
 * service; errors are printed and logged rather than thrown.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.message.MessageDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(MessageIndexingTask.class);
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
		MessageIndexingTask task = new MessageIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task,0);		
	}
	@Override
	public void exec() throws Exception {
		try{
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			// Arrays.asList gives a fixed-size list backed by the split array, so the builder
			// receives the ids in input order, with duplicates such as "5,5" kept as two entries.
			searchServices.index(new MessageDocumentBuilder(ids));
		}
		catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}

}
