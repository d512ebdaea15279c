/*
 * Exposes the interaction, data-send queue, API app and inventory rollback services as public
 * static fields. Instance setters copy their arguments into those fields, so any instance
 * configures the values every caller sees. Getters exist only for the two rollback fields and also
 * read the static fields. All fields stay null until their setters run.
 */
package net.taltevan.isone.modules;

import net.taltevan.isone.modules.apiApp.IApiAppService;
import net.taltevan.isone.modules.interaction.IInteractionService;
import net.taltevan.isone.modules.interaction.msgque.IDataSendQueueService;
import net.taltevan.isone.modules.interaction.rollback.IInventoryRollback;

public class IsoneInteractionEngine {

    public static IInteractionService interactionService;

    public static IDataSendQueueService dataSendQueueService;

    public static IApiAppService apiAppService;

    /**
     * Both rollback fields share the IInventoryRollback type and are set separately, so callers
     * choose between two implementations by field.
     */
    public static IInventoryRollback erpInventoryRollback;

    public static IInventoryRollback localInventoryRollback;

    public void setApiAppService(IApiAppService apiAppService) {
        IsoneInteractionEngine.apiAppService = apiAppService;
    }

    public void setInteractionService(IInteractionService interactionService) {
        IsoneInteractionEngine.interactionService = interactionService;
    }

    public void setDataSendQueueService(IDataSendQueueService dataSendQueueService) {
        IsoneInteractionEngine.dataSendQueueService = dataSendQueueService;
    }

    /**
     * Returns the shared static value, identical for every instance, not a per-instance copy.
     */
    public IInventoryRollback getErpInventoryRollback() {
        return erpInventoryRollback;
    }

    /**
     * Overwrites the shared field for all users of the class.
     */
    public void setErpInventoryRollback(IInventoryRollback erpInventoryRollback) {
        IsoneInteractionEngine.erpInventoryRollback = erpInventoryRollback;
    }

    public IInventoryRollback getLocalInventoryRollback() {
        return localInventoryRollback;
    }

    public void setLocalInventoryRollback(IInventoryRollback localInventoryRollback) {
        IsoneInteractionEngine.localInventoryRollback = localInventoryRollback;
    }
}
