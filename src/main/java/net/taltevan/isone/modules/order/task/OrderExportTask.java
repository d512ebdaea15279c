/*
 * Runs order exports in the background. addTaskQueue submits a task for an export id to the export
 * runner at the current time. exec loads two stored objects keyed by that id: serialized
 * search-argument bytes, and a JSON info string stored under the id plus "_info". It rebuilds the
 * search sorted on aliasCode and passes it to the builder for the stored export type. Missing data
 * ends the task quietly; other exceptions are printed and rethrown to the runner.
 */
package net.taltevan.isone.modules.order.task;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderSearchArgsCopy;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.export.OrderExcelHelperFactory;
import net.taltevan.isone.modules.order.export.bean.ExportType;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderExportTask implements ITask {

	private String exportId;

	/**
	 * Fixed at 60000 and passed as the last argument to doExpOrderItem; nothing in this class
	 * changes it.
	 */
	private int maxSheetnumb = 60000;

	public static void addTaskQueue(String exportId) throws Exception {
		if (StringUtils.isBlank(exportId))
			return;
		OrderExportTask orderExportTask = new OrderExportTask();
		orderExportTask.init(exportId);
		IsoneJobsEngine.exportTaskRunner.submit(orderExportTask,
				System.currentTimeMillis());
	}

	@Override
	public void init(String params) throws Exception {
		this.exportId = params;
	}

	@Override
	public String getParams() throws Exception {
		return exportId;
	}

	@Override
	public void exec() throws Exception {
		try {
			String objId = exportId;
			if (StringUtils.isBlank(objId))
				return;
			// The bytes come through exportService's pigeon, while the info text comes through
			// StaticPigeonEngine's; both use the same id as the key.
			byte[] bytes = IsoneOrderEngine.exportService.getPigeon()
					.getFlexObjectFactory().getBytes(objId);
			String conditionStr = StaticPigeonEngine.pigeon
					.getFlexObjectFactory().getContent(objId + "_info");

			if (bytes == null || StringUtils.isBlank(conditionStr)) {
				return;
			}
			
			OrderSearchArgs orderSearchArgs = new OrderSearchArgs();
			// The bytes are turned back into OrderSearchArgsCopy and wrapped in a new
			// OrderSearchArgs, so any sort fields stored with them are replaced below.
			OrderSearchArgsCopy orderSearchArgsCopy = (OrderSearchArgsCopy) Util.bytesToBean(bytes, OrderSearchArgsCopy.class);
			orderSearchArgs.setOrderSearchArgsCopy(orderSearchArgsCopy);

			SortField[] sortFields = new SortField[1];
			sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, true);
			orderSearchArgs.setSortFields(sortFields);

			JSONObject condition = new JSONObject(conditionStr);
			String expTypeStr = condition.optString("expType");
			// This local shadows the field: it is the info's expId, which is what the builder
			// receives, not the storage key.
			String exportId = condition.optString("expId");
			// valueOf throws on an unknown or empty type name; the catch below prints and rethrows it.
			ExportType expType = ExportType.valueOf(expTypeStr);

			OrderExcelHelperFactory.getBuilder(expType).doExpOrderItem(
					orderSearchArgs, "订单商品信息", exportId, maxSheetnumb);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
