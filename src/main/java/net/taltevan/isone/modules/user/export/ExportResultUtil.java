/*
 * Updates fields of a stored export record: each method loads it via userExportService.getExport,
 * changes one or two fields and saves it back as user "u_0". All methods are static synchronized
 * on the class, so within one JVM their read-modify-write cycles cannot interleave. A missing
 * record is ignored, and any exception is printed and swallowed, so callers never see a failure.
 */
package net.taltevan.isone.modules.user.export;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

public class ExportResultUtil {

    /**
     * 即记录异常信息,并结束导出
     *
     * @param exportId
     * @param errMsg
     */
    public static synchronized void noteExportErrMsg(String exportId, String errMsg) {
        try {
            JSONObject jExport = IsoneModulesEngine.userExportService.getExport(exportId);
            if (jExport != null) {
                jExport.put("errMsg", errMsg);
                jExport.put("state", IExportFileResultService.FINISH_FAILURE);
                IsoneModulesEngine.userExportService.saveExport(jExport, "u_0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void noteExportState(String exportId, String state) {
        try {
            JSONObject jExport = IsoneModulesEngine.userExportService.getExport(exportId);
            if (jExport != null) {
                jExport.put("state", state);
                IsoneModulesEngine.userExportService.saveExport(jExport, "u_0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 导出数量计数
     *
     * @param exportId 导出ID
     * @param increasedNumb 已导出的数量
     */
    public static synchronized void noteExportExpNumb(String exportId, int increasedNumb) {
        try {
            JSONObject jExport = IsoneModulesEngine.userExportService.getExport(exportId);
            if (jExport != null) {
                // A missing expNumb reads as 0, so a first call with 50 stores 50 and a second
                // with 30 stores 80.
                int oldExpNumb = jExport.optInt("expNumb");
                // 已导出数量自增
                jExport.put("expNumb", oldExpNumb + increasedNumb);
                IsoneModulesEngine.userExportService.saveExport(jExport, "u_0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
