/*
 * Polls an external ERP for return orders that have reached the warehouse and applies those
 * changes locally. run uses a shared static flag under a lock so that only one pass runs at a
 * time, then picks the merchants to handle: the single id m_100, or every merchant when
 * multi-merchant mode is on. For each certified merchant that has an acId, it compares the last
 * stored change id with the ERP's newest one, fetches at most 50 changes, and hands entries that
 * match the merchant's acId and have cStatus "1" to updateRetOrderSratusByAngJieERP. That method
 * marks the refund order as stored, rewrites its item prices through PriceUtil.divide100, queues
 * it for indexing and, for orders with pay type "301", calls doAutoCancelOrder. doAutoCancelOrder
 * may cancel the order, and its finally block writes a success or failure log entry.
 */
package net.taltevan.thirdinterface.angjie.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUpdateHelper;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.angjie.common.CreateLog;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the JVM shares isRunning and LOCAL_IP.
 */
public class UpdateRetOrderWareHouseStatusWithERPProcess {

    /**
     * Set while a pass of run is active so that overlapping calls return at once; this class reads
     * and writes it only inside synchronized (LOCK_KEY).
     */
    public static boolean isRunning = false;
    /**
     * Filled lazily by doAutoCancelOrder the first time it is blank, then reused for later log
     * entries.
     */
    public static String LOCAL_IP = null;

    /**
     * Used as the monitor object as well as a key; Java interns string literals, so any code that
     * synchronizes on this same literal shares the monitor.
     */
    public static final String LOCK_KEY = "UpdateRetOrderWareHouseStatusWithERPProcess";

    private static Log log = LogFactory.getLog(UpdateRetOrderWareHouseStatusWithERPProcess.class);

    /**
     * The check and the set of isRunning happen in one synchronized block, so only one caller gets
     * past it; the finally block clears the flag again after an exception or an early return, so
     * the next call can run.
     */
    public static void run(String args[]) throws Exception {

        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {

            String third = MerchantSysArgumentUtil.getThirdERPDocking();

            // Only the docking setting "2" starts processing; with any other value the call only
            // clears the flag.
            if (third.equals("2")) {

                long rowsCount = 0;
                int start = 0;
                int limit = 20;

                boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();

                List<String> ids = new ArrayList<String>();
                // In single-merchant mode the fixed id m_100 is the only merchant handled.
                if (!isAppMulMerchant) {
                    ids.add("m_100");
                } else {

                    // Reads the full merchant list by asking for the range from 0 to its current
                    // size.
                    ISortList sortLists = IsoneModulesEngine.merchantService.getList("col_merchant_all");

                    rowsCount = sortLists.getSize();
                    List<SortListObject> list = sortLists.getRange(0, (int) rowsCount);

                    ids = Util.getIds(list);

                }

                List<JSONObject> result = IsoneModulesEngine.merchantService.getCheckoutOrHeadCopies(ids);

                for (int i = 0; i < result.size(); i++) {
                    JSONObject jMerchant = result.get(i);
                    // Null entries in the returned list are skipped.
                    if (jMerchant != null) {
                        String certifyState = jMerchant.optString("certifyState");
                        //只处理认证状态不为0的商家
                        if (!certifyState.equals("0")) {

                            String mId = jMerchant.optString("objId");

                            //获取该商户对应的供应商记录的acId
                            String acId = AngJieInterfaceUtil.getAcId(mId);
                            // ERP entries are matched by acId, so a merchant without one has
                            // nothing to match and is skipped.
                            if (StringUtils.isBlank(acId)) {
                                continue;
                            }
                            //设置要取出变化的信息的类型ID
                            String maxInfoTypeId = IsoneModulesEngine.operateAngJieBasicInfoService.setMaxInfoTypeId("retOrder", mId);
                            //从数据库中获取上一次取出变化的信息的Id
                            int maxId = IsoneModulesEngine.operateAngJieBasicInfoService.getMaxInfoId(maxInfoTypeId);
                            // Starts at 0 and, once the reply is read, holds the number of ids to
                            // fetch rather than an id.
                            int nMaxId = 0;
                            //从ERP中获取最新变化的信息的Id
                            String nMaxIdInfo = IsoneModulesEngine.angJieBasicInfoService.getAngJieLastMaxInfoId("退单状态", maxId);
                            // The reply is JSON; strRet "true" marks success, and nMaxId is the
                            // ERP's newest change id.
                            if (StringUtils.isNotBlank(nMaxIdInfo)) {
                                JSONObject jNMaxIdInfo = new JSONObject(nMaxIdInfo);
                                String success = jNMaxIdInfo.optString("strRet");
                                if (success.equals("true")) {
                                    nMaxId = jNMaxIdInfo.optInt("nMaxId");
                                    //相同则没有变化
                                    if (maxId == nMaxId) {
                                        // Nothing changed for this merchant, so the loop moves on
                                        // to the next merchant.
                                        continue;
                                    }
                                    //如果差值大于50，就取50的数据。
                                    if ((nMaxId - maxId) > 50) {
                                        // Example: stored maxId 120 and ERP nMaxId 200 give a
                                        // difference of 80, so nMaxId becomes 50 and the window
                                        // ends at 170; an ERP value of 150 would give 30 and end
                                        // at 150.
                                        nMaxId = 50;
                                    } else {
                                        nMaxId = nMaxId - maxId;
                                    }
                                } else {
                                    // When the ERP reports failure, the merchant is logged and
                                    // skipped, and its stored id is left as it was.
                                    CreateLog.saveLog("updateRetOrderStatus", "商家Id为：" + mId + "，获取信息变化最大Id错误，错误原因：" + jNMaxIdInfo.optString("message"));
                                    continue;
                                }
                            } else {
                                CreateLog.saveLog("updateRetOrderStatus", "商家Id为：" + mId + "，nMaxIdInfo为空" );
                                // An empty reply ends the whole run.
                                return;
                            }
                            //从ERP中获取变化的信息
                            String basicResult = IsoneModulesEngine.angJieBasicInfoService.getAngJieBasicsInfo("退单状态", maxId, nMaxId, (maxId + nMaxId));
                            //表示退单最新Id
                            int lastMaxId = (maxId + nMaxId);
                            JSONObject jResult = new JSONObject(basicResult);
                            if (jResult != null) {
                                String success = jResult.optString("strRet");
                                if (success.equals("true")) {
                                    //获取参数
                                    if (StringUtils.isNotBlank(jResult.optString("jsonData"))) {
                                        // jsonData holds the array as a JSON-encoded string, so it
                                        // is parsed a second time.
                                        JSONArray jBasicRetOrderInfoArray = new JSONArray(jResult.optString("jsonData"));
                                        if (jBasicRetOrderInfoArray != null && jBasicRetOrderInfoArray.length() > 0) {
                                            //遍历所有变化的信息
                                            for (int j = 0; j < jBasicRetOrderInfoArray.length(); j++) {
                                                JSONObject jBasicRetOrderInfo = jBasicRetOrderInfoArray.optJSONObject(j);
                                                //若ac_id为空或者未匹配，则不处理相关退单信息。
                                                if (jBasicRetOrderInfo != null && !StringUtils.isBlank(acId) && acId.equals(jBasicRetOrderInfo.optString("acId"))) {
                                                    String retOrderId = jBasicRetOrderInfo.optString("id");
                                                    String status = jBasicRetOrderInfo.optString("cStatus");
                                                    //如果cStatus值为1则表示已入库，不为1则不是入库数据
                                                    if (status.equals("1")) {
                                                        //更新该退单的状态，货到付款订单则自动取消订单
                                                        updateRetOrderSratusByAngJieERP(retOrderId, status);
                                                    }
                                                }
                                            }
                                            // Stores the nRetMaxId returned by the ERP, not the
                                            // locally computed sum; this is reached only when the
                                            // array is non-empty, so an empty jsonData leaves the
                                            // stored id unchanged and the same window is asked for
                                            // again next time.
                                            IsoneModulesEngine.operateAngJieBasicInfoService.saveMaxInfoId(maxInfoTypeId, jResult.optString("nRetMaxId"));
                                        }
                                    }
                                } else {
                                    // The stored id is not advanced here either, so the same
                                    // window is requested on the next run.
                                    CreateLog.saveLog("updateRetOrderStatus", "获取退单状态信息失败，失败原因：" + jResult.optString("message"));
                                }
                            }
                        }
                    }
                }
            }


        } catch (Exception ex) {
            // An exception ends the loop, so any merchants still left in this pass wait for the
            // next run.
            ex.printStackTrace();
            CreateLog.saveLog("updateRetOrderStatus", "获取退单状态信息失败，失败原因：" + ex.getMessage());

        } finally {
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
     * 更新退单的状态为“已入库”，货到付款订单则由系统自动取消订单
     *
     * @param retOrderId
     * @param status
     * @return 始终为false
     * @throws Exception
     */
    private static boolean updateRetOrderSratusByAngJieERP(String retOrderId, String status) throws Exception {


        // Two lookups are made: the ERP id is loaded first, and its orderId field names the refund
        // order that is then loaded and changed. Exceptions are caught and logged here, so one bad
        // entry does not stop the loop in run.
        try {

            CreateLog.saveLog("updateRetOrderStatus", "7777777777777777777777777777777=" + retOrderId);

            JSONObject jRelationRetOrderInfo = IsoneOrderEngine.afterService.getOrder(retOrderId);

            String returnOrderId = jRelationRetOrderInfo.optString("orderId");

            CreateLog.saveLog("updateRetOrderStatus", "8888888888888888888888888888888=" + returnOrderId);

            JSONObject jRefundOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
            // A missing refund order is logged and the entry is dropped.
            if (jRefundOrder == null) {
                CreateLog.saveLog("updateRetOrderStatus", "退单Id：" + returnOrderId + "，无该退单信息");
                return false;
            }

            //修改状态为“已入库”
            JSONObject jOrderInfo = jRefundOrder.optJSONObject("orderInfo");
            // The value comes from the caller's cStatus, which is always "1" at the single call
            // site.
            JSONObject storageState = new JSONObject();
            storageState.put("name", "已入库");
            storageState.put("value", status);
            jOrderInfo.put("storageState",storageState);
            jRefundOrder.put("orderInfo",jOrderInfo);

            //修改价格，将扩大一百倍的还原
            JSONObject jItems = jRefundOrder.optJSONObject("items");

            // Without items there are no prices to convert, so the entry is dropped before
            // indexing or any cancel.
            if (jItems == null) {
                CreateLog.saveLog("updateRetOrderStatus", "退单Id：" + returnOrderId + "，商品信息为空");
                return false;
            }

            Iterator it = jItems.keys();

            while (it.hasNext()) {
                String itemId = (String) it.next();
                JSONObject jItem = jItems.getJSONObject(itemId);

                if (jItem != null) {

                    // Example: a stored refundPrice of 1250 becomes the divide100 string for
                    // 12.50, replacing the long with a string.
                    String lRefundPrice = PriceUtil.divide100(jItem.optLong("refundPrice"));
                    String lRefundTotalPrice = PriceUtil.divide100(jItem.optLong("refundTotalPrice"));


                    jItem.put("refundPrice", lRefundPrice);
                    jItem.put("refundTotalPrice", lRefundTotalPrice);

                    // Puts the item back under the same key, which replaces its value in place.
                    jItems.put(itemId, jItem);
                }
            }

            jRefundOrder.put("items", jItems);

            // productList is set to the same converted items object.
            jRefundOrder.put("productList", jRefundOrder.optJSONObject("items"));

            // Queues the refund order id for reindexing.
            IsoneOrderEngine.afterService.addIndexingQue(returnOrderId);

            //获取该退单的对应订单信息
            String orderId = jRefundOrder.optString("orderId");

            CreateLog.saveLog("updateRetOrderStatus", "99999999999999999999999999=" + orderId);

            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

            //获取该订单的付款方式,
            String orderPayType = OrderUtil.getOrderPayType(jOrder);
            //货到付款
            if (orderPayType.equals("301")) {
                //系统自动取消订单
                doAutoCancelOrder(orderId, jOrder);
            }

            CreateLog.saveLog("updateRetOrderStatus", returnOrderId + "修改退单状态为已入库成功");

        } catch (Exception ex) {
            ex.printStackTrace();
            CreateLog.saveLog("updateRetOrderStatus", "获取退单状态信息失败，失败原因：" + ex.getMessage());
        }
        return false;
    }


    /**
     * 系统自动取消订单
     *
     * @param orderId
     * @param jOrder
     * @throws Exception
     */
    private static void doAutoCancelOrder(String orderId, JSONObject jOrder) throws Exception {

        // Caches the host IP in the shared field for this and later log entries.
        if (StringUtils.isBlank(LOCAL_IP)) {
            LOCAL_IP = OrderHelper.getLocalIP();
        }

        // Declared outside the try so that the finally block can log whatever was set before an
        // early return or an exception.
        String errMsg = "";
        String userId = "u_sys";
        String realName = "平台";
        String oldValue = "";
        String oldValueId = "";
        String newValue = "";
        String newValueId = "";
        // Taken once at the start and used as the time of the final state log; the item log below
        // takes its own time.
        String currentTime = String.valueOf(System.currentTimeMillis());


        try {

            // The early returns still go through finally, so each refusal is logged as a failure
            // together with its errMsg.
            if (OrderUtil.hasModify(jOrder)) {
                errMsg = "订单信息有变更，系统放弃自动取消订单操作";
                return;
            }

            OrderStateType toApprovalStateType = OrderStateType.approvalState;
            OrderState appState = toApprovalStateType.getState(jOrder);

            //待审批
            if (null != appState && appState == OrderState.a101) {

                errMsg = "订单处于修改待审批状态，系统放弃自动取消订单操作";
                return;
            }

            JSONObject jStates = OrderUtil.getStates(jOrder);
            //当前处理状态
            OrderState processStateValue = OrderUtil.getProcessStateValue(jStates);
            // The state before the change is captured here for the final log.
            oldValue = processStateValue.getDesc();
            oldValueId = processStateValue.name();

            OrderState payStateValue = OrderUtil.getPayStateValue(jStates);

            // The failure message below names this pair of states as unpaid and shipped; any other
            // combination stops the cancel.
            if (processStateValue.equals(OrderState.p102) && payStateValue.equals(OrderState.p200)) {

                //设置订单所有商品行的拒收数量与配送中数量一致
                JSONObject jOldOrder = new JSONObject(jOrder.toString());
                OrderUpdateHelper.setAllShoppingAmount2RejectedAmount(jOrder);

                //保存修改的数据【收货明细】
                boolean saveSuccess = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

                // The item log and the state change happen only after the rejected amounts have
                // been saved.
                if (saveSuccess) {

                    JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
                    JSONArray jOrderItemIdArray = jOrderItems.names();
                    //根据前后两次订单数据比对修改的商品ID
                    JSONObject jUpdateLog = OrderUpdateLogHelper.getUpdateItemInfo(jOrderItems, OrderUtil.getOrderItems(jOldOrder), Helper.changeJSONArray2List(jOrderItemIdArray));
                    jUpdateLog.put("description", "【昂捷ERP拒收入库成功】系统自动取消订单前，设置订单所有商品行的拒收数量与配送中数量一致");
                    jUpdateLog.put("ip", LOCAL_IP);
                    jUpdateLog.put("userId", userId);
                    jUpdateLog.put("realName", realName);
                    jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));

                    //记录操作日志
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT103, jUpdateLog);

                    //系统自动执行取消订单操作
                    OrderStateType toStateType = OrderStateType.processState;

                    // Moves the process state to p111, the step the comments here call the
                    // automatic cancel.
                    IsoneOrderEngine.orderService.updateOrderState(jOrder, toStateType, OrderState.p111, userId, MerchantType.common, null);

                    // The order is read again so the log records the state that was actually
                    // stored.
                    JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(orderId);

                    JSONObject jNewStates = OrderUtil.getStates(jNewOrder);
                    //取消后的处理状态
                    OrderState newProcessStateValue = OrderUtil.getProcessStateValue(jNewStates);
                    newValue = newProcessStateValue.getDesc();
                    newValueId = newProcessStateValue.name();
                } else {
                    // No return here; errMsg alone makes the finally block log a failure.
                    errMsg = "保存订单拒收数量失败，系统放弃自动取消订单操作";
                }
            } else {
                errMsg = "货到付款订单状态不满足[未支付、已出库]条件，系统放弃自动取消订单操作";
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stack text becomes errMsg, so an exception is logged as a failed cancel.
            errMsg = ExceptionUtil.getStackMsg(e);
        } finally {
            try {
                JSONObject jUpdateStateLog = new JSONObject();
                jUpdateStateLog.put("ip", LOCAL_IP);
                jUpdateStateLog.put("userId", userId);
                jUpdateStateLog.put("realName", realName);
                jUpdateStateLog.put("time", currentTime);
                jUpdateStateLog.put("oldValue", oldValue);
                jUpdateStateLog.put("oldValueId", oldValueId);
                jUpdateStateLog.put("newValue", newValue);
                jUpdateStateLog.put("newValueId", newValueId);
                // A blank errMsg means every step ran, which gives the success log OLT107; any
                // other path writes OLT120 with its reason. An error while logging is only
                // printed.
                if (StringUtils.isBlank(errMsg)) {
                    jUpdateStateLog.put("description", "【昂捷ERP拒收入库成功】系统自动取消订单");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
                } else {
                    jUpdateStateLog.put("description", "【昂捷ERP拒收入库成功】系统自动取消订单失败,失败信息为 :" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateStateLog);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
