/*
 * Records export progress by loading the export record from IsoneOrderEngine.exportService,
 * changing fields, and saving it back with operator id "u_0". Each method does nothing when the
 * record is missing, and prints any exception instead of throwing it.
 */
package net.taltevan.isone.modules.order.export;

import net.taltevan.isone.modules.IsoneOrderEngine;

import org.json.JSONObject;

public class ExportResultUtil {

    public static void noteExportErrMsg(String exportId, String errMsg) {
        try {
            JSONObject jExport = IsoneOrderEngine.exportService.getExport(exportId);
            if (jExport != null) {
                jExport.put("errMsg", errMsg);
                // A failure note both stores the message and moves the state to FINISH_FAILURE in
                // the same save.
                jExport.put("state", IExportFileResultService.FINISH_FAILURE);
                IsoneOrderEngine.exportService.saveExport(jExport, "u_0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void noteExportState(String exportId, String state) {
        try {
            JSONObject jExport = IsoneOrderEngine.exportService.getExport(exportId);
            if (jExport != null) {
                jExport.put("state", state);
                IsoneOrderEngine.exportService.saveExport(jExport, "u_0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two calls in this process cannot interleave their read and save of the
     * count. optInt treats a missing count as 0: an absent expNumb plus 5 saves 5, and a later
     * call with 3 saves 8.
     */
    public static synchronized void noteExportExpNumb(String exportId, int increasedNumb) {
        try {
            JSONObject jExport = IsoneOrderEngine.exportService.getExport(exportId);
            if (jExport != null) {
                int oldExpNumb = jExport.optInt("expNumb");
                jExport.put("expNumb", oldExpNumb + increasedNumb);
                IsoneOrderEngine.exportService.saveExport(jExport, "u_0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
