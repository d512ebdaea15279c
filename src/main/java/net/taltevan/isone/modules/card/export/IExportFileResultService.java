/*
 * Declares storage for export task records held as JSON objects. A record is created from
 * conditions, export type and operator, and is read and saved by export id. Records can be paged
 * for all operators, for one operator, or for one operator from a date, and each of these listings
 * has a matching count method. The FINISH_ constants are state codes, and the card export jobs
 * write FINISH_SUCCESS when a file is done.
 */
package net.taltevan.isone.modules.card.export;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.json.JSONObject;

/**
 * 导出任务记录接口
 */
public interface IExportFileResultService {
    /**
     * Recorded by the card export jobs through ExportResultUtil once every batch has been written.
     */
    public static final String FINISH_SUCCESS = "2";
    public static final String FINISH_FAILURE = "0";
    public static final String FINISH_DOING = "1";
    public static final String FINISH_STOP = "4";

    public IPigeonEngine getPigeon() throws Exception;

    public String addExport(JSONObject conJsonObject, ExportType exportType, String operatorId, String operatorName) throws Exception;

    public JSONObject getExport(String exportId) throws Exception;

    public boolean saveExport(JSONObject exportJSON, String exportId) throws Exception;

    public List<JSONObject> getAllExports(ExportType exportType, int fetchCount, int fromPath) throws Exception;

    public long getAllExportSize(ExportType exportType) throws Exception;

    public List<JSONObject> getExports(String operatorId, ExportType exportType, int fetchCount, int fromPath) throws Exception;

    public long getExportSize(String operatorId, ExportType exportType) throws Exception;

    public List<JSONObject> getExportsByTime(String operatorId, Date date, ExportType exportType, int fetchCount, int fromPath) throws Exception;

    public long getExportSizeByTime(String operatorId, Date date, ExportType exportType) throws Exception;
}
