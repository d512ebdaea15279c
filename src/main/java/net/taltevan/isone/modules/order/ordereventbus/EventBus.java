/*
 * Contract for registering handlers and firing a named event with its context map.
 */
package net.taltevan.isone.modules.order.ordereventbus;

import java.util.Map;

public interface EventBus {
    void registerListener(EventHandler listener);

    void fireEvent(String eventName, Map map) throws Exception;
}
