/*
 * Routes an order class name and a context map to one of several event buses held as static fields
 * on IsoneOrderEngine. There is one bus per order phase (placing, after placing, failure, closing)
 * and per order kind (plain, barter, voucher, virtual, movie). Each synchronous method only picks
 * its bus and calls fireEvent on it, so the bus field must be set on the engine before any call;
 * an unset field makes the call throw NullPointerException. The asynchronous method instead builds
 * an ASYNEvent from the order and registers it with the engine's asynchronous event service.
 */
package net.taltevan.isone.modules.order;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;
import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNEvent;

import org.json.JSONObject;

public class OrderEventBusUtils {
    /**
     * Uses the general order bus; orderClass and ctx go to fireEvent unchanged, and any exception
     * from the bus or its handlers reaches the caller.
     */
    public static void doEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.orderEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddOrderEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addOrderEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddOrderAfterEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addOrderAfterEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    /**
     * Fired on the general add-order failure bus; barter and virtual orders have no failure method
     * here.
     */
    public static void doAddOrderFailureEvents(String orderClass, Map ctx) throws Exception {

        EventBus eventBus = IsoneOrderEngine.addOrderFailureEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddBarterOrderEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addBarterOrderEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddVoucherOrderEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addVoucherOrderEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddVoucherOrderAfterEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addVoucherOrderAfterEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddVoucherOrderFailureEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addVoucherOrderFailureEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddVirtualOrderEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addVirtualOrderEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddVirtualOrderAfterEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addVirtualOrderAfterEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddMovieOrderEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addMovieOrderEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddMovieOrderAfterEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addMovieOrderAfterEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    public static void doAddMovieOrderFailureEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.addMovieOrderFailureEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }


    public static void doCloseOrderEvents(String orderClass, Map ctx) throws Exception {
        EventBus eventBus = IsoneOrderEngine.closeOrderEventBus;
        eventBus.fireEvent(orderClass, ctx);
    }

    /**
     * Takes order id, seller id and order type from jOrder and attaches ctx itself as the event
     * parameters. The "order_object" entry is removed before registration, so the order JSON is
     * not in the map while the event is built and registered.
     */
    public static void doAddOrderASYNEvents(String name, JSONObject jOrder, Map ctx) throws Exception {
        ctx.remove("order_object");
        ASYNEvent asynEvent = new ASYNEvent();
        asynEvent.setOrderId(OrderUtil.getOrderId(jOrder));
        asynEvent.setMerId(OrderUtil.getSellerId(jOrder));
        asynEvent.setOrderType(OrderUtil.getOrderType(jOrder));
        asynEvent.setName(name);
        asynEvent.setParams(ctx);
        IsoneOrderEngine.asynEventService.registerEvent(asynEvent);
        // Afterwards the map always holds jOrder under this key, even if it held another value
        // before. If registerEvent throws, this line is skipped and the key stays absent.
        ctx.put("order_object", jOrder);
    }
}
