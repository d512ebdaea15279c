/*
 * Works through queued records that return a user's prepaid balance after a failed payment, first
 * for the eWallet queue and then for the myWallet queue. run lets only one pass proceed at a time,
 * using a static flag guarded by a lock. It hands each queue to executeRecordList, which takes at
 * most 100 records and checks each one against the order's prepaid pay and refund totals. When the
 * figures allow it, executeRecordList calls rollbackEWallet, which credits the user, raises the
 * order's refund total and writes an order log entry. A record is removed when it is finished,
 * moved to a failure list when it cannot proceed, and otherwise saved with a higher try count so a
 * later pass retries it.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAccountRollbackHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountMoneyRollback;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderRollbackEWalletProcess {

    /**
     * Filled lazily in rollbackEWallet's finally block the first time a log entry needs it while
     * it is blank, then reused for all later entries.
     */
    public static String LOCAL_IP = null;

    /**
     * Read and written only while holding LOCK_KEY, so a caller that arrives during a pass sees
     * true and returns at once instead of handling the same records twice.
     */
    public static boolean isRunning = false;

    public final static String LOCK_KEY = "OrderRollbackEWalletProcess";
    private static Log log = LogFactory.getLog(OrderRollbackEWalletProcess.class);

    public static void run(String[] args) throws Exception{
        // The check and the set happen in one synchronized block, so two threads cannot both see
        // false and both start a pass.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        try{
            IOrderAccountMoneyRollback rollbackService = IsoneOrderEngine.rollbackMoneyService;
            /**
             *  在线支付的预存款部分失败处理逻辑
             */
            ISortList sortList = rollbackService.getCurrentRollbackInfo(OrderAccountRollbackType.eWallet);
            executeRecordList(rollbackService, sortList, OrderAccountRollbackType.eWallet);
            /**
             *  我的钱包支付失败的预存款部分处理逻辑
             */
            ISortList myWalletSortList = rollbackService.getCurrentRollbackInfo(OrderAccountRollbackType.myWallet);
            executeRecordList(rollbackService, myWalletSortList, OrderAccountRollbackType.myWallet);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);
        } finally {
            try {
                // Clearing the flag in finally matters: if an exception left it true, every later
                // call would return early and the queues would never drain.
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 执行记录
     * @param rollbackService
     * @param sortList
     * @param type 回滚类型
     * @throws Exception
     */
    private static void executeRecordList(IOrderAccountMoneyRollback rollbackService, ISortList sortList,OrderAccountRollbackType type) throws Exception {
        if (sortList == null) {
            return;
        }
        long size = sortList.getSize();
        if (size == 0) {
            return;
        }
        // Takes at most 100 records from the head of the list per pass. For example, with 250
        // queued, 100 are handled now and the rest wait for later runs.
        if (size > 100) {
            size = 100;
        }
        // 从头部开始获取
        List<SortListObject> sortListObjectList = sortList.getRange(0, (int) size);
        List<JSONObject> rollbackList = rollbackService.getListData(sortListObjectList, Boolean.FALSE);
        Map<JSONObject, JSONObject> orderId2OrderObjMap = OrderAccountRollbackHelper.getOrderId2OrderObjMapByRollbackList(rollbackList);
        // Taken once, so every record in this batch shares the same rollback time in its saved
        // result and its log entry.
        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jRollback = null;
        JSONObject jOrder = null;
        JSONObject jPriceInfo = null;
        long rollbackPrice = 0;
        long orderPayPrice = 0;
        long orderRefundPrice = 0;
        int tryTimes = 0 ;
        // Reset to true for each record. Any record that is not finished, including one whose
        // handling threw, is saved in finally with its new tryTimes. Records moved to a failure
        // list are saved as well, together with their failure text.
        boolean needSave = Boolean.TRUE;
        for (Map.Entry<JSONObject, JSONObject> entry : orderId2OrderObjMap.entrySet()) {
            needSave = Boolean.TRUE;
            try {
                jRollback = entry.getKey();
                jOrder = entry.getValue();
                //已回退组卡部分处理
                if (rollbackService.checkRollbackResult(jRollback)) {
                    rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type), jRollback,type);
                    needSave = Boolean.FALSE;
                    continue;
                }
                //尝试次数+1
                tryTimes = jRollback.optInt("tryTimes");
                tryTimes = tryTimes + 1;
                jRollback.put("tryTimes", tryTimes);
                if (tryTimes > 3) {
                    //超过最大的尝试次数，剔除出当前队列中
                    jRollback.put("checkFailureInfo", "尝试次数超过" + (tryTimes - 1));
                    rollbackService.add2DoneFailureAndDelFromCurList(jRollback,type);
                    continue;
                }
                if (jOrder == null) {
                    jRollback.put("checkFailureInfo", "找不到对应的订单信息。");
                    rollbackService.add2CheckFailureAndDelFromCurList(jRollback,type);
                    continue;
                }
                //从订单中获取预存款的支付金额和退款金额
                jOrder = IsoneOrderEngine.orderService.getOrder(OrderUtil.getOrderId(jOrder));
                jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                orderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardPayPrice);
                orderRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice);
                // For example, 500 paid and 500 already refunded leaves 0, so the record goes to
                // check failure and nothing is credited.
                if (orderPayPrice - orderRefundPrice == 0) {
                    jRollback.put("checkFailureInfo", "订单预存款支付金额与回退预存款金额已平账，无需再回退。");
                    rollbackService.add2CheckFailureAndDelFromCurList(jRollback,type);
                    continue;
                }
                rollbackPrice = rollbackService.getNeedRollbackPrice(jRollback);
                //确保订单中退款数不能大于支付数
                if ((orderPayPrice - orderRefundPrice) >= rollbackPrice) {
                    boolean result = rollbackEWallet(jOrder,"异步回退用户已支付的预存款，订单号为：" + OrderUtil.getOrderAliasCode(jOrder), curTime,rollbackPrice, rollbackService.getNeedRollbackDiscount(jRollback));
                    if(result){
                        rollbackService.saveRollbackResult(jRollback,curTime,rollbackPrice);
                        rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type), jRollback ,type);
                        needSave = Boolean.FALSE;
                    }
                } else{
                    // Both amounts are joined with <BR/> so that the failure text shows on
                    // separate lines when displayed as HTML.
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单支付的预存款与待回退的预存款不符。");
                    sb.append("<BR/>");
                    sb.append("订单需回退的预存款为：");
                    sb.append(orderPayPrice - orderRefundPrice);
                    sb.append("<BR/>");
                    sb.append("回退对象需回退的预存款为：");
                    sb.append(rollbackPrice);
                    sb.append("<BR/>");
                    jRollback.put("checkFailureInfo", sb.toString());
                    rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (needSave) {
                        rollbackService.saveRollbackInfo(jRollback.optString("id"), jRollback);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the result of addUserEWallet. When rollbackPrice is zero or negative, nothing is
     * credited, no log is written, and the method returns false. Exceptions thrown inside are
     * caught and kept in errMsg, so a throw can only come from writing the log.
     */
    private static boolean rollbackEWallet(JSONObject jOrder ,String rollbackReason ,String rollBackTime, long rollbackPrice,String rollbackDiscount) throws Exception {
        String errMsg = null;
        String sPayPrice = "0";
        String orderId = OrderUtil.getOrderId(jOrder);
        long integralRefundPrice;
        boolean result = Boolean.FALSE;
        try {
            if (rollbackPrice > 0) {
                // The formatted amount is used only in the success log message.
                sPayPrice = PriceUtil.getMoneyValue(rollbackPrice);
                result = OrderCardHelper.addUserEWallet(jOrder, rollbackPrice,rollbackDiscount, "u_0", rollbackReason);
                // The order's refund total changes only after the wallet was credited. For
                // example, 200 already refunded plus 300 gives 500. That equals a 500 payment, so
                // a later check finds the order balanced. The refund is added to the order as
                // stored now, read under the order's lock, so a save made since the pass began
                // (the points rollback of the same order) is kept.
                if(result){
                    IsoneOrderEngine.orderService.getLocker().Lock(orderId);
                    try {
                        jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                        integralRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice);
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice, rollbackPrice + integralRefundPrice);
                        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
                    } finally {
                        IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // errMsg is used only in the failure log entry.
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            // Logging in finally means every attempt with a positive amount leaves an entry,
            // OLT118 when result is true and OLT120 when it is false, recorded as system user u_0.
            if (rollbackPrice > 0) {
                if (StringUtils.isBlank(LOCAL_IP)) {
                    LOCAL_IP = OrderHelper.getLocalIP();
                }
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", LOCAL_IP);
                jUpdateLog.put("userId", "u_0");
                jUpdateLog.put("realName", "系统平台");
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", rollBackTime);
                jUpdateLog.put("description", "异步回退用户已使用的预存款。");
                jUpdateLog.put("oldValue", "");
                if (!result) {
                    jUpdateLog.put("newValue", "异步回退用户已使用的预存款失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "异步回退用户已使用的预存款成功，金额为：" + sPayPrice);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
                }
            }
        }
        return result;
    }
}
