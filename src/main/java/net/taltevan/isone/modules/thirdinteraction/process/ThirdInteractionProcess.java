/*
 * Walks two queues of pending pushes, users first and then orders. Each queued object id goes to
 * ThirdInteractionHelper, and the result decides whether the entry is removed or a failure log is
 * recorded through IsoneModulesEngine.callThirdService. A static flag guarded by LOCK_KEY lets
 * only one run go ahead at a time; an overlapping call returns at once. Each push catches its own
 * exceptions, so a failure in the user push does not stop the order push.
 */
package net.taltevan.isone.modules.thirdinteraction.process;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.thirdinteraction.bean.InteractionLog;
import net.taltevan.isone.modules.thirdinteraction.bean.executeTimeBean.OrderInfoBean;
import net.taltevan.isone.modules.thirdinteraction.bean.executeTimeBean.UserInfoBean;
import net.taltevan.isone.modules.thirdinteraction.service.ThirdInteractionHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 将用户信息和订单信息推送到第三方系统
 */
@Deprecated
public class ThirdInteractionProcess {

    /**
     * Inside this class it is read and written only within synchronized blocks on LOCK_KEY, so the
     * check-and-set in run cannot let two callers in together.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ThirdInteractionProcess";
    private static Log log = LogFactory.getLog(ThirdInteractionProcess.class);

    /**
     * Sets isRunning before either push and clears it in finally, so the flag resets even if a
     * push throws; a caller that finds it set returns at once and does no work.
     */
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            execUserInfoToSend();
            execOrderInfoToSend();
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    //执行用户注册信息推送
    private static void execUserInfoToSend() {
        try {
            IQueueService queueService = null;
            if (queueService != null && !queueService.isQueEmpty()) {
                ISortList iSortList = queueService.getList();
                int totalCount = (int) iSortList.getSize();
                int start = 0;
                int limit = 10; //从队列里面每次只获取10条用户信息
                // With fewer than ten entries the window shrinks to the queue size, so 4 entries
                // give a limit of 4; the limit then stays fixed for every later window.
                if (totalCount < limit) {
                    limit = totalCount;
                }
                String objId = null;
                UserInfoBean userInfo = null;
                int currCount = 0;
                // The loop ends when a window comes back empty, which happens once start has
                // passed every entry still kept in the queue.
                do {
                    List<SortListObject> lists = iSortList.getRange(start, limit);
                    currCount = lists.size();
                    if (currCount == 0) { //若队列里面队列为0说明已经发送完毕了,退出当前方法执行
                        return;
                    }
                    start += currCount; // 将start延后
                    for (SortListObject listObject : lists) {
                        try {
                            objId = listObject.getObjid();
                            userInfo = ThirdInteractionHelper.userInfoHandle(objId);
                            // A null result removes the entry; any other result keeps it queued
                            // and records a failure log with status "0" and type objType_user.
                            if (userInfo == null) {
                                iSortList.delete(listObject);
                                // start drops by one for each removal, so it counts only the
                                // entries still ahead of the next window: a window of 10 with 3
                                // removals leaves start at 7, which equals the 7 entries kept.
                                start--;//将start前移
                            } else {
                                //代表发送失败了,将信息和原因保存到log队列
                                InteractionLog logs = new InteractionLog();
                                logs.setObjId(objId);
                                logs.setObjType("objType_user");
                                logs.setStatus("0");
                                logs.setReason("失败原因");
                                logs.setCreateTime(new Date());
                                IsoneModulesEngine.callThirdService.addInteractionLog(logs);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Here a throw drops the entry after saving a failure log. In the order
                            // push, a throw leaves the entry in place.
                            InteractionLog errLog = new InteractionLog();
                            errLog.setObjId(listObject.getObjid());
                            errLog.setObjType("objType_user");
                            errLog.setStatus("0");
                            errLog.setReason("失败原因");
                            errLog.setCreateTime(new Date());
                            IsoneModulesEngine.callThirdService.addInteractionLog(errLog);
                            iSortList.delete(listObject);
                            start--;//将start前移
                        }
                    }
                } while (currCount > 0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //执行订单信息推送
    private static void execOrderInfoToSend() {
        try {
            ISortList iSortList = IsoneModulesEngine.addOrderToThirdCRMService.getList();
            int totalCount = (int) iSortList.getSize();
            // An empty queue returns before any window is read, which also keeps limit from being
            // clamped to zero below.
            if (totalCount == 0) {
                return;
            }
            int start = 0;
            int limit = 10; //从队列里面每次只获取10条订单信息
            // Same clamping as in the user push: fewer than ten entries set limit to the queue
            // size.
            if (totalCount < limit) {
                limit = totalCount;
            }
            String objId = null;
            OrderInfoBean orderInfoBean = null;
            int currCount = 0;
            do {
                List<SortListObject> lists = iSortList.getRange(start, limit);
                currCount = lists.size();
                if (currCount == 0) { //若队列里面队列为0说明已经发送完毕了,退出当前方法执行
                    return;
                }
                start += currCount; // 将start延后
                for (SortListObject listObject : lists) {
                    try {
                        objId = listObject.getObjid();
                        orderInfoBean = ThirdInteractionHelper.orderInfoHandle(objId);
                        // Same rule as in the user push: null removes the entry and steps start
                        // back; a non-null result keeps the entry and logs a failure with type
                        // objType_order.
                        if (orderInfoBean == null) {
                            iSortList.delete(listObject);
                            start--;//将start前移
                        } else {
                            //代表发送失败了,将信息和原因保存到log队列
                            InteractionLog logs = new InteractionLog();
                            logs.setObjId(objId);
                            logs.setObjType("objType_order");
                            logs.setStatus("0");
                            logs.setReason("失败原因");
                            logs.setCreateTime(new Date());
                            IsoneModulesEngine.callThirdService.addInteractionLog(logs);
                        }
                    } catch (Exception e) {
                        // A thrown exception only prints the stack trace; no failure log is
                        // written and start is not stepped back, so later windows move past the
                        // entry.
                        e.printStackTrace();
                    }
                }
            } while (currCount > 0);
        } catch (Exception e) {
            // Catches failures from getList, getSize or getRange, so the method returns to run
            // quietly instead of throwing.
            e.printStackTrace();
        }
    }

}
