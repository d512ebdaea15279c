/*
 * Closes orders whose payment deadline has passed by moving their process state to p111, reading a
 * sorted order list page by page. doSubList loads each page's orders in one batch through
 * getOrderId2ObjMap and drops entries that checkOrderInfo rejects. It takes the deadline from the
 * order's end-pay time, or else from a per-type close time cached in the caller's map. doUpdate
 * performs and logs each close, and only a successful close is recorded and passed to
 * doNoticeTrigger. Processed entries are removed from the list only after every page has been
 * read.
 */
package net.taltevan.isone.modules.order.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderAutoCloseProcess {
    public static boolean isRunning = false;

    /**
     * Filled by doUpdate the first time it finds a blank value, then reused as the "ip" of every
     * state log.
     */
    public static String LOCAL_IP = null;
    //计算本地ip

    public static final String LOCK_KEY = "OrderAutoCloseProcess";

    private static Log log = LogFactory.getLog(OrderAutoCloseProcess.class);

    private static int parentListLimit = 10;

    /**
     * Entries doSubList asks for per getRange call.
     */
    private static int subListLimit = 10;


    public static void run(String[] args) throws Exception {
    }

    /**
     * The argument count picks which limit changes: {"5"} sets parentListLimit to 5, {"5","20"}
     * sets only subListLimit to 20, and any other length changes nothing. A non-numeric value
     * throws NumberFormatException, which is printed and leaves the limits as they were.
     */
    private static void setLimitInfo(String[] args) {
        try {
            if (args == null || args.length == 0) {
                return;
            }

            if (args.length == 1 && StringUtils.isNotBlank(args[0])) {
                parentListLimit = Integer.valueOf(args[0]);
            }

            if (args.length == 2 && StringUtils.isNotBlank(args[1])) {
                subListLimit = Integer.valueOf(args[1]);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * orderType2TimeMap is owned by the caller and filled here, so a close time found for a type
     * is reused by later calls; currentTime is the one reference instant for every order in the
     * scan.
     */
    private static void doSubList(ISortList sList, long currentTime, Map<OrderType, Long> orderType2TimeMap) {
        try {
            long subAllSize = sList.getSize();
            int subLimit = subListLimit;
            int subStart = 0;
            // With 4 entries and a limit of 10 the page size becomes 4. With 0 entries getRange(0,
            // 0) runs once and the loop ends, since 0 > 0 is false.
            if (subAllSize < subLimit) {
                subLimit = (int) subAllSize;
            }

            //系统有默认支付时间，默认为3天
            long sysCloseTime = 3 * 24 * 60 * 60 * 1000L;
            List<SortListObject> lst = null;
            Map<String, JSONObject> orderId2ObjMap = null;
            List<SortListObject> needDeleteSLO = new ArrayList<SortListObject>();

            do {
                lst = sList.getRange(subStart, subLimit);
                // With 25 entries and a page size of 10, reads start at 0, 10 and 20, and the loop
                // stops once subStart reaches 30.
                subStart += subLimit;
                orderId2ObjMap = null;
                orderId2ObjMap = getOrderId2ObjMap(lst);
                String orderId = null;
                JSONObject jOrder = null;
                boolean updateOk = Boolean.FALSE;
                for (SortListObject sObj : lst) {
                    orderId = sObj.getObjid();
                    jOrder = orderId2ObjMap.get(orderId);

                    // An entry whose order was not loaded (null lookup) or fails the pay checks is
                    // queued for removal with no state change.
                    if (!checkOrderInfo(jOrder)) {
                        needDeleteSLO.add(sObj);
                        continue;
                    }


                    OrderType orderType = OrderUtil.getOrderType(jOrder);
                    long endPayTime = OrderUtil.getEndPayTime(OrderUtil.getStates(jOrder));
                    // A non-zero end-pay time takes precedence; while it lies in the future the
                    // entry stays in the list.
                    if (endPayTime != 0) {
                        if (endPayTime > currentTime) continue;

                        // Here time is the allowed payment window (end-pay time minus creation
                        // time), which doUpdate only formats into the log text.
                        long time = endPayTime - OrderUtil.getOrderCreateTimeMilli(jOrder);
                        updateOk = doUpdate(jOrder, time);

                    } else {
                        // The first order of a type to reach this branch fixes the close time for
                        // that whole type; the configured value is in seconds, so 86400 becomes
                        // 86,400,000 ms.
                        if (orderType2TimeMap.containsKey(orderType)) {
                            sysCloseTime = orderType2TimeMap.get(orderType);
                        } else {
                            sysCloseTime = OrderSystemArgusUtil.getOrderAutoCloseTime(jOrder);
                            sysCloseTime = sysCloseTime * 1000L;
                            orderType2TimeMap.put(orderType, sysCloseTime);
                        }

                        long createTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
                        long time = currentTime - createTime;
                        //超过最大的支付时间后，更改订单状态,然后删除orderList中对应记录
                        if (time < sysCloseTime) continue;
                        updateOk = doUpdate(jOrder, time);
                    }

                    needDeleteSLO.add(sObj);
                    if (updateOk) {
                        //订单做历史统计
                        OrderUtil.orderRecord(orderId);
                        //发出模板消息通知
                        doNoticeTrigger(jOrder);
                    }
                }
            } while (subAllSize > subStart);

            // Deletion waits until all pages are read, because removing entries while paging by
            // offset could shift later ranges. A failed delete is printed and logged, and the
            // remaining deletes still run.
            for (SortListObject sortListObject : needDeleteSLO) {
                try {
                    sList.delete(sortListObject);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log.info(ex);
                }
            }


        } catch (Exception ex) {
            // An exception before the delete loop ends the scan, and every queued entry stays in
            // the list.
            ex.printStackTrace();
        }
    }


    /**
     * Returns false for a missing order and for payType "301". For payType "300" it returns false
     * unless the pay state is p200 and the process state is p100. Any other payType passes,
     * including a missing one, which reads as "".
     */
    private static boolean checkOrderInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return Boolean.FALSE;
        String sPayType = jOrder.optString("payType");
        if (sPayType.equals("301")) {
            return Boolean.FALSE;
        }
        JSONObject states = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(states);
        OrderState payState = OrderUtil.getPayStateValue(states);
        if (sPayType.equals("300") &&
                (payState != OrderState.p200 || processState != OrderState.p100)) return Boolean.FALSE;

        return Boolean.TRUE;
    }

    /**
     * When an order is not returned, its lookup gives null; when an id repeats, the last order
     * wins.
     */
    private static Map<String, JSONObject> getOrderId2ObjMap(List<SortListObject> lst) throws Exception {
        List<JSONObject> orderList = IsoneOrderEngine.orderService.getListData(lst, Boolean.FALSE);
        Map<String, JSONObject> orderId2ObjMap = new ConcurrentHashMapExt();
        String orderId = null;
        for (JSONObject jOrder : orderList) {
            orderId = OrderUtil.getOrderId(jOrder);
            orderId2ObjMap.put(orderId, jOrder);
        }
        return orderId2ObjMap;
    }


    private static void doNoticeTrigger(JSONObject jOrder) {
        try {
            String userId = OrderUtil.getBuyerInfo(jOrder).optString("userId");
            String merchantId = OrderUtil.getSellerId(jOrder);
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
            JSONObject jDelivery = OrderUtil.getDeliveryInfo(jOrder);
            String deliveryMobile = jDelivery.optString("mobile").trim();
            String userMobile = jUser.optString("mobilPhone").trim();
            JSONObject jLabel = NoticeTemplateUtil.getOrderLabel(jOrder);
            // The delivery mobile gets an extra notice only if it is set and differs, ignoring
            // case, from the buyer's mobilPhone.
            if (StringUtils.isNotBlank(deliveryMobile) && !deliveryMobile.equalsIgnoreCase(userMobile)) {
                IsoneModulesEngine.noticeTrigger.sendNotice(userId, deliveryMobile, "notice_51700", merchantId, jLabel);
            }
            IsoneModulesEngine.noticeTrigger.sendNotice(userId, "notice_51700", merchantId, jLabel);
        } catch (Exception e) {
            // Any exception ends the remaining sends but leaves the close and record already done
            // in place.
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the close is skipped for a modified or pending-approval order or fails.
     * The caller removes the entry either way, but records the order and sends the notice only on
     * true.
     */
    private static boolean doUpdate(JSONObject jOrder, long outTime) {
        String errMsg = "";
        String orderId = null;
        String userId = "u_0";
        String realName = "";
        OrderState oldState = null;
        boolean isOk = Boolean.TRUE;
        // Taken at entry and used as the log time whether the close succeeds, is skipped or fails.
        String currentTime = String.valueOf(System.currentTimeMillis());
        try {

            orderId = OrderUtil.getOrderId(jOrder);
            if (StringUtils.isBlank(LOCAL_IP)) {
                LOCAL_IP = OrderHelper.getLocalIP();
            }

            OrderStateType toStateType = OrderStateType.processState;
            // Read before the skip checks, so the log still carries the old state when nothing
            // changes.
            oldState = toStateType.getState(jOrder);

            if (OrderUtil.hasModify(jOrder)) {
                errMsg = "订单信息有变更，系统放弃超时自动取消订单操作";
                isOk = Boolean.FALSE;
                return isOk;
            }


            OrderStateType toApprovalStateType = OrderStateType.approvalState;
            OrderState appState = toApprovalStateType.getState(jOrder);
            //处于待审批处理状态，不做自动取消订单操作
            if (null != appState && appState == OrderState.a101) {
                errMsg = "订单处于修改待审批状态，系统放弃超时自动取消订单操作";
                isOk = Boolean.FALSE;
                return isOk;
            }

            // The state change is made as the fixed user "u_0"; that user's real name is used only
            // in the log.
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            realName = UserUtil.getRealName(jUser);
            IsoneOrderEngine.orderService.updateOrderState(jOrder, toStateType, OrderState.p111, userId, MerchantType.common, null);

        } catch (Exception e) {
            errMsg = ExceptionUtil.getStackMsg(e);
            isOk = Boolean.FALSE;
            e.printStackTrace();

        } finally {


            // This block also runs on the early returns. It writes OLT107 with the formatted
            // window when errMsg is blank, and otherwise OLT120 with the skip reason or stack
            // text. newValue is p111 either way.
            try {
                JSONObject jUpdateStateLog = new JSONObject();
                jUpdateStateLog.put("ip", LOCAL_IP);
                jUpdateStateLog.put("userId", userId);
                jUpdateStateLog.put("userId", userId);
                jUpdateStateLog.put("realName", realName);
                jUpdateStateLog.put("time", currentTime);
                jUpdateStateLog.put("oldValue", oldState == null ? "" : oldState.getDesc());
                jUpdateStateLog.put("oldValueId", oldState == null ? "" : oldState.name());
                jUpdateStateLog.put("newValue", OrderState.p111.getDesc());
                jUpdateStateLog.put("newValueId", OrderState.p111.name());
                if (StringUtils.isBlank(errMsg)) {
                    jUpdateStateLog.put("description", "超出最后支付时间 " + DateUtil.getTimeByMillisecond(outTime) + " ，系统自动关闭订单");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
                } else {
                    jUpdateStateLog.put("description", "自动取消订单失败,失败信息为 :" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateStateLog);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return isOk;
    }
}
