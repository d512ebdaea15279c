/*
 * Pays CPS commission into promoters' electronic wallets for orders that finished long enough ago,
 * working through per-order-type date queues. run takes a single-run flag, reads optional page
 * sizes, pages each order type's parent queue and hands every non-empty sublist to doSubList.
 * doSubList batch-loads the orders, filters them by state and waiting time, and calls
 * doGiveCpsCommissionRate, which sums each item's commission, credits the wallet, marks the order
 * and writes an order log. Queue entries are deleted once handled or no longer eligible. Entries
 * that still need waiting, or got a "no action" result, stay for a later run.
 */
package net.taltevan.isone.modules.order.process;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderAutoGiveUserCpsCommissionRateProcess {
    /**
     * Guarded by the LOCK_KEY monitor: set when a run starts and cleared in run's finally block,
     * so an overlapping call returns at once instead of processing the same queues twice.
     */
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "OrderAutoGiveUserCpsCommissionRateProcess";

    private static Log log = LogFactory
            .getLog(OrderAutoGiveUserCpsCommissionRateProcess.class);

    /**
     * Page sizes for the parent queue and its sublists; setLimitInfo may overwrite them, and as
     * static fields the new values also hold for later runs.
     */
    private static int parentListLimit = 10;
    private static int subListLimit = 10;

    /**
     * arg0: 订单队列列表每次查询记录数限制 arg1: 订单队列子列表每次查询记录数限制
     */
    public static void run(String[] args) throws Exception {

        // Only the flag test-and-set is synchronized; the queue work runs outside the lock, with
        // the flag keeping other callers out.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {
            OrderType[] orderTypes = OrderType.values();
            // Per-run cache of waiting times in milliseconds, keyed "ORDERTYPE_sellerId", so each
            // type/seller pair is read from system arguments once per run.
            Map<String, Long> orderType_merId2leftTime = new ConcurrentHashMapExt<String, Long>();
            long curTime = System.currentTimeMillis();
            setLimitInfo(args);
            String queName = null;
            ISortList allList = null;
            for (OrderType orderType : orderTypes) {
                // Each order type has its own parent queue; each parent entry's objid names a
                // sublist in the same queue, fetched below.
                queName = orderType.name() + "OrderGiveCpsCommissionRateQue";
                allList = IsoneModulesEngine.dateQueueService
                        .getQueueRecordList(queName);
                if (allList == null) {
                    continue;
                }
                long allSize = allList.getSize();
                if (allSize == 0) {
                    continue;
                }

                // With fewer entries than the page size, the page shrinks to the total, e.g. 3
                // entries and a limit of 10 give pages of 3.
                int start = 0;
                int limit = parentListLimit;
                if (allSize < limit) {
                    limit = (int) allSize;
                }
                int size = 0;
                ISortList sList = null;
                List<SortListObject> alst = null;
                do {
                    // Paging ends when a page comes back empty; start advances by the page size
                    // and is stepped back once for each deleted entry.
                    alst = allList.getRange(start, limit);
                    size = alst.size();
                    start += size;
                    for (SortListObject sortListObject : alst) {
                        try {
                            sList = IsoneModulesEngine.dateQueueService
                                    .getList(queName,
                                            sortListObject.getObjid());
                            // A missing or empty sublist has nothing left to give, so its parent
                            // entry is removed; start-- accounts for later entries shifting down
                            // one place, so none is skipped on the next page.
                            if (sList == null || sList.getSize() == 0) {
                                allList.delete(sortListObject);
                                start--;
                                continue;
                            }
                            // A failure in one sublist is printed and the loop moves on to the
                            // next parent entry.
                            doSubList(sList, curTime, orderType_merId2leftTime);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                } while (size > 0);
            }
            log.info("net.taltevan.isone.modules.order.process.OrderAutoGiveUserCpsCommissionRateProcess is ok!");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Clearing the flag in finally lets the next run start even when this one threw.
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * args[0] sets the parent page size and args[1] the sublist page size; a blank argument keeps
     * the current value, and a non-numeric one throws inside the try, is printed, and leaves the
     * remaining fields unchanged.
     */
    private static void setLimitInfo(String[] args) {
        try {
            if (args == null || args.length == 0) {
                return;
            }
            if (args.length >= 1 && StringUtils.isNotBlank(args[0])) {
                parentListLimit = Integer.valueOf(args[0]);
            }
            if (args.length >= 2 && StringUtils.isNotBlank(args[1])) {
                subListLimit = Integer.valueOf(args[1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks one sublist of order ids page by page, using the same delete-and-step-back paging as
     * run, and decides per order whether to give, wait or drop.
     */
    private static void doSubList(ISortList sList, long curTime,
                                  Map<String, Long> orderType_merId2leftTime) {
        try {
            long allSize = sList.getSize();
            int start = 0;
            int limit = subListLimit;
            if (allSize < limit) {
                limit = (int) allSize;
            }
            List<SortListObject> lst = null;
            int lstSize = 0;
            JSONObject jFinishInfo = null;
            JSONObject jOrder = null;
            Map<String, JSONObject> orderId2ObjMap = null;
            String orderId = null;
            do {
                lst = sList.getRange(start, limit);
                lstSize = lst.size();
                start += lstSize;
                int giveCpsCommissionRate = 2;
                // One batch call loads every order of the page; an id absent from the returned map
                // is treated as a vanished order and removed from the queue.
                orderId2ObjMap = getOrderId2ObjMap(lst);

                for (SortListObject sObj : lst) {
                    try {
                        orderId = sObj.getObjid();
                        jOrder = orderId2ObjMap.get(orderId);
                        if (jOrder == null) {
                            sList.delete(sObj);
                            start--;
                            continue;
                        }
                        // Orders whose states rule out the commission are dropped from the queue
                        // for good rather than retried.
                        if (!checkOrderCanGiveOfOrderState(jOrder)) {
                            sList.delete(sObj);
                            start--;
                            continue;
                        }
                        // Without finish information the entry is kept untouched, to be checked
                        // again on a later run.
                        jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
                        if (jFinishInfo == null) {
                            continue;
                        }

                        long orderTypeLeftTime = getLeftTime(jOrder,
                                orderType_merId2leftTime);

                        long queTime = jFinishInfo.optLong("finishTime");
                        // The order waits until finishTime plus the waiting time has passed; e.g.
                        // finishTime 1,000,000 ms and a waiting time of 600,000 ms stay queued
                        // while curTime is below 1,600,000.
                        if (queTime + orderTypeLeftTime > curTime) {
                            continue;
                        }
                        giveCpsCommissionRate = doGiveCpsCommissionRate(jOrder);
                        // Results 0 (given) and 1 (failed, e.g. already given) remove the entry; 2
                        // (nothing done, e.g. no promoter found or the wallet update refused)
                        // keeps it queued for retry.
                        if (giveCpsCommissionRate < 2) {
                            sList.delete(sObj);
                            start--;
                            continue;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } while (lstSize > 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks run in order: refund state p302 or p303 rejects first, then process state p111; after
     * that, pay state p201 or process state p112 allows the commission, and anything else rejects.
     */
    private static boolean checkOrderCanGiveOfOrderState(JSONObject jOrder)
            throws Exception {
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        OrderState payState = OrderUtil.getPayStateValue(jStates);
        OrderState refundState = OrderUtil.getRefundStateValue(jStates);

        if (refundState == OrderState.p302 || refundState == OrderState.p303) {
            return Boolean.FALSE;
        }

        if (processState == OrderState.p111) {
            return Boolean.FALSE;
        }

        // 支付状态为p201或处理状态为p112时可赠送
        if (payState == OrderState.p201 || processState == OrderState.p112) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Keys the loaded orders by their order id so doSubList can match them to queue entries; a
     * duplicate id keeps the last order returned.
     */
    private static Map<String, JSONObject> getOrderId2ObjMap(
            List<SortListObject> lst) throws Exception {
        List<JSONObject> orderList = IsoneOrderEngine
                .orderService.getListData(lst, Boolean.FALSE);
        Map<String, JSONObject> orderId2ObjMap = new ConcurrentHashMapExt<String, JSONObject>();
        String orderId = null;
        for (JSONObject jOrder : orderList) {
            orderId = OrderUtil.getOrderId(jOrder);
            orderId2ObjMap.put(orderId, jOrder);
        }
        return orderId2ObjMap;
    }

    /**
     * Reads the configured waiting time, multiplies it by 1000 to get milliseconds (e.g. 86400
     * becomes 86,400,000), and stores it in the shared per-run map before returning the cached
     * value.
     */
    private static long getLeftTime(JSONObject jOrder,
                                    Map<String, Long> orderType_merId2leftTime) throws Exception {
        String key = OrderUtil.getOrderType(jOrder).name() + "_"
                + OrderUtil.getSellerId(jOrder);

        if (!orderType_merId2leftTime.containsKey(key)) {
            long orderTypeLeftTime = OrderSystemArgusUtil
                    .getOrderGiveCpsCommissionRateTime(jOrder);
            orderTypeLeftTime = orderTypeLeftTime * 1000;
            orderType_merId2leftTime.put(key, orderTypeLeftTime);
        }
        return orderType_merId2leftTime.get(key);
    }

    /**
     * 0：赠送成功 1：赠送失败 2：无处理
     */
    private static int doGiveCpsCommissionRate(JSONObject jOrder)
            throws Exception {
        // result starts at 2 ("nothing done") and stays there on each early return that should
        // leave the order queued.
        String orderId = OrderUtil.getOrderId(jOrder);
        String errMsg = null;
        int result = 2;
        Double needReduceCommissionRate = 0d;
        long needReduceCommissionRateL = 0;

        try {
            // The commission is the sum over items of rate/100 × unit price × amount; e.g. a rate
            // of 5 on unit price "12.50" with amount 2 adds 0.05 × 25.0 = 1.25.
            JSONObject jItems = OrderUtil.getOrderItems(jOrder);
            Iterator it = jItems.keys();
            while (it.hasNext()) {
                String itemId = (String) it.next();
                JSONObject jItem = jItems.optJSONObject(itemId);
                JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                String fUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo,
                        OrderItemPriceKey.unitPrice);
                // optDouble gives NaN for a missing rate, and NaN > 0 is false, so such items add
                // nothing; a blank formatted price likewise counts as 0.
                Double emall_cps_rate = jItem.optDouble("emall_cps_rate");
                if (emall_cps_rate != null && emall_cps_rate > 0) {
                    emall_cps_rate = emall_cps_rate / 100.0d;
                    Double totalFUnitPrice = 0d;
                    if (StringUtils.isNotBlank(fUnitPrice)) {
                        Double dfUnitPrice = Double.parseDouble(fUnitPrice);
                        totalFUnitPrice = dfUnitPrice * jItem.optInt("amount");
                    }
                    needReduceCommissionRate += (emall_cps_rate * totalFUnitPrice);
                }
            }

            if (needReduceCommissionRate > 0) {
                // An order already marked as given returns 1, which makes doSubList drop the entry
                // instead of paying twice.
                if (OrderSignUtil
                        .isGiveUserCpsCommissionRateOfOrder(jOrder)) {
                    errMsg = "订单CPS佣金已赠送过，不能重复赠送CPS佣金。";
                    result = 1;
                    return result;
                }
                String buyerId = "";
                JSONObject jCpsInfo = OrderUtil.getCPSInfo(jOrder);
                String tuiKeId = jCpsInfo.optString("userId");
                // The promoter id comes from the order's CPS info and is resolved to a member user
                // id, which is the account credited.
                if (StringUtils.isBlank(tuiKeId)) {
                    errMsg = "找不到推客。";
                    return result;
                }
                JSONObject jCpsMember = IsoneModulesEngine.iCpsService
                        .getCpsMember(tuiKeId);
                if (jCpsMember != null) {
                    buyerId = jCpsMember.optString("userId");
                }
                if (StringUtils.isBlank(buyerId)) {
                    errMsg = "找不到推客的会员信息。";
                    return result;
                }
                JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
                String merchantId = jSellerInfo.optString("merId");
                // A blank seller merchant id falls back to "head_merchant", and single-merchant
                // apps always credit under "head_merchant".
                if (StringUtils.isBlank(merchantId)) {
                    merchantId = "head_merchant";
                }

                if (needReduceCommissionRate > 0) {
                    boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                    if (!multi_merchant) {
                        merchantId = "head_merchant";
                    }

                    //核减CPS佣金(电子钱包增加)
                    BigDecimal bd = BigDecimal.valueOf(needReduceCommissionRate);
                    // The amount is rounded half-up to two decimals and turned into hundredths for
                    // the account service; e.g. 1.255 becomes 1.26 and then 126.
                    BigDecimal bneedReduceCommissionRate = bd.setScale(2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    needReduceCommissionRateL = bneedReduceCommissionRate.longValue();


                    // Credits the member's "eWallet" with the hundredths amount, recording the
                    // system user u_0, a transaction type and the order id.
                    boolean isOk = IsoneModulesEngine
                            .accountService
                            .updateAccount(buyerId, merchantId, "eWallet",
                                    needReduceCommissionRateL, OrderUtil
                                            .getOrderAliasCode(jOrder)
                                            + "订单完成赠送CPS佣金。", "u_0",
                                    "objType_user",
                                    "transationType_orderCpsCommissionRate",
                                    orderId);
                    // The wallet is credited before the order is marked; if marking fails the
                    // result is still 1, so the entry leaves the queue and the failure is logged.
                    if (isOk) {
                        boolean doSign = OrderSignUtil
                                .doGiveUserCpsCommissionRateOfOrder(jOrder);

                        if (doSign) {
                            result = 0;
                        } else {
                            errMsg = "已进行订单赠送，但订单标识为已赠送标识失败。";
                            result = 1;
                        }
                    } else {
                        // A refused wallet update keeps result 2, so the order stays queued and
                        // the credit is tried again on a later run.
                        errMsg = "CPS佣金赠送，修改预存款失败。";
                        return result;
                    }
                } else {
                    return -1;
                }

            } else {
                // An order whose items give a total commission of zero or less returns 1 and is
                // dropped from the queue.
                errMsg = "订单赠送CPS佣金不符合要求，赠送的CPS佣金额不大于0。";
                result = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The stack text is kept in errMsg so the finally block logs it before the exception
            // reaches doSubList, which prints it and leaves the entry queued.
            throw ex;
        } finally {
            // The log entry is written for every outcome, including exceptions, under the system
            // user and head merchant.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", "");
            jUpdateLog.put("userId", "u_0");
            jUpdateLog.put("realName", "系统");
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateLog.put("description", "完成订单赠送CPS佣金给会员。");
            jUpdateLog.put("oldValue", "");
            // Success is logged as OLT118; the amount shown is the hundredths value divided by 100
            // in integer arithmetic, so 126 shows as 1.
            if (!StringUtils.isNotBlank(errMsg) && result == 0) {
                jUpdateLog.put("newValue", "完成订单赠送CPS佣金给会员成功，赠送CPS佣金额为："
                        + (needReduceCommissionRateL / 100));

                IsoneOrderEngine.orderLogService.addLog(orderId,
                        OrderLogType.OLT118, jUpdateLog);
            } else if (result < 0) {
                jUpdateLog
                        .put("newValue",
                                "完成订单赠送CPS佣金给会员失败，原因是无需赠送CPS佣金，赠送CPS佣金额为："
                                        + (needReduceCommissionRateL / 100));
                IsoneOrderEngine.orderLogService.addLog(orderId,
                        OrderLogType.OLT118, jUpdateLog);
            } else {
                // Every other outcome, including result 2 retries, is logged as OLT120 with the
                // recorded reason.
                jUpdateLog.put("newValue", "完成订单赠送CPS佣金给会员失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId,
                        OrderLogType.OLT120, jUpdateLog);
            }
        }
        return result;
    }
}
