/*
 * Fires an after-sales event by name, passing the caller's context map, on one of five static
 * EventBus fields of IsoneOrderEngine. Each method uses its own bus and is otherwise identical, so
 * choosing a method chooses the bus. Nothing catches here, so any exception from fireEvent goes to
 * the caller.
 */
package net.taltevan.isone.modules.order.afterservice;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;

public class AfterSaleEventBusUtils {
    public static void doUpdateAfterOrderCertifyStateEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.updateAfterOrderCertifyStateEventBus;
        eventBus.fireEvent(eventName, ctx);
    }

    public static void doUpdateRefundOrderCertifyStateEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.updateRefundOrderCertifyStateEventBus;
        eventBus.fireEvent(eventName, ctx);
    }

    public static void doUpdateRefundOrderRefundStateEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.updateRefundOrderRefundStateEventBus;
        eventBus.fireEvent(eventName, ctx);
    }

    public static void doFrontEndBeforeAddReturnOrderEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.frontEndBeforeAddReturnOrderEventBus;
        eventBus.fireEvent(eventName, ctx);
    }
    
    public static void doAfterUpdateAfterOrderEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.afterUpdateAfterOrderEventBus;
        eventBus.fireEvent(eventName, ctx);
    }
}
