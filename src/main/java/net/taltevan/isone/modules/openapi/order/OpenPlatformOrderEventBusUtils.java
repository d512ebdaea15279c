package net.taltevan.isone.modules.openapi.order;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOpenPlatformEngine;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;

/**
 * @ClassName: OpenPlatformOrderEventBusUtils
 * @Description: 第三方平台订单事件触发工具类
 */
public class OpenPlatformOrderEventBusUtils {


    /**
     * 执行添加到本地商城订单事件触发器
     * @param eventName
     * @param ctx
     * @throws Exception
     */
    public static void doAddTaobaoCommonOrderEvents(String eventName, Map ctx) throws Exception {
        // Each method only picks a bus and forwards eventName and ctx. Exceptions from the
        // handlers reach the caller.
        EventBus eventBus = IsoneOpenPlatformEngine.taobaoCommonAddOrderEventBus;
        eventBus.fireEvent(eventName, ctx);
    }

    /**
     * 执行添加到本地商城订单后事件触发器
     * @param eventName
     * @param ctx
     * @throws Exception
     */
    public static void doAddTaobaoCommonOrderAfterEvents(String eventName, Map ctx) throws Exception {
        // Handlers on this bus run after the order has been added to the local mall.
        EventBus eventBus = IsoneOpenPlatformEngine.taobaoCommonAddOrderAfterEventBus;
        eventBus.fireEvent(eventName, ctx);
    }


    /**
     * 执行添加到本地商城订单失败后事件触发器
     * @param eventName
     * @param ctx
     * @throws Exception
     */
    public static void doAddTaobaoCommonOrderFailureEvents(String eventName, Map ctx) throws Exception {
        // Handlers on this bus run after adding the order to the local mall has failed.
        EventBus eventBus = IsoneOpenPlatformEngine.taobaoCommonAddOrderFailureEventBus;
        eventBus.fireEvent(eventName, ctx);
    }


    /**
     * 执行添加到本地商城订单事件触发器
     * @param eventName
     * @param ctx
     * @throws Exception
     */
    public static void doAddJingdongCommonOrderEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOpenPlatformEngine.jingdongCommonAddOrderEventBus;
        eventBus.fireEvent(eventName, ctx);
    }

    /**
     * 执行添加到本地商城订单后事件触发器
     * @param eventName
     * @param ctx
     * @throws Exception
     */
    public static void doAddJingdongCommonOrderAfterEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOpenPlatformEngine.jingdongCommonAddOrderAfterEventBus;
        eventBus.fireEvent(eventName, ctx);
    }


    /**
     * 执行添加到本地商城订单失败后事件触发器
     * @param eventName
     * @param ctx
     * @throws Exception
     */
    public static void doAddJingdongCommonOrderFailureEvents(String eventName, Map ctx) throws Exception {
        EventBus eventBus = IsoneOpenPlatformEngine.jingdongCommonAddOrderFailureEventBus;
        eventBus.fireEvent(eventName, ctx);
    }

}
