/*
 * Hands an event name and its context map to the shared account-update event bus; any exception
 * from firing reaches the caller.
 */
package net.taltevan.isone.modules.account;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;

public class AccountUpdateEventBusUtils {

    public static void doAccountUpdateEvents(String eventName, Map ctx) throws Exception{
        EventBus eventBus = IsoneModulesEngine.accountUpdateEventBus;
        eventBus.fireEvent(eventName,ctx);
    }

}
