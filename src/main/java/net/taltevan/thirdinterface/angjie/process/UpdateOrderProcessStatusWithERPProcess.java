/*
 * Polls an external ERP for each eligible merchant and applies two change feeds to local orders:
 * payment-record changes and order status changes. For each feed, run reads a stored high-water
 * id, asks the ERP for its latest id, fetches at most 50 newer records, applies them, then stores
 * the id the ERP returned. Payment changes are grouped by order alias code and handed to
 * updateOrderPayByAngJieERP. Status records go to updateOrderSratusByAngJieERP, or, for status
 * "5", to generateRefundOrder, which either defers to doAutoCancelOrder or writes refund intents
 * under an ERP hold and cancels the order. A static flag checked under LOCK_KEY makes a call of
 * run that overlaps a running pass return at once, and every write is made as one of the fixed
 * user ids in the code.
 */
package net.taltevan.thirdinterface.angjie.process;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUpdateHelper;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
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
 * 同步安洁数据,更新订单生产状态,支付方式变化
 */
public class UpdateOrderProcessStatusWithERPProcess {
    /**
     * Set and cleared only inside synchronized(LOCK_KEY) in run, so a caller that arrives while a
     * pass is underway sees true and returns at once; being public, other code can also read or
     * change it.
     */
    public static boolean isRunning = false;
    /**
     * Monitor for the isRunning test; as a string literal it is interned, so any code that
     * synchronizes on the same literal text shares this lock.
     */
    public static final String LOCK_KEY = "UpdateOrderProcessStatusWithERPProcess";
    private static Log log = LogFactory.getLog(UpdateOrderProcessStatusWithERPProcess.class);

    /**
     * Runs one synchronization pass over all merchants; args is not read. An error in a merchant's
     * payment phase is logged and its status phase still runs, while an error anywhere else ends
     * the whole pass through the outer catch. The finally block clears isRunning on every exit,
     * including the early return in the status phase.
     */
    public static void run(String[] args) throws Exception {

        // Test-and-set under the lock so two threads cannot both see false and both start; the
        // actual work runs outside the lock.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {
            // Only the value "2" enables the pass; any other value goes straight to finally.
            String third = MerchantSysArgumentUtil.getThirdERPDocking();
            //判断系统是否安洁对接的
            if (third.equals("2")) {
                long rowsCount = 0;
                int start = 0;
                int limit = 20;
                //判断系统是否是多商家平台
                boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
                //所有商家objId列表
                List<String> ids = new ArrayList<String>();
                // A single-merchant platform uses only the fixed id m_100; otherwise every
                // merchant in the col_merchant_all list is considered.
                if (!isAppMulMerchant) {
                    ids.add("m_100");
                } else {
                    //获取所有的商家
                    ISortList sortLists = IsoneModulesEngine.merchantService.getList("col_merchant_all");
                    rowsCount = sortLists.getSize();
                    // The whole list is read in one range, from 0 to its size.
                    List<SortListObject> list = sortLists.getRange(start, (int) rowsCount);
                    ids = Util.getIds(list);
                }
                //获取商家信息
                List<JSONObject> result = IsoneModulesEngine.merchantService.getCheckoutOrHeadCopies(ids);
                for (int i = 0; i < result.size(); i++) {
                    JSONObject jMerchant = result.get(i);
                    if (jMerchant != null) {
                        // optString gives an empty string for a missing certifyState, so such a
                        // merchant passes this test.
                        String certifyState = jMerchant.optString("certifyState");
                        //判断商家是否未认证
                        if (!certifyState.equals("0")) {
                            // The acId lookup is per merchant; a blank acId skips both phases for
                            // that merchant.
                            String mId = jMerchant.optString("objId");
                            //获取商家是否有安洁账号
                            String acId = AngJieInterfaceUtil.getAcId(mId);
                            //判断acId是否为空
                            if (!StringUtils.isBlank(acId)) {
                                // The label lets the equal-ids case leave just the payment phase
                                // and fall through to the status phase. The continue statements
                                // inside it move to the next merchant instead, so a blank or
                                // failed max-id reply for payments also skips that merchant's
                                // status phase.
                                paySync:
                                try {
                                    //获取支付方式变化表字段名
                                    String maxorderPayTypeId = IsoneModulesEngine.operateAngJieBasicInfoService.setMaxInfoTypeId("orderPay", mId);
                                    //获取中间表的支付方式变化表中最大的ID
                                    int maxOrderPayId = IsoneModulesEngine.operateAngJieBasicInfoService.getMaxInfoId(maxorderPayTypeId);
                                    // The stored id is read under a per-merchant key from
                                    // setMaxInfoTypeId, and the same key is used to save the new
                                    // id after the batch.
                                    int nMaxOrderPayId = 0;
                                    //获取安洁订单支付方式变化表最大ID
                                    String nMaxIdOrderPay = IsoneModulesEngine.angJieBasicInfoService.getAngJieLastMaxInfoId("支付方式", maxOrderPayId);
                                    // Blank reply from the ERP: log it and go to the next
                                    // merchant.
                                    if (!StringUtils.isNotBlank(nMaxIdOrderPay)) {
                                        CreateLog.saveLog("updateOrderPay", "商家Id为：" + mId + "，nMaxIdInfo为空");
                                        continue;
                                    }
                                    // A reply that is not valid JSON throws, and the catch at the
                                    // end of the payment phase logs it.
                                    JSONObject jNMaxIdInfo = new JSONObject(nMaxIdOrderPay);
                                    String success = jNMaxIdInfo.optString("strRet");
                                    //判断获取最大Id是否成功
                                    if (!success.equals("true")) {
                                        CreateLog.saveLog("updateOrderPay", "商家Id为：" + mId + "，获取信息变化最大Id错误，错误原因："
                                                + jNMaxIdInfo.optString("message"));
                                        continue;
                                    }
                                    //获取返回的支付方式变化表最大ID
                                    nMaxOrderPayId = jNMaxIdInfo.optInt("nMaxId");
                                    //判断中间表支付方式变化表的最大Id是否等于安洁表的支付方式变化表的最大Id
                                    if (nMaxOrderPayId == maxOrderPayId) {
                                        // Nothing new for payments: leave only the labeled block
                                        // and continue with order statuses.
                                        break paySync;
                                    }
                                    // nMaxOrderPayId is reused as the batch size, the gap between
                                    // the ERP id and the stored id capped at 50. Example: stored
                                    // 100 and ERP 180 give a gap of 80, so 50 records are
                                    // requested with end id 150; ERP 120 gives 20 records with end
                                    // id 120.
                                    if (nMaxOrderPayId - maxOrderPayId > 50)
                                        nMaxOrderPayId = 50;
                                    else
                                        nMaxOrderPayId = nMaxOrderPayId - maxOrderPayId;
                                    //根据商家获取安洁支付方式变化记录
                                    String basicOrderPayResult = IsoneModulesEngine.angJieBasicInfoService.getAngJieBasicsInfo("支付方式", maxOrderPayId, nMaxOrderPayId,
                                            maxOrderPayId+nMaxOrderPayId);
                                    // The request passes the stored id, the batch size and their
                                    // sum; the reply is read for strRet, jsonData, message and
                                    // nRetMaxId.
                                    JSONObject jOrderPayResult = new JSONObject(basicOrderPayResult);
                                    if (jOrderPayResult != null) {
                                        String success1 = jOrderPayResult.optString("strRet");
                                        if (success1.equals("true")) {
                                            // A blank jsonData or an empty array leaves the stored
                                            // id unchanged, so the same range is requested on the
                                            // next pass.
                                            if(StringUtils.isNotBlank(jOrderPayResult.optString("jsonData"))) {
                                                JSONArray jBasicOrderInfoArray = new JSONArray(jOrderPayResult.optString("jsonData"));
                                                if (jBasicOrderInfoArray != null && jBasicOrderInfoArray.length()>0) {
                                                    // Raw map from order alias code (oId) to that
                                                    // order's payment records, kept in the order the ERP
                                                    // sent them.
                                                    Map map = new HashMap();
                                                    // The merchant's payment methods, matched by name
                                                    // against each record's cType.
                                                    List<JSONObject> paymentList=IsoneModulesEngine.merchantPaymentService.getMerchantSimplePayments(mId);
                                                    //遍历jBasicOrderInfo
                                                    for (int j = 0; j < jBasicOrderInfoArray.length(); j++) {
                                                        // Records that are null or lack cType or oId are
                                                        // dropped.
                                                        JSONObject jBasicOrderInfo = jBasicOrderInfoArray.optJSONObject(j);
                                                        //判断返回的支付方式信息
                                                        if (jBasicOrderInfo!=null&& StringUtils.isNotBlank(jBasicOrderInfo.optString("cType")) && StringUtils.isNotBlank(jBasicOrderInfo.optString("oId"))) {
                                                            List<JSONObject> list = null;
                                                            //循环支付方式
                                                            for (JSONObject jPayment:paymentList){
                                                                //判断商家拥有的支付方式跟返回的支付方式是否相等
                                                                if (jBasicOrderInfo.optString("cType").equals(jPayment.optString("paymentName"))){
                                                                    // The first payment method whose paymentName equals
                                                                    // cType copies its id, name and interface id into
                                                                    // the record. A record with no match gets no
                                                                    // paymentId, and updateOrderPayByAngJieERP later
                                                                    // rejects its whole order.
                                                                    jBasicOrderInfo.put("paymentId",jPayment.optString("id"));
                                                                    jBasicOrderInfo.put("paymentName",jPayment.optString("paymentName"));
                                                                    jBasicOrderInfo.put("payInterfaceId",jPayment.optString("payInterfaceId"));
                                                                    break;
                                                                }
                                                            }
                                                            //判断map中是否有这个订单ID
                                                            if(map.get(jBasicOrderInfo.optString("oId"))==null){
                                                                // The first record for an order creates its list and
                                                                // later ones are appended, so each order gets one
                                                                // call with all its changes from this batch.
                                                                list = new Vector<JSONObject>();
                                                                list.add(jBasicOrderInfo);
                                                                map.put(jBasicOrderInfo.optString("oId"), list);
                                                            }else {
                                                                list = (List<JSONObject>) map.get(jBasicOrderInfo.optString("oId"));
                                                                list.add(jBasicOrderInfo);
                                                            }
                                                        }
                                                    }
                                                    //遍历订单Id Key
                                                    for (Object key : map.keySet()) {
                                                        if (key!=null&&map.get(key)!=null) {
                                                            // The boolean result is not read; a failed order
                                                            // does not stop the others or the saving of the
                                                            // stored id below.
                                                            updateOrderPayByAngJieERP((String)key,
                                                                    (List<JSONObject>)map.get(key));
                                                        }
                                                    }
                                                    // Saves the ERP-reported nRetMaxId, not the
                                                    // requested end id, after every grouped order has
                                                    // been handed over.
                                                    IsoneModulesEngine.operateAngJieBasicInfoService.saveMaxInfoId(maxorderPayTypeId,jOrderPayResult.optString("nRetMaxId"));
                                                }
                                            }
                                        }else {
                                            CreateLog.saveLog("updateOrderPay", "获取订单支付变更记录信息失败，失败原因：" + jOrderPayResult.optString("message"));
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failure in the payment phase is logged here and the
                                    // merchant's status phase still runs.
                                    CreateLog.saveLog("updateOrderPay", "获取订单支付变更信息失败，失败原因：" + e.getMessage());
                                    e.printStackTrace();
                                }

                                //获取信息变化表字段名
                                String maxInfoTypeId = IsoneModulesEngine.operateAngJieBasicInfoService.setMaxInfoTypeId("order", mId);
                                //获取中间表信息变化表中最大的ID
                                int maxId = IsoneModulesEngine.operateAngJieBasicInfoService.getMaxInfoId(maxInfoTypeId);
                                // Same high-water scheme as for payments, under the per-merchant
                                // order key; optInt later gives 0 for a missing nMaxId.
                                int nMaxId = 0;
                                //获取安洁返回的最大ID
                                String nMaxIdInfo = IsoneModulesEngine.angJieBasicInfoService.getAngJieLastMaxInfoId("订单状态", maxId);
                                // Unlike the payment phase, a blank reply here returns from run,
                                // so merchants after this one are not processed in this pass.
                                if (!StringUtils.isNotBlank(nMaxIdInfo)) {
                                    CreateLog.saveLog("updateOrderStatus", "商家Id为：" + mId + "，nMaxIdInfo为空");
                                    return;
                                }
                                JSONObject jNMaxIdInfo = new JSONObject(nMaxIdInfo);
                                String success = jNMaxIdInfo.optString("strRet");
                                //判断获取最大Id是否成功
                                if (success.equals("true")) {
                                    //获取返回的信息变化表最大ID
                                    nMaxId = jNMaxIdInfo.optInt("nMaxId");
                                    //判断中间表信息变化表的最大Id是否等于安洁表的信息变化表的最大Id
                                    if (maxId == nMaxId) {
                                        //如果等于就结束
                                        continue;
                                    }
                                    // Batch size is the id gap capped at 50, as for payments:
                                    // stored 30 and ERP 35 request 5 records ending at 35.
                                    if (nMaxId - maxId > 50)
                                        nMaxId = 50;
                                    else
                                        nMaxId = nMaxId - maxId;
                                    //根据商家获取安洁订单生产状态
                                    String basicResult = IsoneModulesEngine.angJieBasicInfoService.getAngJieBasicsInfo("订单状态", maxId, nMaxId,
                                            maxId+nMaxId);
                                    int lastMaxId = maxId + nMaxId;
                                    JSONObject jResult = new JSONObject(basicResult);
                                    if (jResult != null) {
                                        String success1 = jResult.optString("strRet");
                                        if (success1.equals("true")) {
                                            if(StringUtils.isNotBlank(jResult.optString("jsonData"))) {
                                                JSONArray jBasicOrderInfoArray = new JSONArray(jResult.optString("jsonData"));
                                                if (jBasicOrderInfoArray != null && jBasicOrderInfoArray.length()>0) {
                                                    //遍历jBasicOrderInfo
                                                    for (int j = 0; j < jBasicOrderInfoArray.length(); j++) {
                                                        JSONObject jBasicOrderInfo = jBasicOrderInfoArray.optJSONObject(j);
                                                        //判断返回的订单状态信息
                                                        if (jBasicOrderInfo != null) {
                                                            // id is used as the local order alias code; cStatus
                                                            // selects the action and cTranSerialNo goes into
                                                            // payment details.
                                                            String orderId = jBasicOrderInfo.optString("id");
                                                            //订单状态
                                                            String status = jBasicOrderInfo.optString("cStatus");
                                                            String tranSerialNo = jBasicOrderInfo.optString("cTranSerialNo");
                                                            String cSenderInfo = jBasicOrderInfo.optString("cSenderInfo");
                                                            //判断订单状态是否为接收订单
                                                            if (status.equals("2")) {
                                                                //调用接口更改订单状态
                                                                updateOrderSratusByAngJieERP(orderId, status, mId,tranSerialNo);
                                                            } else if (status.equals("3")) {
                                                                // Statuses "2" and "3" both go to the status update,
                                                                // which maps them to p102 and p112.
                                                                updateOrderSratusByAngJieERP(orderId, status, mId,tranSerialNo);
                                                            } else if (status.equals("5")) {
                                                                // Status "5" goes to refund and cancel handling with
                                                                // cSenderInfo as the description text. Any other
                                                                // status is skipped, but the saved id still moves
                                                                // past it.
                                                                generateRefundOrder(orderId, cSenderInfo);
                                                            }
                                                        }
                                                    }
                                                    //修改订单信息变化表最大Id
                                                    IsoneModulesEngine.operateAngJieBasicInfoService.saveMaxInfoId(maxInfoTypeId,jResult.optString("nRetMaxId"));
                                                }
                                            }
                                        }else {
                                            // The reply reported failure; the stored id is not
                                            // advanced.
                                            CreateLog.saveLog("updateOrderStatus", "获取订单状态信息失败，失败原因：" + jResult.optString("message"));
                                        }
                                    }
                                }else {
                                    CreateLog.saveLog("updateOrderStatus", "商家Id为：" + mId + "，获取信息变化最大Id错误，错误原因："
                                            + jMerchant.optString("message"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception not caught by the payment phase ends the whole pass here, and the
            // remaining merchants wait for the next call.
            ex.printStackTrace();
            CreateLog.saveLog("updateOrderStatus", "获取订单状态信息失败，失败原因：" + ex.getMessage());
        } finally {
            // Always clears the flag so the next call can run.
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static boolean updateOrderSratusByAngJieERP(String orderId, String status,String merchantId,String tranSerialNo) throws Exception {
        try {
            // Moves one order, found by alias code, to p102 or p112 and writes an OLT107 state log
            // as user u_0. It returns false with a log entry when the order is missing, the status
            // is not mapped, the order is in p111, the approval check gives 0, or any exception
            // occurs, so exceptions do not leave the method despite its throws clause.
            JSONObject jOldOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderId);
            if (jOldOrder == null) {
                CreateLog.saveLog("updateOrderStatus", "订单Id为：" + orderId + "，该订单不存在。");
                return false;
            }

            //获取支付方式
            String paymentType = OrderUtil.getOrderPayType(jOldOrder);

            //获取订单状态
            String toState = "";
            // Only "2" and "3" are mapped; "5" and unknown values leave toState empty.
            if (status.equals("2")) {
                toState = OrderState.p102.name();
            } else if (status.equals("3")) {
                toState = OrderState.p112.name();
            } else if (status.equals("5")) {
            }

            // With no target state nothing is changed.
            if (StringUtils.isBlank(toState)) {
                return false;
            }

            //订单类型，processState代表订单处理状态
            String toStateType = "processState";
            //操作方式固定为common
            MerchantType merchantType = MerchantType.common;

            //将类型和状态转换为枚举类型
            OrderStateType toOrderStateType = OrderStateType.valueOf(toStateType);
            // valueOf cannot fail here because toState is only ever p102 or p112.
            OrderState toOrderState = OrderState.valueOf(toState);
            // toOrderStateType is always processState here, so the first test always holds and
            // only pack orders skip the cancelled and approval checks.
            if (toOrderStateType != OrderStateType.approvalState && OrderUtil.getOrderType(jOldOrder) != OrderType.pack) {
                //检查订单处理状态，已取消状态时不允许从程序直接修改
                JSONObject jStates = OrderUtil.getStates(jOldOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);

                // An order already in p111 is refused; all other states pass.
                switch (processState) {
                    case p111:
                        CreateLog.saveLog("updateOrderStatus", "订单Id为：" + orderId + "，当前订单已取消，不允许修改。");
                        return false;
                    default:
                        break;
                }
                //检查订单
                JSONObject jCheckResult = OrderCancelHelper.checkOrderApprovalInfo(jOldOrder);
                int resultState = jCheckResult.optInt("result");
                // A result of 0 from the approval check blocks the update.
                if (resultState == 0) {
                    CreateLog.saveLog("updateOrderStatus", "订单Id为：" + orderId + "，当前订单未经审批，不允许修改。");
                    return false;
                }
            }

            //检查支付状态
            JSONObject jStates = OrderUtil.getStates(jOldOrder);
            JSONObject jPayState = OrderUtil.getPayState(jStates);
            String payStatus = "";
            if (jPayState != null && jPayState.length() > 0) {
                payStatus = jPayState.optString("state");
            }

            //如果是货到付款（301）,目标状态为p112且未支付成功，设置支付状态为支付成功
            if (paymentType.equals("301") && toState.equals("p112") &&
                    !payStatus.equals("p201")) {

                // For a "301" order moving to p112 that is not in p201, each unpaid payment record
                // is settled in full; the pay state is then set to p201 even when no unpaid record
                // was found.
                List<String> unPayRecIds = OrderHelper.getUnPayPayIdsInfo(jOldOrder);
                if (unPayRecIds != null && unPayRecIds.size() > 0) {
                    // One timestamp shared by every detail written in this loop.
                    String curTime = String.valueOf(System.currentTimeMillis());
                    JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOldOrder);
                    JSONObject jPayDetails = null;
                    JSONObject jPayRecInfo = null;
                    String paymentName = null;
                    String paymentId = null;

                    //设置备注信息
                    String remark = "商家已确认收款";


                    for (String payRecId : unPayRecIds) {
                        if (StringUtils.isBlank(payRecId)) {
                            continue;
                        }

                        // Records are looked up by id in the order's pay-record map.
                        jPayRecInfo = jPayInfo.optJSONObject(payRecId);
                        paymentName = jPayRecInfo.optString("paymentName");
                        paymentId = jPayRecInfo.optString("paymentId");
                        long moneyAmount = OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.moneyAmount);
                        // needPayMoneyAmount is read before it is zeroed below, because the new
                        // detail records exactly that outstanding part. Example: moneyAmount 10000
                        // and needPayMoneyAmount 4000 leave the record at payMoneyAmount 10000 and
                        // needPayMoneyAmount 0, with a detail of 4000.
                        long needPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.needPayMoneyAmount);

                        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount, moneyAmount);
                        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.needPayMoneyAmount, 0);
                        jPayRecInfo.put("tranSerialNo", tranSerialNo);
                        jPayRecInfo.put("remark", remark);
                        // State "1", with its display name, marks the record as paid.
                        jPayRecInfo.put("state", "1");
                        jPayRecInfo.put("stateName", OrderHelper.getPayRecStateName("1"));

                        //新增payDetail
                        jPayDetails = new JSONObject();
                        // The detail carries the same payment, serial number and remark as its
                        // record, timed at curTime.
                        jPayDetails.put("payRecId", jPayRecInfo.optString("payRecId"));
                        jPayDetails.put("paymentId", paymentId);
                        jPayDetails.put("paymentName", paymentName);
                        jPayDetails.put("tranSerialNo", tranSerialNo);
                        jPayDetails.put("remark", remark);
                        jPayDetails.put("state", "1");
                        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                        jPayDetails.put("createTime", curTime);
                        jPayDetails.put("payTime", curTime);

                        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, needPayMoneyAmount);
                        // Attaches the detail to its record as user u_0.
                        OrderUtil.setPayDetails(jPayRecInfo, jPayDetails, "u_0");
                    }

                    //修改orderPriceInfo
                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOldOrder);
                    // Order totals follow: nothing left to pay, and the paid total set to
                    // totalOrderRealPrice.
                    long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, 0);
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderRealPrice);
                    // The order is saved only when unpaid records existed.
                    IsoneOrderEngine.orderService.updateOrder(jOldOrder.optString("id"), jOldOrder, "u_0");
                }


                //设置支付状态为支付成功
                IsoneOrderEngine.orderService.updateOrderState(jOldOrder, OrderStateType.payState, OrderState.p201, "u_0", merchantType, null);
            }

            //设置日志信息
            JSONObject jUpdateStateLog = new JSONObject();
            // The log takes the old state from the order as read at the start and the new state
            // from a fresh lookup after the update.
            String ip = AngJieInterfaceUtil.getPosIp();
            jUpdateStateLog.put("ip", ip);
            JSONObject jUser = IsoneModulesEngine.userService.getUser("u_0");
            String realName = UserUtil.getRealName(jUser);
            jUpdateStateLog.put("userId", "u_0");
            jUpdateStateLog.put("realName", realName);
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateStateLog.put("description", "进程修改订单（昂捷对接）");
            // The old state must be captured before updateOrderState runs.
            OrderState oldOrderState = toOrderStateType.getState(jOldOrder);
            jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
            jUpdateStateLog.put("oldValueId", oldOrderState.name());
            //更新订单状态
            IsoneOrderEngine.orderService.updateOrderState(jOldOrder, toOrderStateType, toOrderState, "u_0", merchantType, null);
            // Reloaded by alias code so the logged new value is the stored state.
            JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderId);

            OrderState newOrderState = toOrderStateType.getState(jNewOrder);
            jUpdateStateLog.put("newValue", newOrderState.getDesc());
            jUpdateStateLog.put("newValueId", newOrderState.name());
            //添加日志
            IsoneOrderEngine.orderLogService.addLog(jNewOrder.optString("id"), OrderLogType.OLT107, jUpdateStateLog);
            CreateLog.saveLog("updateOrderStatus", "订单Id为：" + orderId + "，修改订单状态为" + toState + "成功");
            return true;
        } catch (Exception ex) {
            CreateLog.saveLog("updateOrderStatus", "订单Id为：" + orderId + "，" + ex.getMessage());
        }
        return false;
    }

    /**
     * Replaces the payment records of one order, found by alias code, with the ERP records grouped
     * for it in run, then saves the order and logs old and new payment text under OLT105. It uses
     * the same cancelled and approval gates as the status update. Only payment type "301" is
     * changed; for any other type it returns true with nothing written. It returns false without
     * saving when a gate fails, a record has a bad date or no paymentId, or nothing was added, and
     * false on any exception.
     */
    private static boolean updateOrderPayByAngJieERP(String orderId,List<JSONObject> jOrderPayInfos) throws Exception {
        try {
            JSONObject jOldOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderId);
            if (jOldOrder == null) {
                CreateLog.saveLog("updateOrderStatus", "订单Id为：" + orderId + "，该订单不存在。");
                return false;
            }

            //获取支付方式
            String paymentType = OrderUtil.getOrderPayType(jOldOrder);

            //订单类型，processState代表订单处理状态
            String toStateType = "processState";
            //操作方式固定为common
            MerchantType merchantType = MerchantType.common;

            //将类型和状态转换为枚举类型
            OrderStateType toOrderStateType = OrderStateType.valueOf(toStateType);
            // toOrderStateType is always processState here, so only pack orders skip the two
            // checks.
            if (toOrderStateType != OrderStateType.approvalState && OrderUtil.getOrderType(jOldOrder) != OrderType.pack) {
                //检查订单处理状态，已取消状态时不允许从程序直接修改
                JSONObject jStates = OrderUtil.getStates(jOldOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);

                switch (processState) {
                    case p111:
                        CreateLog.saveLog("updateOrderPay", "订单Id为：" + orderId + "，当前订单已取消，不允许修改。");
                        return false;
                    default:
                        break;
                }
                //检查订单
                JSONObject jCheckResult = OrderCancelHelper.checkOrderApprovalInfo(jOldOrder);
                int resultState = jCheckResult.optInt("result");
                if (resultState == 0) {
                    CreateLog.saveLog("updateOrderPay", "订单Id为：" + orderId + "，当前订单未经审批，不允许修改。");
                    return false;
                }
            }

            //如果是货到付款（301）
            if (paymentType.equals("301")){
                // Text of the existing payment records, built before they are replaced, for the
                // log's oldValue.
                StringBuffer oldValue = new StringBuffer();
                // The existing records are read only to build the log text.
                JSONArray jOldPayRec = OrderUtil.getPayRecArrayInfo(jOldOrder);
                if (jOldPayRec != null) {
                    for (int i = 0; i < jOldPayRec.length(); i++) {
                        JSONObject jPayRec = (JSONObject) jOldPayRec.get(i);
                        if (jPayRec != null) {
                            String payRecState = jPayRec.optString("state");
                            payRecState = OrderHelper.getPayRecStateName(payRecState);
                            //获取原来支付记录信息
                            oldValue.append("支付方式：").append(jPayRec.optString("paymentName")+ "  支付状态：" + payRecState + "  支付金额："
                                    + jPayRec.optString("fMoneyAmount")).append("<BR/>");
                        }
                    }
                }
                StringBuffer newValue = new StringBuffer();
                // isOk is set to true on failure: a payment date that does not parse, or a record
                // with no paymentId. A true value makes the method return false after the loop
                // without saving.
                boolean isOk = false;
                // Starts empty and collects the new records; after the loop it becomes the order's
                // whole pay-record info through setPayRecsInfo.
                JSONObject jPayInfo = new JSONObject();
                String curTime = String.valueOf(System.currentTimeMillis());
                //遍历该订单的所有支付方式变化的记录
                for (JSONObject jOrderPay:jOrderPayInfos){
                    // Null entries in the grouped list are skipped.
                    if (jOrderPay == null) continue;
                    String paymentName = jOrderPay.optString("paymentName");
                    String paymentId = jOrderPay.optString("paymentId");
                    String payInterfaceId = jOrderPay.optString("payInterfaceId");

                    String cAccount = jOrderPay.optString("cAccount");
                    String cAmount = jOrderPay.optString("cAmount");
                    String cPayAmount = jOrderPay.optString("cPayAmount");
                    String cNote = jOrderPay.optString("cNote");
                    String cBank = jOrderPay.optString("cBank");
                    String cPayDate = jOrderPay.optString("cPayDate");
                    long payDate = 0;
                    try {
                        // A parse failure keeps payDate at 0 and lets the loop go on for this
                        // record, but the order is not saved.
                        payDate = DateUtil.getStringTime(cPayDate);
                    } catch (Exception e) {
                        CreateLog.saveLog("updateOrderPay", "订单Id为："+orderId+"，出现异常信息：支付时间格式不对!");
                        isOk = true;
                        e.printStackTrace();
                    }
                    //设置备注信息
                    if (StringUtils.isBlank(cNote)) {
                        // A blank note falls back to the fixed confirmation remark.
                        cNote = "商家已确认收款";
                    }

                    // paymentId is set in run only when cType matched a merchant payment method;
                    // one unmatched record stops the loop and rejects the order.
                    if (StringUtils.isBlank(paymentId)) {
                        CreateLog.saveLog("updateOrderPay", "订单Id为："+orderId+"，商家不支此"+jOrderPay.optString("cType")+"支付方式!");
                        isOk = true;
                        break;
                    }
                    // Amount strings are converted with PriceUtil.multiply100 into the long values
                    // stored under the price keys.
                    long amount = PriceUtil.multiply100(cAmount);
                    long payMoneyAmount = PriceUtil.multiply100(cPayAmount);

                    JSONObject jPayRecInfo = new JSONObject();
                    OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.moneyAmount, amount);
                    OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                    // Each ERP record is stored as fully paid: nothing left to pay and state "1".
                    OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.needPayMoneyAmount, 0);
                    jPayRecInfo.put("paymentId", paymentId);
                    jPayRecInfo.put("paymentName", paymentName);
                    jPayRecInfo.put("payInterfaceId", payInterfaceId);
                    // cAccount becomes the transaction serial number of both the record and its
                    // detail.
                    jPayRecInfo.put("tranSerialNo", cAccount);
                    jPayRecInfo.put("remark", cNote);
                    jPayRecInfo.put("state", "1");
                    jPayRecInfo.put("stateName", OrderHelper.getPayRecStateName("1"));

                    //新增支付记录及payDetail
                    OrderUtil.addPayRecInfo(jOldOrder, jPayInfo, jPayRecInfo, OrderUtil.getOrderType(jOldOrder), "u_0");

                    // addPayRecInfo has just added the record into jPayInfo for the order's type;
                    // payRecId is read from the record after that call.
                    JSONObject jPayDetails = new JSONObject();
                    jPayDetails.put("payRecId", jPayRecInfo.optString("payRecId"));
                    jPayDetails.put("paymentId", paymentId);
                    jPayDetails.put("paymentName", paymentName);
                    jPayDetails.put("payInterfaceId", payInterfaceId);
                    jPayDetails.put("tranSerialNo", cAccount);
                    jPayDetails.put("bank", cBank);
                    jPayDetails.put("remark", cNote);
                    jPayDetails.put("state", "1");
                    jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                    jPayDetails.put("createTime", curTime);
                    // The payment time comes from cPayDate, while createTime is the shared current
                    // time.
                    jPayDetails.put("payTime", String.valueOf(payDate));

                    OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
                    OrderUtil.setPayDetails(jPayRecInfo, jPayDetails, "u_0");

                    //修改日志信息
                    newValue.append("支付方式：").append(jPayRecInfo.optString("paymentName")
                                    + "  支付状态：已支付  支付金额："
                                    + jPayRecInfo.optString("fMoneyAmount")).append("<BR/>");

                }
                if (isOk){
                    return false;
                }
                // An empty set of new records is rejected and nothing is saved.
                if (jPayInfo.length()==0){
                    CreateLog.saveLog("updateOrderPay", "订单Id为："+orderId+"，支付记录为空不能修改。");
                    return false;
                }
                // Overwrites the order's payment records with the new set, then saves as user u_0.
                OrderUtil.setPayRecsInfo(jOldOrder, jPayInfo);
                IsoneOrderEngine.orderService.updateOrder(jOldOrder.optString("id"), jOldOrder, "u_0");
                // The log entry is written only when both texts are non-empty, so an order with no
                // earlier payment records gets no OLT105 entry.
                if (oldValue.length()>0 && newValue.length()>0) {
                    JSONObject jUpdateLog =new JSONObject();
                    String ip = AngJieInterfaceUtil.getPosIp();
                    jUpdateLog.put("ip",ip);
                    JSONObject jUser = IsoneModulesEngine.userService.getUser("u_0");
                    String realName = UserUtil.getRealName(jUser);
                    jUpdateLog.put("userId","u_0");
                    jUpdateLog.put("realName",realName);
                    jUpdateLog.put("time",String.valueOf(System.currentTimeMillis()));
                    StringBuffer addRemarks = new StringBuffer();
                    addRemarks.append("记录昂捷支付变更前的支付信息").append("<BR/>");
                    jUpdateLog.put("oldValue",oldValue);
                    jUpdateLog.put("newValue",newValue);
                    jUpdateLog.put("description",addRemarks.toString());
                    IsoneOrderEngine.orderLogService.addLog(jOldOrder.optString("id"), OrderLogType.OLT105, jUpdateLog);
                }
                // Success is logged under the updateOrderStatus category.
                CreateLog.saveLog("updateOrderStatus", "订单Id为："+orderId+"，修改订单支付变更记录成功！");
            }
            return true;
        } catch (Exception ex) {
            CreateLog.saveLog("updateOrderPay", "订单Id为："+orderId+"，出现异常信息："+ex.getMessage());
        }
        return false;
    }

    /**
     * Builds a return-product after-sales order covering every item of an order, found by alias
     * code, with fixed duty, reason and customer-return delivery data. It registers that order
     * through afterService.addOrder and then saves the updated source order as its buyer. A "301"
     * order for which isPayOnline is false gets no return order. Prices go from decimal strings to
     * long values, and all failures are caught and logged.
     */
    public static void generateReturnOrder(String orderAliasCode) throws Exception {
        try {
            String userId = "u_0";
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            JSONObject orderInfo = new JSONObject();
            // opertType stays "default", so the Barter2Return branch below is not taken and the
            // choose amount becomes chooseAmount minus exchangedAmount.
            String opertType = "default";
            String orderType = "returnProduct";
            String createTime = "";
            Date nowDate = new Date();
            createTime = String.valueOf(nowDate.getTime());
            String remark = "";
            String cusRemark = "";

            JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
            if(null==jOrder) {
                CreateLog.saveLog("generateReturnOrder","订单Id为："+orderAliasCode+"，生成退货单失败，失败原因：该订单对象不存在");
                return;
            }
            String orderId = OrderUtil.getOrderId(jOrder);
            String paymentType = OrderUtil.getOrderPayType(jOrder);
            // A "301" order goes on only when at least one of its payment records is an online
            // payment.
            if (paymentType.equals("301")){
                if (!isPayOnline(jOrder)) {
                    cusRemark = "此退货单为货到付款订单拒收生成无需添加退款意向";
                    CreateLog.saveLog("generateReturnOrder", "订单Id为：" + orderAliasCode + "，" + cusRemark);
                    return;
                }
            }

            JSONObject jDuty = new JSONObject();
            boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            // Only the duty label depends on the multi-merchant setting; its value is "0" either
            // way.
            if (isAppMulMerchant) {
                jDuty.put("name","商家责任");
            } else {
                jDuty.put("name","商城责任");
            }
            jDuty.put("value","0");
            orderInfo.put("duty",jDuty);

            JSONObject jReason = new JSONObject();
            // The reason is fixed for every return order built here.
            jReason.put("id","re_50001");
            jReason.put("name","客户误购、多购");
            jReason.put("value","02");
            orderInfo.put("reason",jReason);

            JSONObject deliveryInfo = new JSONObject();

            JSONObject deliveryType =  new JSONObject();
            // Delivery is fixed to the customer sending the goods back and paying for it, with
            // empty carrier, address and contact fields.
            deliveryType.put("name","客户寄回");
            deliveryType.put("value","1");
            deliveryInfo.put("deliveryType",deliveryType);

            JSONObject deliveryPayer = new JSONObject();
            deliveryPayer.put("name", "客户");
            deliveryPayer.put("value", "1");
            deliveryInfo.put("deliveryPayer",deliveryPayer);

            deliveryInfo.put("deliveryName", "");
            deliveryInfo.put("deliveryNo", "");
            deliveryInfo.put("userName", "");
            deliveryInfo.put("mobile", "");
            deliveryInfo.put("deliveryPrice", "0");
            deliveryInfo.put("addressId", "");

            JSONObject priceInfo = jOrder.optJSONObject("priceInfo");
            String dDeliveryPrice = "0";
            // The refund total is the order's product price and the expense total its real price,
            // both read as decimal strings.
            String totalRefundPrice = priceInfo.optString("fTotalProductPrice");
            String totalExpensePrice = priceInfo.optString("fTotalOrderRealPrice");

            JSONArray orderProducts = OrderUtil.getItems(jOrder);
            JSONObject productsMap = new JSONObject();
            // Per-item map keyed by itemId; the item's full amount is used as both exchangedAmount
            // and chooseAmount.
            for (int i=0;i<orderProducts.length();i++) {
                JSONObject item = orderProducts.optJSONObject(i);
                JSONObject itemPriceInfo = item.optJSONObject("priceInfo");
                JSONObject productMapItem = new JSONObject();
                productMapItem.put("itemId",item.optString("itemId"));
                productMapItem.put("exchangedAmount",item.optString("amount"));
                productMapItem.put("chooseAmount",item.optString("amount"));
                productMapItem.put("refundPrice",itemPriceInfo.optString("fUnitPrice"));
                productMapItem.put("refundTotalPrice",itemPriceInfo.optString("fTotalPrice"));
                productMapItem.put("totalPrice",itemPriceInfo.optString("fTotalPrice"));
                productsMap.put(item.optString("itemId"),productMapItem);
            }

            // approveStatus is dropped from the source order before it is saved again at the end.
            jOrder.remove("approveStatus");
            String merchantId = OrderUtil.getSellerId(jOrder);
            JSONObject jSalesOrder = new JSONObject();
            jSalesOrder.put("createUserId",userId);
            jSalesOrder.put("createUserName",jUser.optString("realName"));
            jSalesOrder.put("createTime",Long.valueOf(createTime));
            jSalesOrder.put("remark",remark);
            jSalesOrder.put("cusRemark",cusRemark);
            jSalesOrder.put("moneyTypeId",jOrder.optString("moneyTypeId"));
            jSalesOrder.put("moneyTypeName",jOrder.optString("moneyTypeName"));
            jSalesOrder.put("orderId",orderId);
            jSalesOrder.put("orderAliasCode",orderAliasCode);
            jSalesOrder.put("orderOrderType",OrderUtil.getOrderType(jOrder));
            jSalesOrder.put("optType",opertType);
            jSalesOrder.put("createTime",Long.valueOf(createTime));
            jSalesOrder.put("merchantId",merchantId);

            jSalesOrder.put("returnDeliveryInfo",deliveryInfo);

            // Each decimal string is rounded half-up to two places, multiplied by 100 and
            // truncated to a long. Example: "12.345" becomes 12.35, then 1235. A blank string
            // makes new BigDecimal throw, and the catch logs it.
            double deliveryPrice = new BigDecimal(dDeliveryPrice)
            .setScale(2, BigDecimal.ROUND_HALF_UP)
            .multiply(new BigDecimal("100")).doubleValue();

            double expensePrice = new BigDecimal(totalExpensePrice)
            .setScale(2, BigDecimal.ROUND_HALF_UP)
            .multiply(new BigDecimal("100")).doubleValue();

            double totalRefund = new BigDecimal(totalRefundPrice)
            .setScale(2, BigDecimal.ROUND_HALF_UP)
            .multiply(new BigDecimal("100")).doubleValue();

            long ep = new Double(expensePrice).longValue();
            long rp = new Double(totalRefund).longValue();
            long dp = new Double(deliveryPrice).longValue();

            jSalesOrder.put("totalRefundPrice",String.valueOf(rp));
            jSalesOrder.put("totalExpensePrice",String.valueOf(ep));
            jSalesOrder.put("deliveryPrice",String.valueOf(dp));
            jSalesOrder.put("afterSource","order");
            String typeName = "同意退货";
            jSalesOrder.put("orderType","returnProduct");
            // New after-sales orders start in protocol_wait_sellerconfirm.
            String state = "protocol_wait_sellerconfirm";
            jSalesOrder.put("state",state);
            jSalesOrder.put("orderInfo",orderInfo);

            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            String buyerUserId = jBuyerInfo.optString("userId");
            OrderUtil.setBuyerInfo(jSalesOrder, jBuyerInfo, userId);
            OrderUtil.setSellerInfo(jSalesOrder, OrderUtil.getSellerInfo(jOrder), userId);
            // The after-sales order carries the source order's pay records, buyer, seller and
            // delivery info.
            OrderUtil.setPayRecsInfo(jSalesOrder,OrderUtil.getPayRecsInfo(jOrder));

            OrderUtil.setDeliveryInfo(jSalesOrder, OrderUtil.getDeliveryInfo(jOrder), userId);

            // Re-parsed from text, so the edits below do not touch the order's own item object
            // until setOrderItems writes them back.
            JSONObject jItems = new JSONObject(OrderUtil.getOrderItems(jOrder).toString());
            Iterator it = jItems.keys();
            JSONObject jReturnItems = new JSONObject();
            while(it.hasNext()) {
                String itemId = (String) it.next();

                JSONObject jItem = jItems.getJSONObject(itemId);
                OrderItemHelper.getItemObject(jItem);

                // A second copy for the after-sales order, so its price edits stay out of jItem.
                JSONObject jNewItem = new JSONObject(jItem.toString());
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jNewItem);
                JSONObject jOldProduct = productsMap.getJSONObject(itemId);

                double chooseAmount = jOldProduct.optDouble("chooseAmount");
                double exchangedAmount = jOldProduct.optDouble("exchangedAmount");
                // Refund unit and total prices are multiplied by "100" with PriceUtil.mulString.
                long lRefundPrice = PriceUtil.mulString(jOldProduct.optString("refundPrice"),"100");
                long lRefundTotalPrice = PriceUtil.mulString(jOldProduct.optString("refundTotalPrice"),"100");
                double amount = jItem.optDouble("amount");
                // exchangedAmount is capped at the item's amount. With the map built above both
                // equal the item amount, so for amount 3 exchangedAmount is 3 and the choose
                // amount is 3 - 3 = 0.
                if (exchangedAmount > amount) {
                    exchangedAmount = amount;
                }
                double tempChooseAmount = 0;
                if (opertType.equals("Barter2Return")) {
                    tempChooseAmount = chooseAmount;
                } else {
                    tempChooseAmount = chooseAmount - exchangedAmount;
                }
                // unitPrice times amount, truncated toward zero by the long cast: 1999 times 2.5
                // gives 4997.
                long totalPrice = (long)(jPriceInfo.optLong("unitPrice") * amount);

                jNewItem.put("exchangedAmount",exchangedAmount);
                jNewItem.put("chooseAmount",tempChooseAmount);

                jNewItem.put("refundPrice", lRefundPrice);
                jPriceInfo.put("refundPrice", lRefundPrice);
                jPriceInfo.put("totalPrice",totalPrice);
                jPriceInfo.put("refundTotalPrice", lRefundTotalPrice);

                // List image at 40X40 for attr_10000, with the fallback picture when none is
                // found.
                String logo = CommonFunctions.getPicListSizeImage(jNewItem, "attr_10000", "40X40", "/upload/nopic_40.gif", 0);
                jNewItem.put("logo",logo);

                String inventoryAttrsValue = OrderItemUtil.getItemAttrValues(jItem);
                String inputOnlyAttrsValue = OrderItemUtil.getItemInputOnlyAttrValues(jItem);

                String attrsValue = inventoryAttrsValue;

                // attrsValue joins both attribute texts with <BR/> only when input-only attributes
                // exist.
                if (StringUtils.isNotBlank(inputOnlyAttrsValue)) {
                    attrsValue = inventoryAttrsValue + "<BR/>" + inputOnlyAttrsValue;
                }

                JSONObject jAttrs = OrderItemUtil.getItemAttrs(jItem);
                JSONObject jInputOnlyAttrs = OrderItemUtil.getItemInputOnlyAttrs(jItem);

                // A missing attribute object is stored as the string "{}".
                jNewItem.put("inputOnlyAttrs", jInputOnlyAttrs == null ? "{}" : (Object) jInputOnlyAttrs);
                jNewItem.put("inputOnlyAttrsValue", inputOnlyAttrsValue);
                jNewItem.put("inventoryAttrs", jAttrs == null ? "{}" : (Object) jAttrs);
                jNewItem.put("inventoryAttrsValue", inventoryAttrsValue);
                jNewItem.put("attrsValue", attrsValue);

                jReturnItems.put(jNewItem.optString("itemId"), jNewItem);
                // The source item records the same exchanged and choose amounts.
                jItem.put("exchangedAmount",exchangedAmount);
                jItem.put("chooseAmount",tempChooseAmount);
            }

            OrderUtil.setOrderItems(jSalesOrder, jReturnItems);
            // Writes the edited item copy back into the source order.
            OrderUtil.setOrderItems(jOrder, jItems);

            jSalesOrder.put("barterOrderId","");

            JSONObject jSalesOrderStatus = new JSONObject();
            jSalesOrder.put("salesOrderStatus", jSalesOrderStatus);
            jSalesOrderStatus.put("salesOrderStatus", "0");
            // Creates the after-sales order first, then saves the source order as the buyer's user
            // id.
            IsoneOrderEngine.afterService.addOrder(jSalesOrder, orderId, orderType, merchantId, buyerUserId);
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, buyerUserId);

        } catch (Exception ex) {
            ex.printStackTrace();
            CreateLog.saveLog("generateReturnOrder","订单Id为："+orderAliasCode+"，生成退货单失败，失败原因："+ex.getMessage());
        }
    }

    /**
     * 生成退款单
     *
     * @param orderAliasCode
     * @throws Exception
     */
    public static void generateRefundOrder(String orderAliasCode, String cSenderInfo) throws Exception {
        // Stores cSenderInfo as the order description. It then either cancels a "301" order not
        // paid online through doAutoCancelOrder, or builds refund intents from fully paid records,
        // holds the order in the ERP, saves the refund data and moves the order to p111 with an
        // OLT107 log. The inner finally releases the ERP hold whenever the order is marked held,
        // and the outer catch logs failures from the lookup and from that finally block.
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
            if(null==jOrder) {
                CreateLog.saveLog("generateRefundOrder","订单Id为："+orderAliasCode+"，生成退款单失败，失败原因：该订单对象不存在");
                return;
            }
            //获取商家Id
            String merchantId = OrderUtil.getSellerId(jOrder);
            // Used for the hold-on request here; the finally builds a fresh array for the hand-off
            // request.
            JSONArray aliasCodes = new JSONArray();
            try {
                String userId = "u_0";
                //备注信息
                String cusRemark = "";
                String orderId = OrderUtil.getOrderId(jOrder);
                //将备注更改
                if(StringUtils.isNotBlank(cSenderInfo)) {
                    // The description is set on jOrder in memory and reaches storage only if a
                    // later step saves jOrder.
                    JSONObject jDescription = new JSONObject();
                    jDescription.put("info",cSenderInfo);
                    OrderUtil.setOrderDescription(jOrder,jDescription,"u_0");
                }
                //支付方式
                String paymentType = OrderUtil.getOrderPayType(jOrder);
                //判断是否是货到付款且不是在线付款
                if (paymentType.equals("301") && !isPayOnline(jOrder)){
                    //货到付款拒收，自动取消订单
                    doAutoCancelOrder(jOrder.optString("id"), jOrder);
                    // doAutoCancelOrder gets the internal id, not the alias code; returning here
                    // still runs the finally below.
                    cusRemark = "此退款单为货到付款订单拒收生成无需添加退款意向";
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，" + cusRemark);
                    return;
                }

                //根据orderId检查是否已经有该订单已经生成的退款单
                String isGeneratedCancel = IsoneModulesEngine.refundService.getIsGenerated(orderAliasCode,"cancel");
                // Skips orders that already have a cancel-type refund, so a repeated status "5"
                // does nothing.
                if ("1".equals(isGeneratedCancel)) {
                    cusRemark = "此退款单已经生成无须在生成！";
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，" + cusRemark);
                    return;
                }

                JSONArray jRefunds = new JSONArray();

                JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);
                if (jPayInfoArray == null) {
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，生成退款单失败，失败原因：该订单不存在支付方式");
                    return;
                }

                int length = jPayInfoArray.length();

                JSONObject jPayInfo = null;
                long needPayMoneyAmount = 0;
                // Only records with nothing left to pay (needPayMoneyAmount 0 or below) become
                // refund intents; a partly paid record is left out.
                for (int i = 0; i < length; i++) {
                    jPayInfo = jPayInfoArray.optJSONObject(i);
                    if (jPayInfo != null) {
                        needPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo, OrderPayPriceKey.needPayMoneyAmount);

                        if (needPayMoneyAmount <= 0) {
                            JSONObject jRefundInfo = new JSONObject();
                            jRefundInfo.put("refundRecId", "0");
                            jRefundInfo.put("refundWayId", jPayInfo.optString("paymentId"));
                            jRefundInfo.put("refundInterfaceId", jPayInfo.optString("payInterfaceId"));
                            jRefundInfo.put("refundWay", jPayInfo.optString("paymentName"));
                            jRefundInfo.put("openBank", "");
                            jRefundInfo.put("accountName", "");
                            jRefundInfo.put("bankAccount", "");
                            jRefundInfo.put("bankAccountId", "");

                            jRefundInfo.put("remarks", "");

                            //特定支付接口需要计算积分兑换比率
                            if ("payi_4".equals(jPayInfo.optString("payInterfaceId"))
                                     || "payi_11".equals(jPayInfo.optString("payInterfaceId"))) {
                                // The two listed interface ids also get the RMB-to-integral
                                // exchange rate.
                                double rateOfExchange = InteractionUtils.getRateOfRmb2IntegralExchange();
                                jRefundInfo.put("rateOfExchange", rateOfExchange);
                            }

                            jRefundInfo.put("fMoney", jPayInfo.optString("fMoneyAmount"));
                            // money is fMoneyAmount converted with PriceUtil.multiply100, beside
                            // the decimal fMoney.
                            jRefundInfo.put("money", PriceUtil.multiply100(jPayInfo.optString("fMoneyAmount")));
                            jRefunds.put(jRefundInfo);
                        }
                    }
                }

                // Both the process-state check and the approval check must give a non-zero result
                // before anything is held or written.
                JSONObject jCheckResult = OrderUpdateHelper.checkOrderUpdateWithProcessState(jOrder);
                int resultState = jCheckResult.optInt("result");
                if (resultState == 0) {
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，目前的状态不允许修改!");
                    return;
                }

                jCheckResult = OrderCancelHelper.checkOrderApprovalInfo(jOrder);
                resultState = jCheckResult.optInt("result");
                if (resultState == 0) {
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，目前的审批状态不允许修改!");
                    return;
                }

                String LOCAL_IP = OrderHelper.getLocalIP();

                boolean isWorkWithERP = Boolean.TRUE;
                boolean handOnOrder = Boolean.FALSE;
                boolean isOrderChange = Boolean.TRUE;

                isWorkWithERP = OrderHelper.checkWorkWithERP(merchantId);
                // Snapshot taken before the hold mark and refund data change jOrder, used later
                // for the update log.
                JSONObject jOldOrder = new JSONObject(jOrder.toString());
                // Holds the order in the ERP only when the merchant works with it and the order is
                // not already marked held; a failed hold ends the method with nothing saved.
                if (isWorkWithERP && !OrderSignUtil.isOrderHoldOn(jOrder)) {
                    aliasCodes.put(new JSONObject().put("aliasCode", OrderUtil.getOrderAliasCode(jOrder)).put("handOnType", "cancel"));
                    JSONObject jHandOnResult = IsoneInteractionEngine.interactionService.handOnOrder(aliasCodes, merchantId);

                    handOnOrder = jHandOnResult.optBoolean("success");
                    if (!handOnOrder) {
                        //挂起失败则结束，在finally中判断是否需要解挂单据
                        CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，无法正常挂起ERP订单，取消订单失败。!");
                        return;
                    }
                    //设置已挂起标记
                    OrderSignUtil.holdOnOrder(jOrder);
                }

                // An empty refund list ends here, after any hold, so the finally releases it.
                if (jRefunds.length() > 0) {
                    OrderUpdateHelper.setNewOrderRefundRecInfo(jRefunds, jOrder, userId, Boolean.FALSE);
                } else {
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，退款意向为空!");
                    return;
                }

                //移除无效退款意向
                OrderUpdateHelper.removeInvalidRefundRecInfo(jOrder);

                // A result of 0 means the payments do not fit the order price for a cancel; its
                // info text is logged and nothing is saved.
                jCheckResult = OrderUpdateHelper.checkOrderPayRecFullFitOrderPriceForCancelOrder(jOrder);
                int result = jCheckResult.optInt("result");
                if (result == 0) { //订单支付与订单金额不符合，不做下一步处理
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，" + jCheckResult.optString("info"));
                    return;
                }

                String currentTime = String.valueOf(System.currentTimeMillis());
                //重置商品行的退款记录Id
                OrderUpdateHelper.reSetRefundRecIdForNewItem(jOrder);

                //设置商品的refunded，rejected等售后状态
                OrderUpdateHelper.setAllShoppingAmount2RejectedAmount(jOrder);

                // Refund data, reset refund ids and rejected amounts are saved before the state
                // change, so they are kept even when the order is already p111.
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

                //---------------------------记录日志 begin ------------------
                isOrderChange = OrderUpdateLogHelper.recordOrderUpdateLogInfo(jOldOrder, jOrder, userId, currentTime, LOCAL_IP);
                //---------------------------记录日志 end ------------------

                OrderState processState = OrderUtil.getProcessStateValue(OrderUtil.getStates(jOrder));

                // The cancelled test comes after the save: an order already in p111 keeps the
                // saved refund data and only gets a log line.
                if (processState != OrderState.p111) {
                    JSONObject jUpdateStateLog = new JSONObject();
                    jUpdateStateLog.put("ip", LOCAL_IP);
                    JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
                    String realName = UserUtil.getRealName(jUser);
                    jUpdateStateLog.put("userId", userId);
                    jUpdateStateLog.put("realName", realName);
                    jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
                    jUpdateStateLog.put("description", "后台修改订单");
                    // Unlike the status update, old and new values here are read from jOrder
                    // itself, not from a fresh lookup.
                    OrderState oldOrderState = OrderStateType.processState.getState(jOrder);
                    jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
                    jUpdateStateLog.put("oldValueId", oldOrderState.name());

                    //将订单状态修改为取消状态
                    IsoneOrderEngine.orderService.updateOrderState(jOrder, OrderStateType.processState, OrderState.p111, userId, MerchantType.common, null);

                    OrderState newOrderState = OrderStateType.processState.getState(jOrder);
                    jUpdateStateLog.put("newValue", newOrderState.getDesc());
                    jUpdateStateLog.put("newValueId", newOrderState.name());

                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);

                    OrderStateAutoDealHelper.doOrderStateAutoDeal(null, jOrder, userId, "客服取消订单信息。");

                    // Reached after the state change, its OLT107 log and the automatic follow-up
                    // handling with the fixed remark text.
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，当前订单已取消并生成退款单。");
                    return;
                } else {
                    CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，当前订单已处于取消状态，不允许重复取消订单。");
                    return;
                }
            } catch (Exception ex) {
                CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，生成退款订单失败。原因是出现异常，异常信息是："
                        + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Runs on every exit from the inner try, including the early returns; any order
                // marked held, even one held before this call, is handed off with rebuildType "0".
                if (OrderSignUtil.isOrderHoldOn(jOrder)) {
                    JSONObject jAliasCodeInfo = new JSONObject();
                    jAliasCodeInfo.put("aliasCode", OrderUtil.getOrderAliasCode(jOrder));
                    jAliasCodeInfo.put("rebuildType", "0");
                    aliasCodes = new JSONArray();
                    aliasCodes.put(jAliasCodeInfo);
                    JSONObject jHandOffResult = IsoneInteractionEngine.interactionService.handOffOrder(aliasCodes, merchantId);

                    boolean handOffOrder = jHandOffResult.optBoolean("success");
                    // A failed hand-off is not thrown; the order is marked as still needing a
                    // hand-off.
                    if (handOffOrder) {
                        //设置已解挂标记
                        OrderSignUtil.holdOffOrder(jOrder);
                    } else {
                        //记录需要再次解挂的标记
                        OrderSignUtil.doOrderNeedHoldOff(jOrder, Boolean.TRUE);
                    }
                }
            }
        } catch (Exception e) {
            CreateLog.saveLog("generateRefundOrder", "订单Id为：" + orderAliasCode + "，生成退款订单失败。原因是出现异常，异常是查询订单的时候的信息："
                    + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 货到付款拒收订单自动取消
     */
    private static void doAutoCancelOrder(String orderId, JSONObject jOrder) throws Exception {
        // Cancels one order, given by internal id, as user u_sys. It needs no pending
        // modification, an approval state other than a101, processing state p102 and pay state
        // p200. All items are set to rejected, the order is saved, an OLT103 item log is written,
        // and the processing state goes to p111. The finally block always writes one state log:
        // OLT107 when errMsg is blank, OLT120 with errMsg otherwise.
        String LOCAL_IP = OrderHelper.getLocalIP();
        // Any non-blank errMsg, including one set just before an early return, makes the finally
        // log a failure.
        String errMsg = "";
        String userId = "u_sys";
        String realName = "平台";
        String oldValue = "";
        String oldValueId = "";
        String newValue = "";
        String newValueId = "";
        // Time for the final state log, taken before any work.
        String currentTime = String.valueOf(System.currentTimeMillis());
        try {
            if (!OrderUtil.hasModify(jOrder)) {
                OrderStateType toApprovalStateType = OrderStateType.approvalState;
                OrderState appState = toApprovalStateType.getState(jOrder);
                // An order in approval state a101 is left alone.
                if (null != appState && appState == OrderState.a101) {
                    errMsg = "订单处于修改待审批状态，系统放弃自动取消订单操作";
                    return;
                }
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processStateValue = OrderUtil.getProcessStateValue(jStates);
                oldValue = processStateValue.getDesc();
                oldValueId = processStateValue.name();
                OrderState payStateValue = OrderUtil.getPayStateValue(jStates);
                //处理状态为p102且支付状态为p200时才自动取消订单
                if (processStateValue.equals(OrderState.p102) && payStateValue.equals(OrderState.p200)) {
                    // Snapshot taken before items are rejected, so the OLT103 log can compare item
                    // amounts.
                    JSONObject jOldOrder = new JSONObject(jOrder.toString());
                    //将所有商品设为拒收
                    OrderUpdateHelper.setAllShoppingAmount2RejectedAmount(jOrder);
                    // The state change and its logs follow only when this save reports success.
                    boolean saveSuccess = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
                    if (saveSuccess) {
                        //订单保存成功才去记录日志信息
                        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
                        JSONArray jOrderItemIdArray = jOrderItems.names();

                        // Item differences cover every item id of the updated order.
                        JSONObject jUpdateLog = OrderUpdateLogHelper.getUpdateItemInfo(jOrderItems, OrderUtil.getOrderItems(jOldOrder), Helper.changeJSONArray2List(jOrderItemIdArray));
                        jUpdateLog.put("description", "【昂捷ERP拒收入库成功】系统自动取消订单前，设置订单所有商品行的拒收数量与配送中数量一致");
                        jUpdateLog.put("ip", LOCAL_IP);
                        jUpdateLog.put("userId", userId);
                        jUpdateLog.put("realName", realName);
                        jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
                        //将详细信息存入到订单日志中
                        IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT103, jUpdateLog);
                        //设置订单处理状态为已取消
                        OrderStateType toStateType = OrderStateType.processState;
                        IsoneOrderEngine.orderService.updateOrderState(jOrder, toStateType, OrderState.p111, userId, MerchantType.common, null);

                        // Reloaded by internal id so the logged new value is the stored state.
                        JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                        JSONObject jNewStates = OrderUtil.getStates(jNewOrder);
                        OrderState newProcessStateValue = OrderUtil.getProcessStateValue(jNewStates);
                        newValue = newProcessStateValue.getDesc();
                        newValueId = newProcessStateValue.name();
                    } else {
                        errMsg = "订单保存失败，系统放弃自动取消订单操作";
                    }

                } else {

                    errMsg = "货到付款订单状态不满足[未支付、已出库]条件，系统放弃自动取消订单操作";
                }
            } else {
                errMsg = "订单信息有变更，系统放弃自动取消订单操作";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack text becomes errMsg, so the exception is recorded as a failure log.
            errMsg = ExceptionUtil.getStackMsg(ex);
        }finally {
            // A failure while logging is printed and not thrown.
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
                if (StringUtils.isBlank(errMsg)) {
                    jUpdateStateLog.put("description", "【昂捷ERP拒收入库成功】系统自动取消订单");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
                    CreateLog.saveLog("updateOrderStatus", "订单Id为：" + jOrder.optString("aliasCode") + "，已取消成功。");
                } else {
                    jUpdateStateLog.put("description", "【昂捷ERP拒收入库成功】系统自动取消订单失败,失败信息为 :" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateStateLog);
                    CreateLog.saveLog("updateOrderStatus", "订单Id为：" + jOrder.optString("aliasCode") + "，已取消失败。失败信息为:" + errMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 该订单是否是在线付款
     * true:是在线付款
     * false:不是在线付款
     */
    public static boolean isPayOnline(JSONObject jOrder) throws Exception {
        // Returns true once a record with a non-blank paymentId is an online payment according to
        // PaymentUtil.isPayOnline. It returns false for no records, for only blank ids, or when
        // none is online. isY is true only right before it is returned, so an exception always
        // ends in false.
        boolean isY = Boolean.FALSE;
        try {
            JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);
            if (jPayInfoArray == null) {
                return isY;
            }
            int length = jPayInfoArray.length();

            long needPayMoneyAmount = 0;
            String paymentId = null;
            JSONObject jPayInfo = null;

            for (int i = 0; i < length; i++) {
                jPayInfo = jPayInfoArray.optJSONObject(i);
                if (jPayInfo != null) {
                    paymentId = jPayInfo.optString("paymentId");
                    // Records without a payment id are skipped.
                    if (StringUtils.isBlank(paymentId)) {
                        continue;
                    }
                    //该方式是否是在线付款
                    isY=PaymentUtil.isPayOnline(paymentId);
                    if(isY){
                        return isY;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isY;
    }
}
