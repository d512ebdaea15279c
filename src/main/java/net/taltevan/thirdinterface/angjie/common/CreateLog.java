package net.taltevan.thirdinterface.angjie.common;

import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

/**
 * Writes the AngJie ERP docking's messages to the third-party interface log, under the module
 * "AngJie_ERP" with the log type as action.
 */
public class CreateLog {

    /**
     * A message that cannot be logged is printed instead, so logging never breaks the docking.
     */
    public static void saveLog(String logType, String logInfo) {
        try {
            IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "AngJie_ERP", logType, "昂捷ERP", logInfo);
        } catch (Exception e) {
            System.out.println("AngJie_ERP " + logType + ": " + logInfo);
            e.printStackTrace();
        }
    }
}
