package net.taltevan.thirdinterface.taifu;

import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

/**
 * Writes the ERP docking's messages to the third-party interface log, under the module
 * "TaiFu_ERP" with the log type as action.
 */
public class CreateLog {

    /**
     * A message that cannot be logged is printed instead, so logging never breaks the docking.
     */
    public static void saveLog(String logType, String logInfo) {
        try {
            IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "TaiFu_ERP", logType, "TaiFu ERP", logInfo);
        } catch (Exception e) {
            System.out.println("TaiFu_ERP " + logType + ": " + logInfo);
            e.printStackTrace();
        }
    }
}
