/*
 * Works through a queue of pending refunds of e-wallet (prepaid balance) money used on orders
 * changed in the back office, returning each amount to the user's e-wallet and writing an order
 * log entry. run takes up to 100 records from the rollback service's current list for this type
 * and pairs each with its order. Each record is then sorted: already refunded, retried too often,
 * missing its order, bad amount, or refunded through rollbackEWallet. The static isRunning flag,
 * guarded by synchronizing on LOCK_KEY, lets only one batch run at a time; LOCAL_IP is cached
 * across calls.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAccountRollbackHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountMoneyRollback;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 异步回退后台修改订单时已使用的预存款
 */
public class OrderRollbackEWalletForUpProcess {
    /**
     * Filled lazily by rollbackEWallet the first time a log is written while it is blank, then
     * reused for later logs.
     */
    public static String LOCAL_IP = null;
    public static boolean isRunning = false;
    /**
     * Selects which rollback queue every rollbackService call reads and writes.
     */
    public static final OrderAccountRollbackType type =OrderAccountRollbackType.eWalletForUp;
    public static final String LOCK_KEY="OrderRollbackEWalletForUpProcess";

    private static Log log = LogFactory
        .getLog(OrderRollbackEWalletForUpProcess.class);
    public static void run(String args[]) throws Exception {
        // A second caller arriving while a batch runs returns at once instead of waiting; the
        // outer finally clears the flag even when the batch fails.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        try{
        	try {
  			IOrderAccountMoneyRollback rollbackService = IsoneOrderEngine.rollbackMoneyService;
            ISortList sortList = rollbackService.getCurrentRollbackInfo(type);
            
            if(sortList==null){
            	return;
            }

            long size = sortList.getSize();
            if (size == 0L) {
                return;
            }
            // Caps the batch at 100 records; the rest stay in the list for a later run.
            if (size > 100L) {
                size = 100L;
            }

            List<SortListObject> sortListObjectList = sortList.getRange(0, (int) size);

            List<JSONObject> rollbackList = rollbackService.getListData(sortListObjectList, false);

            // The value is null when no order was found for a record; that case is handled inside
            // the loop.
            Map<JSONObject, JSONObject> orderId2OrderObjMap = OrderAccountRollbackHelper.getOrderId2OrderObjMapByRollbackList(rollbackList);

            // One timestamp is shared by every record in this batch, both in the saved result and
            // in the order log.
            String curTime = String.valueOf(System.currentTimeMillis());
            JSONObject jRollback = null;
            JSONObject jOrder = null;
            long rollbackPrice = 0;
            int tryTimes = 0;
            boolean needSave = true;
            for (Map.Entry<JSONObject, JSONObject> entry : orderId2OrderObjMap.entrySet()) {
                // needSave is reset for each record. It turns false only when the record was
                // completed and removed, so the finally block does not write it back.
                needSave = true;
                try {
                    jRollback = entry.getKey();
                    jOrder = entry.getValue();

                    // A record whose refund is already recorded is only removed, so the money is
                    // not returned twice.
                    if (rollbackService.checkRollbackResult(jRollback)) {
                        //若已回退，直接把这条回退信息删除
                        rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type),jRollback,type);
                        needSave = false;
                        continue;
                    }

                    // The counter goes up before the refund is tried, so a failed or thrown
                    // attempt still counts. For example, the fourth pass makes it 4, and the
                    // record is failed with a message reporting 3 attempts.
                    tryTimes = jRollback.optInt("tryTimes");
                    tryTimes++;
                    jRollback.put("tryTimes", tryTimes);

                    if (tryTimes > 3) {
                        jRollback.put("checkFailureInfo", "尝试次数超过" +(tryTimes-1) );
                        rollbackService.add2DoneFailureAndDelFromCurList(jRollback,type);
                        continue;
                    }

                    if (jOrder == null) {
                        jRollback.put("checkFailureInfo", "找不到对应的订单信息。");
                        rollbackService.add2CheckFailureAndDelFromCurList(jRollback,type);
                        continue;
                    }

                    // A positive amount is refunded. Zero and negative amounts are moved to the
                    // check-failure list with a different reason.
                    rollbackPrice = rollbackService.getNeedRollbackPrice(jRollback);
                    if (rollbackPrice>0) {
                        boolean result = rollbackEWallet(jOrder, "异步回退用户修改订单已支付的预存款，订单号为：" + OrderUtil.getOrderAliasCode(jOrder), curTime,
                            rollbackPrice, rollbackService.getNeedRollbackDiscount(jRollback));
                        // When the refund returns false, the record stays in the current list with
                        // its higher count and is tried again on the next run.
                        if (result) {
                            rollbackService.saveRollbackResult(jRollback, curTime, rollbackPrice);
                            rollbackService.delObjFromList(rollbackService.getCurrentRollbackInfo(type),jRollback,type);
                            needSave = false;
                        }
                    } else if(rollbackPrice<0) {
                        jRollback.put("checkFailureInfo", "待回退的预存款金额小于零。");
                        rollbackService.add2CheckFailureAndDelFromCurList(jRollback,type);
                    }else {
                        jRollback.put("checkFailureInfo", "待回退的预存款金额等于零。");
                        rollbackService.add2CheckFailureAndDelFromCurList(jRollback,type);
                    }
                } catch (Exception ex) {
                    // An error on one record is printed and the loop moves on. needSave is still
                    // true, so the record with its new count is saved.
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
        }catch (Exception e){
            e.printStackTrace();
            log.error(e);
        }
	        }finally {
	            try{
	                synchronized (LOCK_KEY) {
	                    isRunning = false;
	                }
	            }catch (Exception e){
	                e.printStackTrace();
	            }
	        }
    }


    //把订单使用的预存款退回用户帐号，返回是否成功
    private static boolean rollbackEWallet(JSONObject jOrder, String rollbackReason, String rollBackTime,
        long rollbackPrice, String rollbackDiscount) throws Exception {
        // errMsg stays null unless addUserEWallet throws, so a plain false result gives a failure
        // log whose reason reads "null".
        String errMsg=null;
        String sPayPrice = "0";
        String orderId = OrderUtil.getOrderId(jOrder);
        boolean result = false;
        try {

             if(rollbackPrice>0){
                sPayPrice=PriceUtil.getMoneyValue(rollbackPrice);
                 // The amount and the rollbackDiscount string are passed through unchanged, with
                 // "u_0" as the operator id.
                 result = OrderCardHelper.addUserEWallet(jOrder,rollbackPrice,rollbackDiscount,"u_0",rollbackReason);
            }

        }catch (Exception ex){
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);

        }finally {
             // The log is written in finally, so it is written even when the refund throws. An
             // exception from the logging itself reaches run's per-record catch.
             if(rollbackPrice>0){
                  if(StringUtils.isBlank(LOCAL_IP)){
           		    LOCAL_IP = OrderHelper.getLocalIP();
                   }
                   JSONObject jUpdateLog = new JSONObject();
                   jUpdateLog.put("ip", LOCAL_IP);
                   jUpdateLog.put("userId", "u_0");
                   jUpdateLog.put("realName", "系统平台");
                   jUpdateLog.put("updateMid", "head_merchant");
                   jUpdateLog.put("updateMerName", "系统平台");
                   jUpdateLog.put("time", rollBackTime);
                   jUpdateLog.put("description", "异步回退后台修改订单已使用的预存款。");
                   jUpdateLog.put("oldValue", "");
                    // Failures are logged as OLT120 with the error text, successes as OLT118 with
                    // the formatted amount.
                    if(!result){
                       jUpdateLog.put("newValue", "异步回退后台修改订单已使用的预存款失败，原因："+ errMsg);
                       IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                    }else{
                       jUpdateLog.put("newValue", "异步回退后台修改订单已使用的预存款成功，金额为：" + sPayPrice);
                        IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
                    }
                }
        }

        // Returns false both when addUserEWallet returns false and when it throws.
        return result;

    }


}
