/*
 * Starts order exports. Each addExport builds a record with file paths, state "1", expNumb 0 and
 * the selected fields, and has the result service save and index it to get an ID. It then writes a
 * condition record named "<expId>_condition" and hands that name to OrderExportTask.addTaskQueue.
 * The search variant marks expConType search and stores the search arguments beside the condition;
 * the other variant marks expConType all and puts merchant and target column into the condition.
 * Every read, list and save call passes straight to exportFileResultService, which must be set
 * before use, as getPigeon also goes through it.
 */
package net.taltevan.isone.modules.order.export.impl;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.modules.order.export.ExportUtil;
import net.taltevan.isone.modules.order.export.IExportFileResultService;
import net.taltevan.isone.modules.order.export.IExportFileService;
import net.taltevan.isone.modules.order.export.bean.ExportConType;
import net.taltevan.isone.modules.order.export.bean.ExportFileType;
import net.taltevan.isone.modules.order.export.bean.ExportType;
import net.taltevan.isone.modules.order.task.OrderExportTask;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class NormalExpFileService implements IExportFileService {

	/**
	 * Does all persistence and indexing; getPigeon borrows its engine, so both must be configured.
	 */
	IExportFileResultService exportFileResultService;
	IQueueService expConditionQueue;
	public IQueueService getExpConditionQueue() {
		return expConditionQueue;
	}

	public void setExpConditionQueue(IQueueService expConditionQueue) {
		this.expConditionQueue = expConditionQueue;
	}

	@Override
	public IPigeonEngine getPigeon() throws Exception {
		return exportFileResultService.getPigeon();
	}
	
	/**
	 * Search-based export. The record is saved first because its ID names the condition entries,
	 * and both condition entries are written before the name is queued.
	 */
	@Override
	public String addExport(HttpServletRequest request, String fileName,
			OrderSearchArgs searchArgs, ExportType expType,
			ExportFileType expFileType,
			String merId, String userId, JSONArray exportFields) throws Exception {
		JSONObject jExport = new JSONObject();
		String relativePath = ExportUtil.getRelativePath(request, "/upload");
		String realPath = ExportUtil.getRealUploadPath(request, "/upload/");
		jExport.put("fileName", fileName);
		jExport.put("filePath", relativePath);
		jExport.put("fileRealPath", realPath);
		// A new record starts at export count 0 with state "1"; fileId and fileHttp stay empty
		// here.
		jExport.put("expNumb", 0);
		jExport.put("state", "1");
		//导出类型
		jExport.put("expConType", ExportConType.search.name());
		jExport.put("expFileType", expFileType.name());
        jExport.put("fileId", "");
        jExport.put("fileHttp", "");
		jExport.put("exportFields", exportFields);
		// Adds id, createTime, user, merchant and expType fields to jExport and returns the ID,
		// e.g. "exp_order_42".
		String expId = exportFileResultService.addExport(jExport, expType, merId, userId);
		
		JSONObject condition = new JSONObject();
		// The condition for this variant has isSearch "0" and no merchant or column fields.
		searchCondition(condition, expType, expId, expFileType);
        String expConditionName = getExpConditionName(expId);
        // The condition JSON goes under "<expId>_condition_info", e.g.
        // "exp_order_42_condition_info". The search-argument copy is added under
        // "<expId>_condition", which is the name that gets queued.
        String expConditionNameInfo = getExpConditionNameInfo(expConditionName);
		getPigeon().getFlexObjectFactory().saveContent(expConditionNameInfo, condition.toString());
		// A copy of the search arguments is serialized with Util.beanToJson; this entry uses
		// addContent, while the condition info uses saveContent.
		getPigeon().getFlexObjectFactory().addContent(expConditionName, Util.beanToJson(searchArgs.getOrderSearchArgsCopy()));
		String pos = CommonTools.getRevertComparableString(System.currentTimeMillis()/1000, 11);
		addExpConditionQueue(expConditionName, pos);
		return expId;
	}
	
	/**
	 * Exports everything for a merchant and target column. The record fields are the same but
	 * expConType is all, and the whole condition lives under "<expId>_condition" with no separate
	 * info entry.
	 */
	@Override
	public String addExport(HttpServletRequest request, String fileName,
			ExportType expType,
			ExportFileType expFileType,
			String merId, String targetColumnId, String userId, JSONArray exportFields) throws Exception {
		JSONObject jExport = new JSONObject();
		String relativePath = ExportUtil.getRelativePath(request, "/upload");
		String realPath = ExportUtil.getRealUploadPath(request, "/upload/");
		jExport.put("fileName", fileName);
		jExport.put("filePath", relativePath);
		jExport.put("fileRealPath", realPath);
		jExport.put("expNumb", 0);
		jExport.put("state", "1");
		//导出类型
		jExport.put("expConType", ExportConType.all.name());
		jExport.put("expFileType", expFileType.name());
        jExport.put("fileId", "");
        jExport.put("fileHttp", "");
		jExport.put("exportFields", exportFields);
		String expId = exportFileResultService.addExport(jExport, expType, merId, userId);
		
		JSONObject condition = new JSONObject();
		// The condition for this variant has isSearch "1" plus merchantId and targetColumnId.
		condition(condition,expType,expId,merId,targetColumnId, expFileType);
		String expConditionName = getExpConditionName(expId);
		getPigeon().getFlexObjectFactory().saveContent(expConditionName, condition.toString());
		String pos = CommonTools.getRevertComparableString(System.currentTimeMillis(), 11);
		addExpConditionQueue(expConditionName, pos);
		return expId;
	}

	/**
	 * Queues the condition name through the static OrderExportTask.addTaskQueue.
	 */
	private void addExpConditionQueue(String objId, String pos) throws Exception {
		OrderExportTask.addTaskQueue(objId);
	}

	/**
	 * For example, "exp_order_42" becomes "exp_order_42_condition".
	 */
	private String getExpConditionName(String expId) {
		return expId+"_condition";
	}
	
	/**
	 * Appends "_info" to a condition name, not to a bare export ID.
	 */
	private String getExpConditionNameInfo(String expId) {
	    return expId+"_info";
	}
	
	/**
	 * Modifier stamping and re-indexing happen in the result service.
	 */
	@Override
	public boolean saveExport(JSONObject export, String userId)
			throws Exception {
		return  exportFileResultService.saveExport(export, userId);
	}

	@Override
	public JSONObject getExport(String exportId) throws Exception {
		return exportFileResultService.getExport(exportId);
	}

	/**
	 * These list and count methods pass through unchanged, so paging and empty-result rules are
	 * those of the result service.
	 */
	@Override
	public List<JSONObject> getAllExports(ExportType type, int start,
			int number) throws Exception {
		return exportFileResultService.getAllExports(type, start, number);
	}

	@Override
	public long getAllExportSize(ExportType type) throws Exception {
		return exportFileResultService.getAllExportSize(type);
	}

	@Override
	public List<JSONObject> getExports(String merId, ExportType type,
			int start, int number) throws Exception {
		return exportFileResultService.getExports(merId, type, start, number);
	}

	@Override
	public long getExportSize(String merId, ExportType type) throws Exception {
		return exportFileResultService.getExportSize(merId, type);
	}

	@Override
	public List<JSONObject> getExportsByTime(String merId, Date date,
			ExportType type, int start, int number) throws Exception {
		return exportFileResultService.getExportsByTime(merId, date, type, start, number);
	}

	@Override
	public long getExportSizeByTime(String merId, Date date, ExportType type)
			throws Exception {
		return exportFileResultService.getExportSizeByTime(merId, date, type);
	}

	
	
	public IExportFileResultService getExportFileResultService() {
		return exportFileResultService;
	}

	public void setExportFileResultService(
			IExportFileResultService exportFileResultService) {
		this.exportFileResultService = exportFileResultService;
	}

	/**
	 * Fills the condition for the search variant by mutating the caller's object.
	 */
	private void searchCondition(JSONObject condition,ExportType expType,
			String expId,ExportFileType expFileType) throws Exception {
		condition.put("expType", expType.name());
		condition.put("expId", expId);
		condition.put("isSearch", "0");
		condition.put("expFileType",expFileType.name());
	}
	
	/**
	 * Fills the condition for the export-all variant, copying merchant and target column as given.
	 */
	private void condition(JSONObject condition,ExportType expType,
			String expId, String merchantId,String targetColumnId,
			ExportFileType expFileType) throws Exception {
    condition.put("expType", expType.name());
    condition.put("expId", expId);
    condition.put("isSearch", "1");
    condition.put("expFileType",expFileType.name());
    condition.put("merchantId", merchantId);
		condition.put("targetColumnId", targetColumnId);
	}

	
}
