/*
 * Front end for order exports. One addExport overload takes order search arguments and the other a
 * labels string; both also take an export type, a file type, a name, an operator and the columns
 * to export, and return a string. The remaining methods read, save, page and count export records,
 * with the same signatures as IExportFileResultService.
 */
package net.taltevan.isone.modules.order.export;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.modules.order.export.bean.ExportFileType;
import net.taltevan.isone.modules.order.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IExportFileService {

    public IPigeonEngine getPigeon() throws Exception;

    /**
     * The two overloads differ in their source argument, OrderSearchArgs here and a labels string
     * in the next, and in parameter order.
     */
    public String addExport(HttpServletRequest request, String mid, OrderSearchArgs searchArgs, ExportType exportType, ExportFileType exportFileType, String exportName, String operatorId, JSONArray columns) throws Exception;

    public String addExport(HttpServletRequest request, String mid, ExportType exportType, ExportFileType exportFileType, String labels, String exportName, String operatorId, JSONArray columns) throws Exception;

    public boolean saveExport(JSONObject jExport, String operatorId) throws Exception;

    public JSONObject getExport(String exportId) throws Exception;

    /**
     * Paged listings take start and limit, and each has a size method taking the same filter
     * arguments, so page counts can be computed.
     */
    public List<JSONObject> getAllExports(ExportType exportType, int start, int limit) throws Exception;

    public long getAllExportSize(ExportType exportType) throws Exception;

    public List<JSONObject> getExports(String mid, ExportType exportType, int start, int limit) throws Exception;

    public long getExportSize(String mid, ExportType exportType) throws Exception;

    /**
     * Pair with getExportSizeByTime, using the same mid, time and type, to page through a
     * time-filtered listing.
     */
    public List<JSONObject> getExportsByTime(String mid, Date time, ExportType exportType, int start, int limit) throws Exception;

    public long getExportSizeByTime(String mid, Date time, ExportType exportType) throws Exception;

}
