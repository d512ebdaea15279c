/*
 * Reindexes stored-value card records by id. addTaskQueue submits a task holding the
 * comma-separated ids to slowTaskRunner, and exec splits them and indexes the resulting list
 * through SCardDocumentBuilder.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.storedcard.sCard.SCardDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 储值卡
 * 通过此方式来添加索引
 */
public class StoredCardIndexingTask implements ITask {

	private static Log log = LogFactory.getLog(StoredCardIndexingTask.class);

	/**
	 * Comma-separated card ids set by init and returned unchanged by getParams.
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

	/**
	 * Returns without queuing for null, empty or whitespace-only ids.
	 */
	public static void addTaskQueue(String objIds) throws Exception {
		if (StringUtils.isBlank(objIds))
			return;
		StoredCardIndexingTask task = new StoredCardIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			String[] idsArray = objIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new SCardDocumentBuilder(ids));
		} catch (Exception e) {
			// Any failure, including a null objIds when init was skipped, is logged rather than
			// thrown.
			e.printStackTrace();
			log.error(e);
		}
	}
}
