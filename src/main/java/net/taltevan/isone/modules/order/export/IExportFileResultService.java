/*
 * Stores export records as JSON objects and lists them, either all or per mid and optionally by
 * time. Listings are paged by start and limit, with matching size counts for computing pages. The
 * constants are the values written to an export's state field. ExportResultUtil writes
 * FINISH_FAILURE when noting an error and writes any state string passed to it.
 */
package net.taltevan.isone.modules.order.export;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.order.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.json.JSONObject;

public interface IExportFileResultService {
    /**
     * State codes are strings, so compare them with equals; their numeric values do not follow
     * progress order.
     */
    public static final String FINISH_SUCCESS = "2";
    public static final String FINISH_FAILURE = "0";
    public static final String FINISH_DOING = "1";
    public static final String FINISH_STOP = "4";

    public IPigeonEngine getPigeon() throws Exception;

    public String addExport(JSONObject jExport, ExportType exportType, String mid, String operatorId) throws Exception;

    public JSONObject getExport(String exportId) throws Exception;

    public boolean saveExport(JSONObject jExport, String operatorId) throws Exception;

    public List<JSONObject> getAllExports(ExportType exportType, int start, int limit) throws Exception;

    public long getAllExportSize(ExportType exportType) throws Exception;

    public List<JSONObject> getExports(String mid, ExportType exportType, int start, int limit) throws Exception;

    public long getExportSize(String mid, ExportType exportType) throws Exception;

    public List<JSONObject> getExportsByTime(String mid, Date time,ExportType exportType, int start, int limit) throws Exception;

    public long getExportSizeByTime(String mid, Date time, ExportType exportType) throws Exception;

}
