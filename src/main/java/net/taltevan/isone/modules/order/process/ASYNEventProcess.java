/*
 * Drains the queue of normal-type asynchronous order events in one run per process at a time,
 * guarded by a static flag. run reads optional tuning arguments, pulls events in pages of pullNum,
 * and turns each page into a Runnable. It then hands the list to ASYNThreadManager, which is
 * initialised with the thread settings first. Each Runnable sets the merchant id on its thread,
 * loads the page's orders in bulk and fires each event against its order. It then removes every
 * event in the page and re-registers the failed ones under the improper type.
 */
package net.taltevan.isone.modules.order.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.IASYNEventService;
import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNDealType;
import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNEvent;
import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNThreadParam;
import net.taltevan.isone.modules.order.ordereventbus.impl.ASYNThreadManager;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 异步事件处理程序；
 */
public class ASYNEventProcess {
    /**
     * Read and written only while holding the LOCK_KEY monitor, so a second call made while a run
     * is in progress returns at once.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ASYNEventProcess";

    private static Log log = LogFactory.getLog(ASYNEventProcess.class);

    /**
     * These settings are static, so values loaded from arguments stay in effect for later runs.
     */
    private static int pullNum = 300;// 拉取数量；

    private static int pullPage = 30;// 拉取页数；

    private static int maxThreadNum = 30;// 线程总数；

    private static int coreThreadNum = 5;// 核心线程数；

    private static int threadKeepAliveTime = 60;// 线程保持运行的时间；

    /**
     * Every exit after the flag is set, including the early return on an empty queue, passes
     * through finally, which clears the flag so the next run can start.
     */
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        // 初始化程序参数；
        loadInitParams(args);
        try {
            ASYNDealType dealType = ASYNDealType.normal;
            IASYNEventService asynEventService = IsoneOrderEngine.asynEventService;
            if (asynEventService.emptyEvents(dealType)) {
                return;
            }
            // 计时
            long beginTime = System.currentTimeMillis();
            System.out.println();

            // pullPage is passed as the batch limit, so one run handles at most pullNum times
            // pullPage events, 300 × 30 = 9000 with the defaults.
            List<Runnable> runnableList = new ASYNEventProcess().buildEventRunnable(dealType, getMerId(), pullPage);
            // 初始化线程池的参数；
            ASYNThreadManager.init(buildASYNThreadParam());
            // 开始执行多线程任务；
            ASYNThreadManager.doExecute(runnableList);

            long endTime = System.currentTimeMillis();
            System.out.println("$$$$$$$$$$..........ASYNEventProcess done ...............ok, curMerId == " + getMerId()
                    + "......execute time=" + (endTime - beginTime) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                System.out.println("ASYNEventProcess unlock running state failure.");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Arguments are read in the order pullNum, pullPage, coreThreadNum, maxThreadNum, keep-alive
     * time; with only two arguments the first two are set, the index error is caught, and the rest
     * keep their earlier values.
     */
    private static void loadInitParams(String[] args) {
        if (null == args || args.length <= 0) {
            return;
        }
        try {
            pullNum = Integer.valueOf(args[0]);
            pullPage = Integer.valueOf(args[1]);
            coreThreadNum = Integer.valueOf(args[2]);
            maxThreadNum = Integer.valueOf(args[3]);
            threadKeepAliveTime = Integer.valueOf(args[4]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ufe) {
            ufe.printStackTrace();
        }
    }

    private static ASYNThreadParam buildASYNThreadParam() {
        ASYNThreadParam param = new ASYNThreadParam();
        param.setCoreThreadNum(coreThreadNum);
        param.setMaxThreadNum(maxThreadNum);
        param.setThreadKeepAliveTime(threadKeepAliveTime);
        return param;
    }

    /**
     * Does nothing unless the engine is a SaasPigeonEngine; in that case the id is set both on the
     * engine and in MidThreadLocal.
     */
    private static void setMerId(String curMerId) {
        if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
            ((SaasPigeonEngine) StaticPigeonEngine.pigeon).setCurrentMerchantId(curMerId);
            MidThreadLocal.set(curMerId);
        }
    }

    /**
     * Returns null when the engine is not a SaasPigeonEngine.
     */
    private static String getMerId() {
        if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
            return ((SaasPigeonEngine) StaticPigeonEngine.pigeon).getCurrentMerchantId();
        }
        return null;
    }

    /**
     * All pages are pulled before any Runnable runs and removes events, so the growing offset
     * reads a queue that has not changed. Pulling stops at the queue size read at the start, at
     * the batch limit, at an empty page, or at the first exception; in every case the batches
     * already built are still returned.
     */
    List<Runnable> buildEventRunnable(ASYNDealType dealType, String curMerId, int maxThreadNum) throws Exception {
        IASYNEventService asynEventService = IsoneOrderEngine.asynEventService;
        ISortList sortList = asynEventService.getEventSortList(dealType);
        long eventSize = sortList.getSize();
        if (eventSize <= 0) {
            return new ArrayList<Runnable>();// 不需要执行；
        }

        List<ASYNEvent> eventList = null;// 每次处理任务的列表；
        int startNum = 0;// 当前起始位置；
        int curThreadNum = 0;// 当前线程数；
        List<Runnable> runnableList = new ArrayList<Runnable>(maxThreadNum);
        // The < test admits at most maxThreadNum batches, e.g. 30 batches with the default of
        // 30.
        while (startNum < eventSize && curThreadNum < maxThreadNum) {
            try {
                eventList = asynEventService.pullEvents(dealType, startNum, pullNum);
                if (null == eventList || eventList.size() == 0) {
                    break;
                }
                startNum = startNum + pullNum;
                curThreadNum++;
                runnableList.add(new AsynEventRunnable(curMerId, eventList));
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
        return runnableList;
    }

    /**
     * An inner class, so each instance is tied to the ASYNEventProcess that built it and calls
     * realEventBodyDo on that instance.
     */
    private class AsynEventRunnable implements Runnable {

        private String curMerId;

        private List<ASYNEvent> eventList;

        public AsynEventRunnable(String merId, List<ASYNEvent> asynEventList) {
            this.curMerId = merId;
            this.eventList = asynEventList;
        }

        @Override
        public void run() {
            try {
                // Worker threads start without this run's merchant id, so it must be set before
                // any order lookup.
                ASYNEventProcess.setMerId(curMerId);// 注入商户id到多线程使用；

                realEventBodyDo(eventList);// 内容处理；
            } catch (Exception ex) {
                // Exceptions are only printed, so one failing batch does not stop the other
                // threads.
                ex.printStackTrace();
            }
        }

    }

    private void realEventBodyDo(List<ASYNEvent> eventList) throws Exception {
        int eventSize = eventList.size();
        List<String> orderIdList = new ArrayList<String>(eventSize);
        for (ASYNEvent asynEvent : eventList) {
            orderIdList.add(asynEvent.getOrderId());
        }
        // Orders are loaded in one call; null entries are skipped, and an event whose order is
        // missing gets null as its order object.
        List<JSONObject> orderObjList = IsoneOrderEngine.orderService.getListDataByIds(orderIdList, false);
        Map<String, JSONObject> orderId2ObjMap = new HashMap<String, JSONObject>();
        for (JSONObject jOrder : orderObjList) {
            if (null == jOrder) {
                continue;
            }
            orderId2ObjMap.put(OrderUtil.getOrderId(jOrder), jOrder);
        }

        Map params = null;
        JSONObject jOrder = null;
        List<ASYNEvent> exceptionList = new ArrayList<ASYNEvent>(eventSize);
        for (ASYNEvent asynEvent : eventList) {
            try {
                jOrder = orderId2ObjMap.get(asynEvent.getOrderId());
                params = asynEvent.getParams();
                // Each event's own params map is changed to carry the order; the key is removed
                // again before a failed event is stored.
                params.put("order_object", jOrder);
                IsoneOrderEngine.orderService.doAddOrderAfterEvent(jOrder, asynEvent.getName(), params);
            } catch (Exception ex) {
                ex.printStackTrace();
                asynEvent.setDealInfo(ExceptionUtil.getStackMsg(ex));
                exceptionList.add(asynEvent);
            }
        }

        // TODO:delete list批量删除；
        for (ASYNEvent asynEvent : eventList) {
            IsoneOrderEngine.asynEventService.removeEvent(asynEvent);
        }

        // Failed events carry their stack trace and are registered again as improper rather than
        // normal, the type this job pulls.
        for (ASYNEvent asynEvent : exceptionList) {
            asynEvent.setDealType(ASYNDealType.improper);// 设为异常类型;
            asynEvent.getParams().remove("order_object");
            IsoneOrderEngine.asynEventService.registerEvent(asynEvent);
        }
    }
}
