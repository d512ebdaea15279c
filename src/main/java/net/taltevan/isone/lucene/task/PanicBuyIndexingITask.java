/*
 * Indexes the ids handled by PanicBuyDocumentBuilder as a background job. addTaskQueue builds a
 * task, stores the comma-separated id string through init and submits it to the slow task runner.
 * exec splits the string and indexes the list through the shared search service, printing and
 * logging any exception.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.panicBuy.PanicBuyDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PanicBuyIndexingITask implements ITask {
	private static Log log = LogFactory.getLog(PanicBuyIndexingITask.class);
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
		// Null, empty or whitespace-only strings return early, so no task is created for them.
		if (StringUtils.isBlank(objIds)) {
			return;
		}
		PanicBuyIndexingITask task = new PanicBuyIndexingITask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			// Trailing commas add nothing: "1,2," yields two ids, while "1,,2" yields three
			// entries including an empty one.
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new PanicBuyDocumentBuilder(ids));
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

}
