/*
 * Marks an order as paid through the open service, in one of two ways. One way attaches new
 * payment records that must add up exactly to the order's outstanding amount; the other confirms
 * the order's existing unpaid records for a single payment interface. Both paths need an order id
 * or alias code, lock on a key built from them, load the order, check the calling app's privilege
 * over the seller and reject orders already in pay state p201. They then change the order JSON in
 * place and finish with updateOrderState to p201, and the finally block releases the lock on every
 * return. Amount strings become long values through PriceUtil.multiply100 and are compared and
 * summed in that scale.
 */
package net.taltevan.isone.open.order;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Open API 订单支付
 *  1、可根据orderId 与orderAliasCode进行查找订单
 *  2、可指定多个订单支付记录
 *  3、支付记录总金额必须与订单未支付金额相等
 */
public class OrderUpdateToPayed extends AbstractOrderUpdateState implements IOpenService {

    /**
     * optString gives an empty string and optJSONArray gives null when a field is missing, so the
     * blank and null checks in doPayOrder report missing fields with their own error codes.
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");
        JSONArray jPayRecs = jParamInfo.optJSONArray("payRecs");
        return doPayOrder(appMerchantId, orderId, orderAliasCode, jPayRecs);
    }

    /**
     * 按支付方式确认订单中未支付的支付记录
     *
     * @param orderId
     * @param orderAliasCode
     * @param payInterfaceId
     * @param amount
     * @param tradeNo
     * @return
     * @throws Exception
     */
    public static JSONObject payOrder(String orderId, String orderAliasCode, String payInterfaceId, String amount, String tradeNo) throws Exception{
    	// Passes null as the app merchant id, so the privilege check gets null instead of a
    	// caller's id.
    	return doPayOrder(null, orderId, orderAliasCode, payInterfaceId, amount, tradeNo);
	}

    /**
     * Same as exec without an app merchant id; the default configuration comes from the
     * four-argument overload.
     */
    public static JSONObject doPayOrder(String orderId, String orderAliasCode, JSONArray jPayRecs) throws Exception {
    	return doPayOrder(null, orderId, orderAliasCode, jPayRecs);
	}

    /**
     * Lets an internal caller set isNeedCheckTradeNo, allowPayAmountNull and execWhenHasCanceled
     * while passing null as the app merchant id.
     */
    public static JSONObject doPayOrder(String orderId, String orderAliasCode, JSONArray jPayRecs, JSONObject jConfig) throws Exception {
    	return doPayOrder(null, orderId, orderAliasCode, jPayRecs, jConfig);
    }

    /**
     * 订单支付，使用默认配置
     * @param appMerchantId
     * @param orderId
     * @param orderAliasCode
     * @param jPayRecs
     * @return
     * @throws Exception
     */
    private static JSONObject doPayOrder(String appMerchantId, String orderId, String orderAliasCode, JSONArray jPayRecs) throws Exception {
    	// An empty config selects the defaults read in the five-argument overload: tradeNo is
    	// required, amount is required, and cancelled orders are not skipped because
    	// execWhenHasCanceled reads as an empty string.
    	JSONObject jConfig = new JSONObject();
    	return doPayOrder(appMerchantId, orderId, orderAliasCode, jPayRecs, jConfig);
    }

    /**
     * 订单支付
     * @param appMerchantId
     * @param orderId
     * @param orderAliasCode
     * @param jPayRecs
     * @param jConfig		标记是否根据配置做不同动作
     * @return
     * @throws Exception
     */
    private static JSONObject doPayOrder(String appMerchantId, String orderId, String orderAliasCode, JSONArray jPayRecs, JSONObject jConfig) throws Exception {
        // Checked before locking because both values feed the lock id and the order lookup.
        if (StringUtils.isBlank(orderId) && StringUtils.isBlank(orderAliasCode)) {
            return MessageHelper.getMessage("10", "orderId与orderAliasCode参数不能同时为空");
        }
        // Flags read with defaults, so a missing key behaves like the empty config from the
        // four-argument overload.
        boolean isNeedCheckTradeNo = jConfig.optBoolean("isNeedCheckTradeNo", true);
        boolean allowPayAmountNull = jConfig.optBoolean("allowPayAmountNull", false);
        String execWhenHasCanceled = jConfig.optString("execWhenHasCanceled");

        // The lock covers the whole read, modify and save of the order, so two payments for the
        // same key cannot interleave; the finally below releases it on every return path.
        String lockId = AbstractOrderUpdateState.getLockId(orderId,
                orderAliasCode);
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            JSONObject jOrder = null;
            // When both identifiers are given, orderId wins and the alias code is ignored for
            // lookup.
            if (StringUtils.isNotBlank(orderId)) {
                jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            } else {
                jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
            }
            if (jOrder == null) {
                return MessageHelper.getMessage("11", "订单不存在");
            }
            // Replaces the argument with the stored id, because the order may have been found by
            // alias code, and updateOrder and updateOrderState need the real id.
            orderId = OrderUtil.getOrderId(jOrder);
            // Checked after loading, so an unknown order reports code 11 even when payRecs is also
            // missing.
            if (jPayRecs == null || jPayRecs.length() == 0) {
                return MessageHelper.getMessage("12", "payRecs支付记录不能为空");
            }
            // 验证当前用户有没有操作该订单的权限
            String merchantId = OrderUtil.getSellerId(jOrder);
            if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            	return MessageHelper.getMessage("14", "当前应用无权操作该订单");
            }

            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState payState = OrderUtil.getPayStateValue(jStates);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            // An order already in pay state p201 is returned untouched with code 13.
            if (payState.equals(OrderState.p201)) {
                return MessageHelper.getMessage("13", "当前订单为已支付状态");
            }
            // A cancelled order (p111) is refused only when execWhenHasCanceled is "skip"; with
            // any other value payment proceeds. optString never yields null here, so equals is
            // always called on a string.
            if (processState.equals(OrderState.p111) && execWhenHasCanceled.equals("skip")){
            	return MessageHelper.getMessage("15", "当前订单为已取消状态");
            }
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            //订单待支付金额
            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
            // With allowPayAmountNull, a single record may omit amount; it is filled with the
            // formatted outstanding amount, so the total check below passes for that record.
            if (allowPayAmountNull){
            	//只能有一条支付记录，且等于订单未支付金额
            	if (jPayRecs.length() > 1){
            		return MessageHelper.getMessage("16","当允许支付记录的支付金额为空的情况下，支付记录不能超过1个");
            	}
            	JSONObject jPayRec = jPayRecs.optJSONObject(0);
            	String amount = jPayRec.optString("amount");
            	if (StringUtils.isBlank(amount)){
            		jPayRec.put("amount", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice));
            	}
            }

            //操作用户固定为系统用户
            String userId = "u_sys";

            // 用于验证支付记录支付总金额与订单实际支付金额
            deleteUnPayPayRecord(jOrder);
            // Unpaid records were just removed from the in-memory order, and the loop adds one
            // paid record per entry. Nothing is saved until updateOrder, so an early return leaves
            // the stored order unchanged even though jOrder was already modified.
            long totalPayedPrice = 0L;
            for (int i = 0; i < jPayRecs.length(); i++) {
                JSONObject jPayRec = jPayRecs.optJSONObject(i);
                // Null or empty entries are skipped and add nothing to the total.
                if (jPayRec == null || jPayRec.length() == 0) {
                    continue;
                }
                String payInterfaceId = jPayRec.optString("payInterfaceId");
                String amount = jPayRec.optString("amount");
                String tradeNo = jPayRec.optString("tradeNo");
                if (StringUtils.isBlank(payInterfaceId)) {
                    return MessageHelper.getMessage("21", "payInterfaceId不能为空");
                }
                if (StringUtils.isBlank(amount)) {
                    return MessageHelper.getMessage("22", "amount不能为空");
                }
                if (!Util.isNumb(amount)) {
                    return MessageHelper.getMessage("23", "amount格式错误");
                }
                // tradeNo is only enforced when the configuration asks for it; otherwise an empty
                // string is stored as the serial number.
                if (isNeedCheckTradeNo && StringUtils.isBlank(tradeNo)) {
                	return MessageHelper.getMessage("24", "tradeNo不能为空");
                }
                // Any non-"0" result, such as an unknown or unconfigured payment interface, is
                // passed back unchanged and stops the loop.
                JSONObject jResult = addPayRec(jOrder, payInterfaceId, amount, tradeNo);
                if (!"0".equals(jResult.optString("code"))) {
                    return jResult;
                }
                // Example: entries "60.00" and "40.00" add 6000 and 4000, so totalPayedPrice is
                // 10000.
                totalPayedPrice += PriceUtil.multiply100(amount);
            }
            // Compared against the outstanding amount captured before the loop, because addPayRec
            // lowers the stored totalOrderNeedPayPrice for each record. Example: outstanding 10000
            // with payments totalling 9999 fails with code 17, and the message shows both values
            // divided by 100.
            if (totalPayedPrice != totalOrderNeedPayPrice) {
                return MessageHelper.getMessage("17", "订单未支付金额:" + PriceUtil.divide100(totalOrderNeedPayPrice)
                        + "与总支付金额:" + PriceUtil.divide100(totalPayedPrice) + "不相等");
            }
            // The new records and totals are saved before the state change, and updateOrderState
            // receives the same modified jOrder.
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

            OrderStateType toStateType = OrderStateType.payState;
            OrderState toState = OrderState.p201;
            return updateOrderState(orderId, jOrder, toStateType, toState);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * 订单支付
     * @param appMerchantId
     * @param orderId
     * @param orderAliasCode
     * @param payInterfaceId
     * @param amount
     * @param tradeNo
     * @return
     * @throws Exception
     */
    public static JSONObject doPayOrder(String appMerchantId, String orderId, String orderAliasCode, String payInterfaceId, String amount, String tradeNo) throws Exception {
        // Confirms existing unpaid records for one payment interface instead of adding records;
        // the validation and locking steps match the JSON-array overload.
        if (StringUtils.isBlank(orderId) && StringUtils.isBlank(orderAliasCode)) {
            return MessageHelper.getMessage("10", "orderId与orderAliasCode参数不能同时为空");
        }
        String lockId = AbstractOrderUpdateState.getLockId(orderId,
                orderAliasCode);
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            JSONObject jOrder = null;
            if (StringUtils.isNotBlank(orderId)) {
                jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            } else {
                jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
            }
            if (jOrder == null) {
                return MessageHelper.getMessage("11", "订单不存在");
            }
            // Uses the stored id for the later save and state update, because the order may have
            // been found by alias code.
            orderId = OrderUtil.getOrderId(jOrder);
            // 验证当前用户有没有操作该订单的权限
            String merchantId = OrderUtil.getSellerId(jOrder);
            if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            	// This path reports a privilege failure as code 12, while the JSON-array path uses
            	// 14.
            	return MessageHelper.getMessage("12", "当前应用无权操作该订单");
            }

            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState payState = OrderUtil.getPayStateValue(jStates);

            if (payState.equals(OrderState.p201)) {
                return MessageHelper.getMessage("13", "当前订单为已支付状态");
            }

            //操作用户固定为系统用户
            String userId = "u_sys";

            // 更新支付记录
            JSONObject jResult = updatePayRecord(jOrder, userId, payInterfaceId, amount, tradeNo);
            // updatePayRecord saves the order itself when it confirms records, so only its
            // failures need handling here.
            if (!"0".equals(jResult.optString("code"))) {
                return jResult;
            }
            OrderStateType toStateType = OrderStateType.payState;
            OrderState toState = OrderState.p201;
            // Reached only after updatePayRecord returned "0", which also covers an order with no
            // unpaid records and nothing left to pay.
            return updateOrderState(orderId, jOrder, toStateType, toState);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * Removes the order's unpaid payment records by id from the in-memory payRecs object; a null
     * or empty id list does nothing, blank ids are skipped, and nothing is saved here.
     */
    private static void deleteUnPayPayRecord(JSONObject jOrder) throws Exception {
        List<String> unPayRecIds = OrderHelper.getUnPayPayIdsInfo(jOrder);
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        if (unPayRecIds != null && unPayRecIds.size() > 0) {
        	for (String payRecId : unPayRecIds){
        		if (StringUtils.isBlank(payRecId)) {
        			continue;
        		}
        		//删除未支付记录
        		jPayRecs.remove(payRecId);
        	}
        }
    }

    // 增加支付记录
    private static JSONObject addPayRec(JSONObject jOrder, String payInterfaceId,
                                        String amount, String tradeNo) throws Exception {
        // Both failures below use code 14: the payment interface is unknown to the shop, or the
        // seller has not enabled it.
        JSONObject jResult = null;
        //根据支付方式编号获取支付方式信息
        JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
        if (jPayInterface == null) {
            jResult = MessageHelper.getMessage("14", "商城没有payInterfaceId是:" + payInterfaceId + "的支付方式");
            return jResult;
        }
        String merchantId = OrderUtil.getSellerId(jOrder);
        boolean isY = IsoneModulesEngine.merchantPaymentService.checkMerchantHasUsePayInterface(merchantId, payInterfaceId);
        if (!isY) {
            jResult = MessageHelper.getMessage("14", "商家" + merchantId + "没有配置payInterfaceId是:" + payInterfaceId + "的支付方式");
            return jResult;
        }
        // Both values default to zero when the interface has no values, no such entry, or a blank
        // defaultValue. expenseRation is rounded half up to four places, so "0.00605" becomes
        // 0.0061; lowerLimit.longValue drops any fraction, so "1.9" stores 1.
        BigDecimal lowerLimit = BigDecimal.ZERO;
        BigDecimal expenseRation = BigDecimal.ZERO;
        JSONObject payInterfaceValues = jPayInterface.optJSONObject("values");
        if (payInterfaceValues != null && payInterfaceValues.length() > 0) {
            if (payInterfaceValues.optJSONObject("lowerLimit") != null && payInterfaceValues.optJSONObject("lowerLimit").length() > 0) {
                JSONObject jLowerLimit = payInterfaceValues.optJSONObject("lowerLimit");
                lowerLimit = new BigDecimal(StringUtils.isBlank(jLowerLimit.optString("defaultValue")) ? "0" : jLowerLimit.optString("defaultValue"));
            }
            if (payInterfaceValues.optJSONObject("expenseRation") != null && payInterfaceValues.optJSONObject("expenseRation").length() > 0) {
                JSONObject jExpenseRation = payInterfaceValues.optJSONObject("expenseRation");
                expenseRation = new BigDecimal(StringUtils.isBlank(jExpenseRation.optString("defaultValue")) ? "0" : jExpenseRation.optString("defaultValue")).setScale(4, BigDecimal.ROUND_HALF_UP);
            }
        }

        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        long payAmount = PriceUtil.multiply100(amount);
        // Asks for one new key for this order, and the record is stored in payRecs under that key.
        List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
        String newPayRecId = newPayRecIdList.get(0);
        JSONObject jPayInfo = new JSONObject();
        jPayInfo.put("orderId", OrderUtil.getOrderId(jOrder));
        jPayInfo.put("paymentId", payInterfaceId);
        jPayInfo.put("payInterfaceId", payInterfaceId);
        jPayInfo.put("paymentName", jPayInterface.optString("payInterfaceName"));
        // The long fields hold the scaled amount and the f-prefixed fields hold the caller's
        // string. The need-to-pay fields are zero and state is "1", the same state updatePayRecord
        // sets when it confirms a record.
        jPayInfo.put("payMoneyAmount", payAmount);
        jPayInfo.put("fPayMoneyAmount", amount);
        jPayInfo.put("remark", "开放平台增加支付记录");
        jPayInfo.put("state", "1");
        jPayInfo.put("stateName", OrderHelper.getPayRecStateName("1"));
        jPayInfo.put("needPayMoneyAmount", 0);
        jPayInfo.put("fNeedPayMoneyAmount", "0.00");
        jPayInfo.put("moneyAmount", payAmount);
        jPayInfo.put("fMoneyAmount", amount);
        jPayInfo.put("tranSerialNo", tradeNo);
        jPayInfo.put("payRecId", newPayRecId);
        OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        OrderPriceUtil.setPriceDoubleValue(jPayInfo, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
        jPayInfo.put("lastModifyUserId", "u_sys");
        jPayInfo.put("lastModifyTime", System.currentTimeMillis());
        jPayRecs.put(jPayInfo.optString("payRecId"), jPayInfo);

        // The detail entry mirrors the record's id, interface, name and amounts, and is attached
        // to the record through OrderUtil.setPayDetails.
        JSONObject jPayDetail = new JSONObject();
        jPayDetail.put("payRecId", jPayInfo.optString("payRecId"));
        jPayDetail.put("payInterfaceId", jPayInfo.optString("payInterfaceId"));
        jPayDetail.put("paymentId", jPayInfo.optString("paymentId"));
        jPayDetail.put("paymentName", jPayInfo.optString("paymentName"));
        jPayDetail.put("tranSerialNo", "");
        jPayDetail.put("state", "1");
        jPayDetail.put("stateName", OrderHelper.getPayRecStateName("1"));
        // lastModifyTime was stored as a long, so optString yields its millisecond value as text.
        jPayDetail.put("createTime", jPayInfo.optString("lastModifyTime"));
        jPayDetail.put("payTime", jPayInfo.optString("lastModifyTime"));
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, payAmount);
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.moneyAmount, payAmount);
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        OrderPriceUtil.setPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());

        OrderUtil.setPayDetails(jPayInfo, jPayDetail, "u_sys");

        // Moves the amount from outstanding to paid on the order. Example: need 10000 and paid 0
        // with payAmount 6000 become need 4000 and paid 6000.
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice - payAmount);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice + payAmount);
        // Code "0" is the value doPayOrder tests before adding the amount to its running total.
        jResult = MessageHelper.getMessage("0", "成功");
        return jResult;
    }


    /**
     * 更新支付记录
     * @param jOrder
     * @param userId
     * @param payInterfaceId
     * @param amount
     * @param tradeNo
     * @return
     * @throws Exception
     */
    private static JSONObject updatePayRecord(JSONObject jOrder, String userId, String payInterfaceId,
                                              String amount, String tradeNo) throws Exception {
        // Confirms existing unpaid records that use the given payment interface. If the order has
        // no unpaid records at all, nothing changes and "0" is returned only when nothing is left
        // to pay, so the caller then sets the pay state.
        JSONObject jResult;
        // Used for the updateOrder call after the totals are adjusted.
        String orderId = OrderUtil.getOrderId(jOrder);
        // 获取待支付未被删除的支付记录ID
        List<String> unPayRecIds = OrderHelper.getUnPayPayIdsInfo(jOrder);
        // With unpaid records present, each one using payInterfaceId is confirmed and the order is
        // saved; the else branch covers orders with no unpaid records.
        if (unPayRecIds != null && unPayRecIds.size() > 0) {
            String curTime = String.valueOf(System.currentTimeMillis());
            // 获取支付记录信息
            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
            JSONObject jPayDetails = null;
            JSONObject jPayRecInfo = null;
            String paymentName = null;
            String paymentId = null;
            String remark = "商家已确认收款";
            long payedAmount = 0;
            //为后续订单总待支付金额、总支付金额进行更新
            for (String payRecId : unPayRecIds) {
                if (StringUtils.isBlank(payRecId)) {
                    continue;
                }

                // 根据payRecId获取支付记录
                jPayRecInfo = jPayInfo.optJSONObject(payRecId);
                paymentName = jPayRecInfo.optString("paymentName");
                paymentId = jPayRecInfo.optString("paymentId");
                String orderPayInterfaceId = jPayRecInfo.optString("payInterfaceId");
                // Unpaid records for other interfaces are left untouched and do not count toward
                // payedAmount.
                if (!payInterfaceId.equals(orderPayInterfaceId)) {
                    continue;
                }
                // 获取该笔支付记录字段里的总金额
                long moneyAmount = OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.moneyAmount);
                // 获取该笔支付记录字段里需要支付的总金额
                long needPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.needPayMoneyAmount);
                long payAmount = PriceUtil.multiply100(amount);
                // 支付金额不能为0
                if (payAmount == 0) {
                    jResult = MessageHelper.getMessage("14", "支付金额" + payAmount + "不能为0");
                    return jResult;
                }
                // The amount must equal the record's own outstanding amount, not the order total;
                // for example "49.99" against a record needing 5000 fails.
                if (payAmount != needPayMoneyAmount) {
                    jResult = MessageHelper.getMessage("14", "支付金额" + payAmount + "与商城未支付金额" + needPayMoneyAmount + "不相等");
                    return jResult;
                }
                payedAmount += payAmount;
                OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount, payAmount);
                OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.needPayMoneyAmount, 0);
                jPayRecInfo.put("tranSerialNo", tradeNo);
                jPayRecInfo.put("remark", remark);
                jPayRecInfo.put("state", "1");
                jPayRecInfo.put("stateName", OrderHelper.getPayRecStateName("1"));

                //添加支付记录明细
                jPayDetails = new JSONObject();
                jPayDetails.put("payRecId", jPayRecInfo.optString("payRecId"));
                jPayDetails.put("paymentId", paymentId);
                jPayDetails.put("paymentName", paymentName);
                jPayDetails.put("tranSerialNo", tradeNo);
                jPayDetails.put("remark", remark);
                jPayDetails.put("state", "1");
                jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                jPayDetails.put("createTime", curTime);
                jPayDetails.put("payTime", curTime);
                OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payAmount);
                OrderUtil.setPayDetails(jPayRecInfo, jPayDetails, userId);
            }
            // Zero amounts are rejected in the loop, so payedAmount stays 0 only when no unpaid
            // record used this interface.
            if (payedAmount == 0) {
                jResult = MessageHelper.getMessage("14", "商城没有找到对应payInterfaceId的未支付记录");
                return jResult;
            }

            //更新商城订单总待支付金额，商城订单总支付金额
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice - payedAmount);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice + payedAmount);
            // Saves here because the caller goes straight to the state update after a "0" result.
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
        } else if (OrderPriceUtil.getPriceLongValue(OrderUtil.getPriceInfo(jOrder), OrderPriceKey.totalOrderNeedPayPrice) > 0) {
            jResult = MessageHelper.getMessage("14", "商城没有找到对应payInterfaceId的未支付记录");
            return jResult;
        }
        jResult = MessageHelper.getMessage("0", "成功");
        return jResult;
    }

}
