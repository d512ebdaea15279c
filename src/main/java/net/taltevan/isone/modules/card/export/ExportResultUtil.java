/*
 * Records an export's progress on its stored export record. Each method loads the record by id,
 * changes it, and saves it as user u_0. A missing record is ignored, and any exception is printed
 * and not passed on.
 */
package net.taltevan.isone.modules.card.export;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

/**
 * 记录导出结果信息
 */
public class ExportResultUtil {

    public static void noteExportErrMsg(String exportId, String errMsg){
        try {
            JSONObject jExport = IsoneModulesEngine.cardService.getExport(exportId);
            if (jExport != null) {
                jExport.put("errMsg", errMsg);
                // An error message always marks the export as FINISH_FAILURE.
                jExport.put("state", IExportFileResultService.FINISH_FAILURE);
                IsoneModulesEngine.cardService.saveExport(jExport, "u_0");
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public static void noteExportState(String exportId, String state ) {
        try {
            JSONObject jExport = IsoneModulesEngine.cardService.getExport(exportId);
            if (jExport != null) {
                jExport.put("state", state);
                IsoneModulesEngine.cardService.saveExport(jExport, "u_0");
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronizing on the class serializes the read, add and save within this process. Two
     * callers adding 3 and 5 to a count of 10 end at 18 rather than 13 or 15.
     */
    public static synchronized void noteExportExpNumb(String exportId, int increasedNumb ) {
        try {
            JSONObject jExport = IsoneModulesEngine.cardService.getExport(exportId);
            if (jExport != null) {
                int oldExpNumb = jExport.optInt("expNumb");
                jExport.put("expNumb", (oldExpNumb + increasedNumb));
                IsoneModulesEngine.cardService.saveExport(jExport, "u_0");
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
