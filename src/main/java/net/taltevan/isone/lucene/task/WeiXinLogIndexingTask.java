/*
 * Runs search indexing as a queued background job for a comma-separated list of ids. addTaskQueue
 * returns early on blank input, else creates a task, stores the ids with init and submits it to
 * the shared slow task runner. exec later splits the ids and indexes them via a
 * WeiXinLogDocumentBuilder on the shared search services.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.weixinlog.WeiXinLogDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WeiXinLogIndexingTask implements ITask {
	private static Log log = LogFactory.getLog(WeiXinLogIndexingTask.class);
	/**
	 * Comma-separated ids; set by init and read back unchanged by getParams and exec.
	 */
	private String objIds;
	@Override
	public void init(String params) throws Exception {
		objIds = params;
		
	}

	@Override
	public String getParams() throws Exception {
		return objIds;
	}
	
	public static void addTaskQueue(String objIds) throws Exception {
		// Null, empty or whitespace-only ids submit nothing.
		if (StringUtils.isBlank(objIds)) {
			return;
		}
		WeiXinLogIndexingTask task = new WeiXinLogIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0L);
	}

	@Override
	public void exec() throws Exception {
		// Any exception is printed and logged here and not rethrown.
		try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

            // Example: "10,20" gives ids "10" and "20"; the ids are not trimmed.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            searchServices.index(new WeiXinLogDocumentBuilder(ids));

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }
	}

}
