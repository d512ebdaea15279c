/*
 * Dispatches a named event to two kinds of handlers: registrations stored per merchant in the
 * pigeon list and flex-object stores, and EventHandler listeners held in memory by each bus
 * instance. registerExtendedHandler adds the handler id to a per-event list and to a per-merchant
 * list of all handlers, then saves the bean as JSON under that id; unRegisterExtendedHandler
 * removes the id from both lists. fireEvent resets "handlersInfo" in ctx, runs the stored handlers
 * first through fire and runExtendedHandler, then walks the in-memory listeners. The shared ctx
 * map carries the merchant id, the handler trace, and the "msg" and "shouldThrowException" entries
 * that decide how failures propagate.
 */
package net.taltevan.isone.modules.order.ordereventbus.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.ordereventbus.bean.EventHandlerRegistryBean;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;

public class AdvancedEventBus implements EventBus {



    /**
     * A lower priority value runs first, so priority 1 runs before 5. Collections.sort is stable,
     * so handlers with equal priority keep the order in which runExtendedHandler collected them.
     */
    static Comparator<EventHandlerRegistryBean> handlerComparator = new Comparator<EventHandlerRegistryBean>() {
        public int compare(EventHandlerRegistryBean o1, EventHandlerRegistryBean o2) {
            return o1.getPriority() - o2.getPriority();
        }
    };

    /**
     * A blank merchant or event name makes this a silent no-op. The bean is changed in place to
     * carry handlerId and eventName before it is saved. The same (handlerId, handlerId) pair goes
     * into both lists, and unRegisterExtendedHandler builds that same pair to delete it.
     */
    public static void registerExtendedHandler(String merchantId, String eventName, String handlerId,
                                               EventHandlerRegistryBean registry) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(eventName)) {
            return;
        }
        registry.setHandlerId(handlerId);
        registry.setEventName(eventName);
        //保存到list
        SortListObject obj = new SortListObject(handlerId, handlerId);
        IPigeonEngine pigeon = StaticPigeonEngine.pigeon;
        // For merchant "m1" and event "orderSubmit" the key is "m1_evtHandler_orderSubmit", which
        // runExtendedHandler reads back. Registering with the event name "all" writes to
        // "m1_evtHandler_all", and that list is run for every event.
        pigeon.getListFactory().getList(merchantId + "_evtHandler_" + eventName, true).add(obj);

        //保存到所有事件扩展实现的列表
        pigeon.getListFactory().getList(merchantId + "_evtHandlers", true).add(obj);

        //保存事件扩展实现明细到数据库
        pigeon.getFlexObjectFactory().saveBytes(handlerId, Util.beanToJson(registry));
    }

    public static void fire(String eventName, Map ctx) throws Exception {
        runExtendedHandler(eventName, ctx);
    }

    public static List<EventHandlerRegistryBean> getEventHandlers(String merchantId) throws Exception {
        IPigeonEngine pigeon = StaticPigeonEngine.pigeon;
        ISortList list = pigeon.getListFactory().getList(merchantId + "_evtHandlers", true);
        return Util.getObjects(list, 0, -1, EventHandlerRegistryBean.class, pigeon.getFlexObjectFactory());
    }


    public static void unRegisterExtendedHandler(String merchantId, String eventName, String handlerId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(eventName)) {
            return;
        }
        SortListObject obj = new SortListObject(handlerId, handlerId);
        //从事件扩展实现列表中删除
        IPigeonEngine pigeon = StaticPigeonEngine.pigeon;
        pigeon.getListFactory().getList(merchantId + "_evtHandler_" + eventName, true).delete(obj);

        //从所有事件扩展实现的列表中删除
        pigeon.getListFactory().getList(merchantId + "_evtHandlers", true).delete(obj);


    }

    /**
     * The merchant comes from ctx "merchantId", or the default merchant id when that entry is
     * blank. For merchant m1 and event e, handlers are gathered from m1_evtHandler_e,
     * head_merchant_evtHandler_e, m1_evtHandler_all and head_merchant_evtHandler_all in that
     * order, then sorted by priority. The head_merchant lists are skipped when the merchant is
     * head_merchant itself, so its handlers are not loaded twice.
     */
    public static void runExtendedHandler(String eventName, Map ctx) throws Exception {
        String merchantId = (String) ctx.get("merchantId");
        if (StringUtils.isBlank(merchantId)) {
            merchantId = Util.getDefaultMerchantId();
        }
        ISortList sortList;
        IPigeonEngine pigeon = StaticPigeonEngine.pigeon;
        //1. 获取指定事件的处理类
        sortList = pigeon.getListFactory().getList(merchantId + "_evtHandler_" + eventName, true);
        List<EventHandlerRegistryBean> registryBeans = Util.getObjects(sortList, 0, -1, EventHandlerRegistryBean.class, pigeon.getFlexObjectFactory());

        //1.1 获取系统指定事件的处理类
        if (!StringUtils.equals("head_merchant", merchantId)) {
            sortList = pigeon.getListFactory().getList("head_merchant_evtHandler_" + eventName, true);
            registryBeans.addAll(Util.getObjects(sortList, 0, -1, EventHandlerRegistryBean.class, pigeon.getFlexObjectFactory()));
        }

        //2. 获取所有事件的处理类
        sortList = pigeon.getListFactory().getList(merchantId + "_evtHandler_all", true);
        registryBeans.addAll(Util.getObjects(sortList, 0, -1, EventHandlerRegistryBean.class, pigeon.getFlexObjectFactory()));

        //2.1 获取系统所有事件的处理类
        if (!StringUtils.equals("head_merchant", merchantId)) {
            sortList = pigeon.getListFactory().getList("head_merchant_evtHandler_all", true);
            registryBeans.addAll(Util.getObjects(sortList, 0, -1, EventHandlerRegistryBean.class, pigeon.getFlexObjectFactory()));
        }

        //3. 按优先级执行处理类
        Collections.sort(registryBeans, handlerComparator);

        // Each handler runs in its own try block. A failure is logged and the loop goes on, unless
        // the bean's throwException is "true" or ctx "shouldThrowException" is "true"; in those
        // cases the failure is rethrown and the remaining handlers are skipped.
        for (EventHandlerRegistryBean registryBean : registryBeans) {
            long beginTime = System.currentTimeMillis();
            try {
                // A script handler gets ctx under "ctx" in its parameter map, so it shares the
                // same context as the Java handlers. The trace entry is added before the content
                // check, so a missing script still appears in handlersInfo.
                if (StringUtils.equals(registryBean.getType(), "javascript")) {
                    Map paramsMap = new HashMap();
                    paramsMap.put("ctx", ctx);
                    paramsMap.put("appId", registryBean.getAppId());
                    paramsMap.put("pageId", registryBean.getPageId());
                    App app = Is1AppMarketEngine.appPages.getApp(registryBean.getAppId());
                    paramsMap.put("appMd5", app.getMd5());
                    paramsMap.put("merchantId", merchantId);
                    paramsMap.put("eventName", eventName);
                    addHandlerInfo(null, eventName, ctx, "appId=" + registryBean.getAppId() + ",pageId=" + registryBean.getPageId() + ",merchantId=" + merchantId);
                    String content = Is1AppMarketEngine.appPages.getProgramContent(app.getMd5(), registryBean.getPageId());
                    if (!StringUtils.isBlank(content)) {
                        Is1AppMarketEngine.pageExecutor.execScript(
                                content,
                                paramsMap,
                                registryBean.getAppId() + "/" + registryBean.getPageId() + ".js"
                        );
                    } else {
                        System.out.println("AdvancedEventBus.......需要运行的jsx不存在,appId=" + registryBean.getAppId() + ",pageId=" + registryBean.getPageId());
                        continue;
                    }

                } else {
                    // A Java handler is created anew on every fire through its no-arg constructor,
                    // and the value onEvent returns is ignored here. Types other than "javascript"
                    // and "java" are skipped without a trace entry.
                    if (StringUtils.equals(registryBean.getType(), "java")) {
                        Class<EventHandler> klass = (Class<EventHandler>) Class.forName(registryBean.getClassName());
                        EventHandler handler = klass.newInstance();
                        addHandlerInfo(handler, eventName, ctx, null);
                        handler.onEvent(eventName, ctx);
                    }
                }
            } catch (Exception e) {
                long endTime = System.currentTimeMillis();
                System.out.println(",time=" + (endTime - beginTime));
                e.printStackTrace();

                /*
                 如果这里要抛出异常,后面的handler不再运行
                */
                if (StringUtils.equals(registryBean.getThrowException(), "true")) {
                    Object msg = ctx.get("msg");
                    if (null == msg || StringUtils.isBlank(msg.toString())) {
                        throw new Exception(e.getMessage());
                    } else {
                        throw new Exception(msg.toString());
                    }
                }

                /*
                    如果这里不用抛出异常, 但处理类中发生异常,后面的handler不再运行
                */
                String shouldThrowException = (String) ctx.get("shouldThrowException");
                if (StringUtils.equalsIgnoreCase(shouldThrowException, "true")) {
                    throw new Exception(e.getMessage());
                }
            }
        }
    }


    /**
     * The list is created lazily in ctx. When extra is blank the handler's class name is used, so
     * handler must be non-null; the script path passes a null handler together with a non-blank
     * extra, giving an entry such as "eventName=e,appId=a,pageId=p,merchantId=m1".
     */
    private static void addHandlerInfo(EventHandler handler, String eventName, Map ctx, String extra) {
        //记录每个事件调用的Handler类型供后面使用
        List<String> handlersInfo = (List<String>) ctx.get("handlersInfo");

        if (null == handlersInfo) {
            handlersInfo = new ArrayList<String>();
            ctx.put("handlersInfo", handlersInfo);
        }
        if (StringUtils.isBlank(extra)) {
            handlersInfo.add("eventName=" + eventName + ",handler=" + handler.getClass().getName());
        } else {
            handlersInfo.add("eventName=" + eventName + "," + extra);
        }
    }

    /**
     * Held in a Vector, but setEventHandlerList can replace it with any list.
     */
    private List<EventHandler> eventHandlerList = new Vector<EventHandler>();


    public void fireEvent(String eventName, Map ctx) throws Exception {


        // Replacing the list drops trace entries from earlier fires that used the same ctx. Stored
        // handlers run before the in-memory listeners.
        ctx.put("handlersInfo", new ArrayList<String>());

        //新的可以通过扩展实现的注册: 首先运行
        fire(eventName, ctx);

        //处理类返回2时,后面的处理类不再运行
        int re = 0;
        for (Object obj : eventHandlerList) {
            EventHandler handler = (EventHandler) obj;
            // getEventName may hold comma-separated names. Only the whole string is trimmed, so in
            // "a, b" the second name is " b" and does not match "b".
            String[] eventNames = handler.getEventName().trim().split(",");
            for (String name : eventNames) {
                if (name.equals(eventName)) {
                    ctx.put("curActionEventName", eventName);
                    addHandlerInfo(handler, eventName, ctx, null);

                    // An exception here is not caught, so it stops the loop and reaches the
                    // caller.
                    re = handler.onEvent(eventName, ctx);
                    break;
                }
            }

            // A return of 2 stops all later listeners. Any other value is turned into 1, and the
            // loop continues; for example, 0 from handler A still lets handler B run. A listener
            // that does not match leaves re unchanged.
            if (re != 1) {
                if (re == 2) {
                    break;
                } else {
                    re = 1;
                }
            }
        }
    }

    public void registerListener(EventHandler handler) {
        eventHandlerList.add(handler);
    }

    public void setEventHandlerList(List eventHandlerList) {
        this.eventHandlerList = eventHandlerList;
    }

    public List getEventHandlerList() {
        return this.eventHandlerList;
    }

}
