/*
 * Reindexes product records in the full-text search service. addTaskQueue takes a comma-separated
 * product id string, stores it with init and submits the task to slowTaskRunner. exec later splits
 * the string and passes the list to StandardProductDocumentBuilder.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.standardproduct.StandardProductDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 商品信息
 */
public class StandardProductIndexingTask implements ITask {

	private static Log log = LogFactory.getLog(StandardProductIndexingTask.class);

	/**
	 * Comma-separated product ids exactly as given to init; getParams returns the same string.
	 */
	private String productIds;
	@Override
	public void init(String params) throws Exception {
		this.productIds = params;
	}

	@Override
	public String getParams() throws Exception {
		return productIds;
	}

	/**
	 *
	 * @param productIds ,  分隔的id
	 * @throws Exception
	 */
	public static void addTaskQueue(String productIds) throws Exception {
		if (StringUtils.isBlank(productIds))
			return;
		StandardProductIndexingTask task = new StandardProductIndexingTask();
		task.init(productIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0);
	}

	@Override
	public void exec() throws Exception {
		try {
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			// Duplicate ids are not removed, so "3,3" yields two entries, and a trailing comma
			// adds no empty entry.
			String[] idsArray = productIds.split(",");
			List<String> ids = Arrays.asList(idsArray);
			searchServices.index(new StandardProductDocumentBuilder(ids));
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}
}
