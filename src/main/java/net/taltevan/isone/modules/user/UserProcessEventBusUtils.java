/*
 * Fires a named event with its context map on the shared userProcessEventBus held by
 * IsoneModulesEngine.
 */
package net.taltevan.isone.modules.user;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;

public class UserProcessEventBusUtils {
	public static void doUserProcessEvents(String eventName, Map ctx) throws Exception {
		EventBus eventBus = IsoneModulesEngine.userProcessEventBus;
		eventBus.fireEvent(eventName, ctx);
	}
}
