/*
 * Front service for exports. Each addExport builds a task record from the request's upload paths
 * and the given file name, registers it through the result service to get an id, then passes that
 * id to the build service that writes the file. The remaining methods only forward to the result
 * service. Both services are injected through setters and must be set before any call.
 */
package net.taltevan.isone.modules.card.export.impl;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.modules.card.export.ExportUtil;
import net.taltevan.isone.modules.card.export.IExportFileBuildService;
import net.taltevan.isone.modules.card.export.IExportFileResultService;
import net.taltevan.isone.modules.card.export.IExportFileService;
import net.taltevan.isone.modules.card.export.bean.ExportConType;
import net.taltevan.isone.modules.card.export.bean.ExportFileType;
import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public class NormalExpFileService implements IExportFileService {

    /**
     * Chooses and runs the file builder for a type pair; only the two addExport methods use it.
     */
    IExportFileBuildService expFileBuildService;

    /**
     * Owns record storage and listing; getPigeon also comes from it.
     */
    IExportFileResultService exportFileResultService;

    @Override
    public IPigeonEngine getPigeon() throws Exception {
        return exportFileResultService.getPigeon();
    }

    @Override
    public String addExport(HttpServletRequest request, String fileName, SearchArgs searchArgs, ExportType expType, ExportFileType expFileType, String merId, String userId) throws Exception {
        JSONObject jExport = new JSONObject();
        // The relative path is taken with "/upload" and the real path with "/upload/". The real
        // path is both stored on the record and handed to the builder as its output location.
        String relativePath = ExportUtil.getRelativePath(request, "/upload");
        String realPath = ExportUtil.getRealUploadPath(request, "/upload/");
        jExport.put("fileName", fileName);
        jExport.put("filePath", relativePath);
        jExport.put("fileRealPath", realPath);
        // Starts at zero with state FINISH_DOING. Any later change to the count or state has to go
        // through saveExport.
        jExport.put("expNumb", 0);
        jExport.put("state", IExportFileResultService.FINISH_DOING);
        // Marks the record as made from a search, whereas the sort-list overload stores all.
        jExport.put("expConType", ExportConType.search.name());
        jExport.put("expFileType", expFileType.name());
        // The record is saved and indexed before the build runs, because the builder needs the id.
        // If the build throws, the record already added is not removed here, and the exception
        // reaches the caller.
        String expId = exportFileResultService.addExport(jExport, expType, merId, userId);
        expFileBuildService.doBuildExpFile(searchArgs, expType, expFileType, realPath, expId);
        return expId;
    }

    @Override
    public String addExport(HttpServletRequest request, String fileName, ISortList sortList, ExportType expType, ExportFileType expFileType, String merId, String userId) throws Exception {
        JSONObject jExport = new JSONObject();
        String relativePath = ExportUtil.getRelativePath(request, "/upload");
        String realPath = ExportUtil.getRealUploadPath(request, "/upload/");
        jExport.put("fileName", fileName);
        jExport.put("filePath", relativePath);
        jExport.put("fileRealPath", realPath);
        jExport.put("expNumb", 0);
        jExport.put("state", IExportFileResultService.FINISH_DOING);
        jExport.put("expConType", ExportConType.all.name());
        jExport.put("expFileType", expFileType.name());
        String expId = exportFileResultService.addExport(jExport, expType, merId, userId);
        // Same order as the search overload: register first, then build from the sort list with
        // the new id.
        expFileBuildService.doBuildExpFile(sortList, expType, expFileType, realPath, expId);
        return expId;
    }

    @Override
    public boolean saveExport(JSONObject export, String userId) throws Exception {
        // Delegates unchanged; validation and re-indexing happen in the result service.
        return exportFileResultService.saveExport(export, userId);
    }

    @Override
    public JSONObject getExport(String exportId) throws Exception {
        return exportFileResultService.getExport(exportId);
    }

    @Override
    public List<JSONObject> getAllExports(ExportType type, int start, int number) throws Exception {
        // Paging arguments are passed through as given, with no range check here.
        return exportFileResultService.getAllExports(type, start, number);
    }

    @Override
    public long getAllExportSize(ExportType type) throws Exception {
        return exportFileResultService.getAllExportSize(type);
    }

    @Override
    public List<JSONObject> getExports(String merId, ExportType type, int start, int number) throws Exception {
        return exportFileResultService.getExports(merId, type, start, number);
    }

    @Override
    public long getExportSize(String merId, ExportType type) throws Exception {
        return exportFileResultService.getExportSize(merId, type);
    }

    @Override
    public List<JSONObject> getExportsByTime(String merId, Date date, ExportType type, int start, int number) throws Exception {
        return exportFileResultService.getExportsByTime(merId, date, type, start, number);
    }

    @Override
    public long getExportSizeByTime(String merId, Date date, ExportType type) throws Exception {
        return exportFileResultService.getExportSizeByTime(merId, date, type);
    }

    public IExportFileBuildService getExpFileBuildService() {
        return expFileBuildService;
    }

    public void setExpFileBuildService(IExportFileBuildService expFileBuildService) {
        this.expFileBuildService = expFileBuildService;
    }

    public IExportFileResultService getExportFileResultService() {
        return exportFileResultService;
    }

    public void setExportFileResultService(IExportFileResultService exportFileResultService) {
        this.exportFileResultService = exportFileResultService;
    }
}
