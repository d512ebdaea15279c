/*
 * Reindexes payment records tied to sales reports. Unlike the comma-list tasks, its parameter is a
 * JSON array of payment objects. addTaskQueue submits the task to slowTaskRunner. exec pauses,
 * parses the array, collects each object's "id" and indexes those ids through
 * SalesReportPayRecsDocumentBuilder under SearchTypes.SALESREPORTPAYRECS.
 */
package net.taltevan.isone.lucene.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportPayRecsDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 销售报表相关的支付流水相关
 * 通过此方式来添加索引
 */
@Deprecated
public class SalesReportPayRecsIndexingTask implements ITask {

	private static Log log = LogFactory.getLog(SalesReportPayRecsIndexingTask.class);

	/**
	 * Holds JSON array text such as [{"id":"7"},{"id":"9"}], not a comma list.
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
		if (StringUtils.isBlank(objIds))
			return;
		SalesReportPayRecsIndexingTask task = new SalesReportPayRecsIndexingTask();
		task.init(objIds);
		IsoneJobsEngine.slowTaskRunner.submit(task, 10);
	}

	@Override
	public void exec() throws Exception {
		try {
			//先等待5秒再建索引
			TimeUnit.MILLISECONDS.sleep(1000*5);
			SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
			if(StringUtils.isNotBlank(objIds)){
				JSONArray payRecs = new JSONArray(objIds);
				Map<String,JSONObject> map=new ConcurrentHashMapExt<String,JSONObject>();
				List<String> ids = new ArrayList<String>();
				for(int i = 0; i< payRecs.length(); i++) {
					JSONObject payRec = payRecs.optJSONObject(i);
					// Elements that are not JSON objects, or are empty objects, are skipped, since
					// optJSONObject returns null for non-objects.
					if(payRec==null || payRec.length()==0) continue;
					ids.add(payRec.optString("id"));
					map.put(payRec.optString("id"),payRec);
				}
				searchServices.index(new SalesReportPayRecsDocumentBuilder(ids,SearchTypes.SALESREPORTPAYRECS));
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}
}
