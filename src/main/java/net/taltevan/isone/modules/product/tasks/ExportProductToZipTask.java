/*
 * Runs a product detail export in the background. addTaskQueue stores the search parameters as a
 * JSON string on a new task and submits it to the slow task runner to run at once. exec later
 * parses that string back and reads the temp path and default image URL from the head merchant's
 * product arguments. It then calls ExportProductToZipUtil.doExportProduct and records the returned
 * file id in the merchant's export file list. The task's only state is that parameter string,
 * which init sets and getParams returns.
 */
package net.taltevan.isone.modules.product.tasks;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.product.productexport.ExportProductToZipUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步导出商品明细数据包
 */
public class ExportProductToZipTask implements ITask {
    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    /**
     * Null parameters are ignored; otherwise the JSON is turned into a string here because the
     * task keeps only a string.
     */
    public static void addTaskQueue(JSONObject jSearchParams) throws Exception {
        if (jSearchParams == null)
            return;
        long execTime = System.currentTimeMillis();//立即
        ExportProductToZipTask task = new ExportProductToZipTask();
        task.init(jSearchParams.toString());
        IsoneJobsEngine.slowTaskRunner.submit(task, execTime);
    }

    @Override
    public void exec() throws Exception {
        JSONObject jSearchParams = null;
        try {
            // Unparseable parameters leave jSearchParams null, and the task ends without exporting
            // or recording anything.
            jSearchParams = new JSONObject(params);
        } catch (JSONException e) {
        }
        if (jSearchParams == null)
            return;
        String merchantId = jSearchParams.optString("merchantId");
        String columnId = jSearchParams.optString("columnId");
        String outputFile = jSearchParams.optString("outputFile");
        String page = jSearchParams.optString("page");
        String page_limit = jSearchParams.optString("page_limit");
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId))
            return;
        // Defaults are page 1 and 100000 rows; a non-numeric page or page_limit makes parseInt
        // throw out of exec.
        int curPage = 1;
        int limit = 100000;
        if (StringUtils.isNotBlank(page)) {
            curPage = Integer.parseInt(page);
        }
        if (StringUtils.isNotBlank(page_limit)) {
            limit = Integer.parseInt(page_limit);
        }
        long sysTime = System.currentTimeMillis();
        // Without a name, the timestamp formatted by DateUtil.getLongDate is used; a given name
        // has every ".zip" occurrence removed, so "goods.zip" is recorded as "goods".
        if (StringUtils.isBlank(outputFile)) {
            outputFile = DateUtil.getLongDate(sysTime);
        } else {
            outputFile = outputFile.replace(".zip", "");
        }
        JSONObject jProductArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "c_argument_product");
        String rootDir = SysArgumentUtil.getStringValue(jProductArgument, "productDataPacketExportTempPath");
        String contentImageDefaultUrl = SysArgumentUtil.getStringValue(jProductArgument, "contentImageDefaultUrl");
        // With no temp path configured, nothing is exported.
        if (StringUtils.isBlank(rootDir))
            return;
        JSONObject jConfig = new JSONObject();
        jConfig.put("rootDir", rootDir);
        jConfig.put("contentImageDefaultUrl", contentImageDefaultUrl);
        jConfig.put("isUploadZipToFileSystem", true);
        //导出文件
        JSONObject jResult = ExportProductToZipUtil.doExportProduct(merchantId, columnId, jConfig, jSearchParams, curPage, limit);

        // The record is filed under the export type product_xls and carries the same timestamp
        // used for the default name.
        JSONObject fileObject = new JSONObject();
        fileObject.put("fileName", outputFile);
        fileObject.put("createTime", String.valueOf(sysTime));
        fileObject.put("fileId", jResult.optString("fileId"));
        String export_file_type = "product_xls";
        IsoneBaseEngine.exportFileService.addExportFile(merchantId, export_file_type, fileObject);
    }

}
