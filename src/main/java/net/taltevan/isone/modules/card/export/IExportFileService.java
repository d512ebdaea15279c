/*
 * Declares the service that starts exports and reads back their records. The two addExport
 * overloads take either search arguments or a sorted list, the same two sources the builder
 * contracts accept, along with the request, operator and export and file types. The other methods
 * read and save records by export id and page through them with the same filters as the result
 * service, each listing paired with a count method.
 */
package net.taltevan.isone.modules.card.export;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.modules.card.export.bean.ExportFileType;
import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IExportFileService {

    public IPigeonEngine getPigeon() throws Exception;

    public String addExport(HttpServletRequest request, String operatorId, SearchArgs args, ExportType exportType, ExportFileType exportFileType, String operatorName, String operatorObId) throws Exception;

    public String addExport(HttpServletRequest request, String operatorId, ISortList sortList, ExportType exportType, ExportFileType exportFileType, String operatorName, String operatorObId) throws Exception;


    public boolean saveExport(JSONObject exportJSON, String exportId) throws Exception;

    public JSONObject getExport(String exportId) throws Exception;

    public List<JSONObject> getAllExports(ExportType exportType, int fetchCount, int fromPath) throws Exception;

    public long getAllExportSize(ExportType exportType) throws Exception;

    public List<JSONObject> getExports(String operatorId, ExportType exportType, int fetchCount, int fromPath) throws Exception;

    public long getExportSize(String operatorId, ExportType exportType) throws Exception;

    public List<JSONObject> getExportsByTime(String operatorId, Date date, ExportType exportType, int fetchCount, int fromPath) throws Exception;

    public long getExportSizeByTime(String operatorId, Date date, ExportType exportType) throws Exception;
}
