/*
 * Creates export jobs and forwards record reads and writes to an IExportFileResultService. Each
 * addExport builds a pending record (state "1", expNumb 0, empty fileId and fileHttp, upload paths
 * from the request), stores it through the result service to obtain an id, and saves a condition
 * object keyed from that id. The search variant saves the condition under "<id>_condition_info"
 * and adds the Gson-serialized search args under "<id>_condition"; the other saves the condition
 * directly under "<id>_condition". Both then pass the condition name to
 * UserExportTask.addTaskQueue. This class uses the result service's pigeon engine, so
 * exportFileResultService must be set before use.
 */
package net.taltevan.isone.modules.user.export.impl;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.user.export.ExportUtil;
import net.taltevan.isone.modules.user.export.IExportFileResultService;
import net.taltevan.isone.modules.user.export.IExportFileService;
import net.taltevan.isone.modules.user.export.bean.ExportConType;
import net.taltevan.isone.modules.user.export.bean.ExportFileType;
import net.taltevan.isone.modules.user.export.bean.ExportType;
import net.taltevan.isone.modules.user.task.UserExportTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.util.CommonTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class NormalExpFileService implements IExportFileService {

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
		// Uses the result service's engine, so records and conditions share one store.
		return exportFileResultService.getPigeon();
	}

	/**
	 * Search variant: records the export with expConType search and stores the search args for the
	 * export task.
	 */
	@Override
	public String addExport(HttpServletRequest request, String fileName, UserSearchArgs searchArgs,
			ExportType expType, ExportFileType expFileType, String merId, String userId, JSONArray exportFields) throws Exception {

		JSONObject jExport = new JSONObject();
		String relativePath = ExportUtil.getRelativePath(request, "/upload");
		String realPath = ExportUtil.getRealUploadPath(request, "/upload/");
		jExport.put("fileName", fileName);
		jExport.put("filePath", relativePath);
		jExport.put("fileRealPath", realPath);
		jExport.put("expNumb", 0);
		jExport.put("state", "1");
		jExport.put("expConType", ExportConType.search.name());
		jExport.put("expFileType", expFileType.name());
		jExport.put("fileId", "");
		jExport.put("fileHttp", "");
		jExport.put("exportFields", exportFields);

		// The record is stored first because its generated id names the condition entries.
		String expId = exportFileResultService.addExport(jExport, expType, merId, userId);

		JSONObject condition = new JSONObject();
		searchCondition(condition, expType, expId, expFileType);

		String expConditionName = getExpConditionName(expId);
		// E.g. id "expUser_user_42" gives "expUser_user_42_condition" and
		// "expUser_user_42_condition_info".
		String expConditionNameInfo = getExpConditionNameInfo(expConditionName);
		getPigeon().getFlexObjectFactory().saveContent(expConditionNameInfo, condition.toString());

		Gson gson = new Gson();
		String userSearchArgsJSON = gson.toJson(searchArgs);
		getPigeon().getFlexObjectFactory().addContent(expConditionName, userSearchArgsJSON);
		
		String pos=CommonTools.getRevertComparableString((System.currentTimeMillis()/1000l), 11);
		// Queued only after the condition content is stored, so the task can read it.
		addExpConditionQueue(expConditionName,pos);

		return expId;
	}

	/**
	 * Targeted variant: expConType all, and the condition carries merchantId and targetColumnId
	 * instead of search args.
	 */
	public String addExport(HttpServletRequest request, String fileName,
			ExportType expType, ExportFileType expFileType, String merId,
			String targetColumnId, String userId, JSONArray exportFields) throws Exception {

		JSONObject jExport = new JSONObject();
		String relativePath = ExportUtil.getRelativePath(request, "/upload");
		String realPath = ExportUtil.getRealUploadPath(request, "/upload/");
		jExport.put("fileName", fileName);
		jExport.put("filePath", relativePath);
		jExport.put("fileRealPath", realPath);
		jExport.put("expNumb", 0);
		jExport.put("state", "1");
		jExport.put("expConType", ExportConType.all.name());
		jExport.put("expFileType", expFileType.name());
		jExport.put("fileId", "");
		jExport.put("fileHttp", "");
		jExport.put("exportFields", exportFields);

		String expId = exportFileResultService.addExport(jExport, expType, merId, userId);

		JSONObject condition = new JSONObject();
		condition(condition, expType, expId, merId, targetColumnId, expFileType);

		String expConditionName = getExpConditionName(expId);
		getPigeon().getFlexObjectFactory().saveContent(expConditionName, condition.toString());
		
		String pos=CommonTools.getRevertComparableString((System.currentTimeMillis()), 11);
		addExpConditionQueue(expConditionName,pos);

		return expId;
	}

	/**
	 * Only the condition name goes to UserExportTask.addTaskQueue.
	 */
	private void addExpConditionQueue(String objId,String pos) throws Exception {
		UserExportTask.addTaskQueue(objId);
	}

	private String getExpConditionName(String expId) {
		return expId + "_condition";
	}

	private String getExpConditionNameInfo(String expId) {
		return expId + "_info";
	}

	/**
	 * This and the following methods forward their arguments unchanged to exportFileResultService.
	 */
	@Override
	public boolean saveExport(JSONObject export, String userId)
			throws Exception {
		return exportFileResultService.saveExport(export, userId);
	}

	@Override
	public JSONObject getExport(String exportId) throws Exception {
		return exportFileResultService.getExport(exportId);
	}

	@Override
	public List<JSONObject> getAllExports(ExportType type, int start, int number)
			throws Exception {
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
	 * Condition for the search variant: isSearch "0", no merchant or column; the filter itself is
	 * stored separately as the search args.
	 */
	private void searchCondition(JSONObject condtion, ExportType expType, String expId, ExportFileType expFileType) throws Exception {
		condtion.put("expType", expType.name());
		condtion.put("expId", expId);
		condtion.put("isSearch", "0");
		condtion.put("expFileType", expFileType.name());
	}

	/**
	 * Condition for the targeted variant: isSearch "1" plus merchantId and targetColumnId.
	 */
	private void condition(JSONObject condtion, ExportType expType, String expId, String merchantId, String targetColumnId, ExportFileType expFileType) throws Exception {
		condtion.put("expType", expType.name());
		condtion.put("expId", expId);
		condtion.put("isSearch", "1");
		condtion.put("expFileType", expFileType.name());
		condtion.put("merchantId", merchantId);
		condtion.put("targetColumnId", targetColumnId);
	}

}
