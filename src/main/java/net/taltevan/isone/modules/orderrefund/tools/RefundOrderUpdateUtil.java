/*
 * Updates a stored refund order, held as a JSONObject, from request data and saves it through the
 * refund service. updateRefundOrder first rejects a missing operator or a cancelled or closed
 * order. It then overlays only the non-blank request fields, scales decimal prices by 100,
 * rebuilds the product and refund-way entries, and derives the refund state with calcRefundState
 * before saving and writing the sales report. updateRefundOrderForERP takes its approval and
 * refund states straight from the request and, for orders of type "return", copies the refund
 * entries onto the linked return order. updateRefundOrderToRefunded marks each refund-way entry as
 * state 1 and routes the result back through updateRefundOrder, so stored amounts are first turned
 * back into request form by toRequestPrice.
 */
package net.taltevan.isone.modules.orderrefund.tools;

import java.math.BigDecimal;
import java.util.Iterator;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; the public methods receive or load the refund order as a mutable JSONObject and
 * change it in place before any save.
 */
public class RefundOrderUpdateUtil {

    /**
     * Steps run in a fixed order: checks, field overlay, price scaling, product entries,
     * refund-way entries, state calculation, save, report. Each failed check returns a
     * MessageHelper message with a code from 100 to 103 before anything is written; success
     * returns code "0" with the refund order id.
     */
    public static JSONObject updateRefundOrder(String refundOrderId,JSONObject jRefundOrderInfo,JSONObject jConfig,String operatorUserId) throws Exception{
        // The operator must exist as a user; the looked-up user is only used for this check.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorUserId);
        if(jUser == null){
            return MessageHelper.getMessage("100", "userId为【"+operatorUserId+"】的修改人不存在");
        }

        JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        if(jRefundOrder == null){
            return MessageHelper.getMessage("101", "退款单不存在");
        }

        // This check and the closed check both run before any field is changed, so a rejected call
        // leaves the stored order untouched.
        AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundOrder);
        if(approveState.equals(AfterSaleState.state_2)){// 判断是否为已取消状态
            return MessageHelper.getMessage("102", "退款单为已取消状态，不允许修改");
        }

        boolean bClosed = RefundOrderValueUtil.isClosed(jRefundOrder);
        if(bClosed){
            return MessageHelper.getMessage("103", "退款单为关闭状态，不允许修改");
        }

        // 删除 refundRec2RefundKey
        if(StringUtils.isNotBlank(jRefundOrderInfo.optString("refundInfo"))){
            // The old refundRec2RefundKey entries are removed while jRefundOrder still holds the
            // old refundInfo; setRefundInfo later adds them back from the new entries. The test
            // matches the blank test in setRefundInfo, so the removal and the re-adding happen
            // together or not at all.
            RefundHelper.deleteRefundRec2RefundKey(jRefundOrder);
        }
        // 备注
        String remark = jRefundOrderInfo.optString("remark");
        // A blank request value means "keep the stored value", so none of these text fields can be
        // cleared to an empty string through this method.
        if(StringUtils.isNotBlank(remark)){
            jRefundOrder.put("remark", remark);
        }
        // 发起人
        String applyUser = jRefundOrderInfo.optString("applyUser");
        if(StringUtils.isNotBlank(applyUser)){
            jRefundOrder.put("applyUser",applyUser);
        }
        // 责任
        String responsibility = jRefundOrderInfo.optString("responsibility");
        if(StringUtils.isNotBlank(responsibility)){
            jRefundOrder.put("responsibility",responsibility);
        }
        // 退货原因
        JSONObject jReason = jRefundOrderInfo.optJSONObject("reason");
        if(jReason!=null){
            // The reason object replaces the stored one as a whole rather than being merged key by
            // key.
            jRefundOrder.put("reason",jReason);
        }
        // 扣减积分
        JSONArray deductionInfo = jRefundOrderInfo.optJSONArray("deductionInfo");
        if(deductionInfo!=null){
            jRefundOrder.put("deductionInfo",deductionInfo);
        }
        RefundOrderValueUtil.getRefundType(jRefundOrder);
        // 用户优惠
        String otherDiscountPrice = jRefundOrderInfo.optString("otherDiscountPrice");
        // 相关费用
        String totalExpensePrice = jRefundOrderInfo.optString("totalExpensePrice");
        // 发货邮费
        String deliveryPrice = jRefundOrderInfo.optString("deliveryPrice");
        // 实际退货金额
        String totalRefundPrice = jRefundOrderInfo.optString("totalRefundPrice");
        // 实际退款总额
        String factRefundPrice = jRefundOrderInfo.optString("factRefundPrice");

        // Each price is stored as a long scaled by 100, so "12.34" becomes 1234; a blank price
        // keeps the stored amount.
        if(StringUtils.isNotBlank(otherDiscountPrice)){
            long longOtherDiscountPrice = PriceUtil.multiply100(otherDiscountPrice);
            jRefundOrder.put("otherDiscountPrice",longOtherDiscountPrice);
        }
        if(StringUtils.isNotBlank(totalExpensePrice)){
            long longTotalExpensePrice = PriceUtil.multiply100(totalExpensePrice);
            jRefundOrder.put("totalExpensePrice",longTotalExpensePrice);
        }
        if(StringUtils.isNotBlank(deliveryPrice)){
            long longDeliveryPrice = PriceUtil.multiply100(deliveryPrice);
            jRefundOrder.put("deliveryPrice",longDeliveryPrice);
        }
        if(StringUtils.isNotBlank(totalRefundPrice)){
            long longTotalRefundPrice = PriceUtil.multiply100(totalRefundPrice);
            jRefundOrder.put("totalRefundPrice",longTotalRefundPrice);
        }
        // The order-level factRefundPrice written here does not last: calcRefundState below
        // replaces it with the sum taken from the refund-way entries.
        if(StringUtils.isNotBlank(factRefundPrice)){
            long longFactRefundPrice = PriceUtil.multiply100(factRefundPrice);
            jRefundOrder.put("factRefundPrice",longFactRefundPrice);
        }

        // 设置退货信息
        setProductList(jRefundOrder,jRefundOrderInfo);

        // 设置退款方式
        setRefundInfo(jRefundOrder,jRefundOrderInfo);

        // 计算售后退款中的退款状态信息
        AfterSaleState tempRefundState = RefundOrderUpdateUtil.calcRefundState(jRefundOrder);
        // 退款单中的实际退款状态
        AfterSaleState curRefundState =  RefundOrderValueUtil.getRefundState(jRefundOrder);
        // calcRefundState has to run after setRefundInfo because it reads the new refund-way
        // entries. It also sets the order's factRefundPrice and strips factRefundPrice from
        // entries not in state 1 or 5. The state blocks are rewritten only when the derived state
        // differs from the stored one, so lastModifyTime records the last transition, not the last
        // edit.
        if(!curRefundState.equals(tempRefundState)){// 如果退款状态不相同，则修改状态
            // 【售后】订单所有状态集合
            JSONObject jStates = RefundOrderValueUtil.getStates(jRefundOrder);
            if(jStates == null){
                jStates = new JSONObject();
                jRefundOrder.put("states",jStates);
            }

            // 【售后】订单 -- 退款单中的实际退款状态 states.refundState
            String curTime = String.valueOf(System.currentTimeMillis());
            // Times are stored here as strings of epoch milliseconds, whereas the ERP path stores
            // longs.
            JSONObject jRefundState = new JSONObject();
            jRefundState.put("state",tempRefundState.name());
            jRefundState.put("stateName",tempRefundState.getDesc());
            jRefundState.put("lastModifyUserId",operatorUserId);
            jRefundState.put("lastModifyTime",curTime);
            jStates.put("refundState",jRefundState);

            // 按状态名记录最后一次修改退款状态的信息
            JSONObject jLogInfo = new JSONObject();
            jLogInfo.put("lastModifyUserId",operatorUserId);
            jLogInfo.put("lastModifyTime",curTime);
            // Besides the current refundState, there is one entry per state name, such as
            // Refund_2, that keeps who last moved the order into that state and when; entries for
            // other states stay in place.
            jStates.put(tempRefundState.name(),jLogInfo);

            // 关闭的标志
            if(tempRefundState.equals(AfterSaleState.Refund_1)){
                // Reaching Refund_1 closes the order. closeTime reads the clock again, so it can
                // differ from curTime by a few milliseconds. Moving to any other state leaves an
                // existing closeInfo unchanged.
                JSONObject jCloseInfo = new JSONObject();
                jCloseInfo.put("closeTime",String.valueOf(System.currentTimeMillis()));
                jCloseInfo.put("closeUserId",operatorUserId);
                jCloseInfo.put("closeState","1");
                jRefundOrder.put("isCloseInfo","Y");
                jRefundOrder.put("closeInfo",jCloseInfo);
            }
        }

        // 修改退款单
        IsoneModulesEngine.refundService.updateRefundOrder(refundOrderId,jRefundOrder,operatorUserId);

        // 记录订单报表
        SalesReportUtil.setRefundReportList(jRefundOrder);

        // Reached only when the save and the sales report call both return without throwing; any
        // exception propagates to the caller.
        JSONObject jResult = new JSONObject();
        jResult.put("code","0");
        jResult.put("msg","修改成功");
        jResult.put("refundOrderId",refundOrderId);
        return jResult;
    }
    /**
     * Differs from updateRefundOrder in what it skips and what it trusts. There is no operator
     * lookup, no closed check, no product update and no removal of refundRec2RefundKey, and the
     * approval and refund states come from the request instead of from calcRefundState. Both state
     * blocks are written on every call, and errors return code 101 or 102.
     */
    public static JSONObject updateRefundOrderForERP(String refundOrderId,JSONObject jRefundOrderInfo,JSONObject jConfig,String operatorUserId) throws Exception{
        JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        if(jRefundOrder == null){
            return MessageHelper.getMessage("101", "退款单不存在");
        }

        // Cancellation is the only status that blocks this path; a closed order can still be
        // changed, and its close flag is rewritten below.
        AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundOrder);
        if(approveState.equals(AfterSaleState.state_2)){// 判断是否为已取消状态
            return MessageHelper.getMessage("102", "退款单为已取消状态，不允许修改");
        }


        // 备注
        String remark = jRefundOrderInfo.optString("remark");
        if(StringUtils.isNotBlank(remark)){
            jRefundOrder.put("remark", remark);
        }
        // 发起人
        String applyUser = jRefundOrderInfo.optString("applyUser");
        if(StringUtils.isNotBlank(applyUser)){
            jRefundOrder.put("applyUser",applyUser);
        }
        // 责任
        String responsibility = jRefundOrderInfo.optString("responsibility");
        if(StringUtils.isNotBlank(responsibility)){
            jRefundOrder.put("responsibility",responsibility);
        }
        // 退货原因
        JSONObject jReason = jRefundOrderInfo.optJSONObject("reason");
        if(jReason!=null){
            jRefundOrder.put("reason",jReason);
        }
        // 退款类型
        String refundType = RefundOrderValueUtil.getRefundType(jRefundOrder);
        // 用户优惠
        String otherDiscountPrice = jRefundOrderInfo.optString("otherDiscountPrice");
        // 相关费用
        String totalExpensePrice = jRefundOrderInfo.optString("totalExpensePrice");
        // 发货邮费
        String deliveryPrice = jRefundOrderInfo.optString("deliveryPrice");
        // 实际退货金额
        String totalRefundPrice = jRefundOrderInfo.optString("totalRefundPrice");
        // 实际退款总额
        String factRefundPrice = jRefundOrderInfo.optString("factRefundPrice");

        if(StringUtils.isNotBlank(otherDiscountPrice)){
            long longOtherDiscountPrice = PriceUtil.multiply100(otherDiscountPrice);
            jRefundOrder.put("otherDiscountPrice",longOtherDiscountPrice);
        }
        if(StringUtils.isNotBlank(totalExpensePrice)){
            long longTotalExpensePrice = PriceUtil.multiply100(totalExpensePrice);
            jRefundOrder.put("totalExpensePrice",longTotalExpensePrice);
        }
        if(StringUtils.isNotBlank(deliveryPrice)){
            long longDeliveryPrice = PriceUtil.multiply100(deliveryPrice);
            jRefundOrder.put("deliveryPrice",longDeliveryPrice);
        }
        if(StringUtils.isNotBlank(totalRefundPrice)){
            long longTotalRefundPrice = PriceUtil.multiply100(totalRefundPrice);
            jRefundOrder.put("totalRefundPrice",longTotalRefundPrice);
        }
        // Same scaling as in updateRefundOrder, but here a factRefundPrice from the request stays
        // stored, because calcRefundState is not called on this path.
        if(StringUtils.isNotBlank(factRefundPrice)){
            long longFactRefundPrice = PriceUtil.multiply100(factRefundPrice);
            jRefundOrder.put("factRefundPrice",longFactRefundPrice);
        }

        // 设置退款方式
        setRefundInfo(jRefundOrder,jRefundOrderInfo);

        // 【售后】订单所有状态集合
        JSONObject jStates = RefundOrderValueUtil.getStates(jRefundOrder);
        // The ERP blocks go into the same states object that updateRefundOrder writes, so the two
        // paths overwrite each other's refundState entry.
        if(jStates == null){
            jStates = new JSONObject();
            jRefundOrder.put("states",jStates);
        }

        /*
        ERP-审核状态
         */
        // 审核人信息
        String lastErpApproveUserId = jRefundOrderInfo.optString("lastErpApproveUserId");
        // Missing user fields become empty strings, because optString returns "" for absent keys.
        String lastErpApproveUserName = jRefundOrderInfo.optString("lastErpApproveUserName");
        // 审核时间
        long lastErpApproveTime = jRefundOrderInfo.optLong("lastErpApproveTime");
        // optLong gives 0 when the key is absent or not numeric, and only then is the formatted
        // time string parsed with DateUtil.getStringTime.
        if( lastErpApproveTime == 0 ){
            String lastRefundFormatTime = jRefundOrderInfo.optString("lastErpApproveFormatTime");
            lastErpApproveTime = DateUtil.getStringTime(lastRefundFormatTime);
        }
        // 审核状态
        AfterSaleState tempErpApproveState = RefundOrderUpdateUtil.getErpApproveState(jRefundOrderInfo);

        // getErpApproveState maps anything other than "1" or "2" to ERP_state_0, so a request
        // without the value resets the approval state to ERP_state_0.
        JSONObject jErpApproveState = new JSONObject();
        jErpApproveState.put("state",tempErpApproveState.name());
        jErpApproveState.put("stateName",tempErpApproveState.getDesc());
        jErpApproveState.put("lastModifyUserId",lastErpApproveUserId);
        jErpApproveState.put("lastModifyUserName",lastErpApproveUserName);
        jErpApproveState.put("lastModifyTime",lastErpApproveTime);
        // lastModifyTime is a long here, unlike the string time used in updateRefundOrder and
        // setRefundState.
        jStates.put("erpApproveState",jErpApproveState);

        // 按状态名记录最后一次修改审核状态的信息
        jStates.put(tempErpApproveState.name(),jErpApproveState);



        /*
         * ERP-退款状态
         */
        // 退款人信息
        String lastRefundUserId = jRefundOrderInfo.optString("lastRefundUserId");
        // The refund fields follow the approval ones: names default to empty strings, and a zero
        // lastRefundTime falls back to parsing lastRefundFormatTime.
        String lastRefundUserName = jRefundOrderInfo.optString("lastRefundUserName");
        // 退款时间
        long lastRefundTime = jRefundOrderInfo.optLong("lastRefundTime");
        if(lastRefundTime==0){
            String lastRefundFormatTime = jRefundOrderInfo.optString("lastRefundFormatTime");
            lastRefundTime = DateUtil.getStringTime(lastRefundFormatTime);
        }
        // 退款状态
        AfterSaleState tempRefundState = RefundOrderUpdateUtil.getRefundState(jRefundOrderInfo);
        // 【售后】订单 --- 退款单中的实际退款状态 states.refundState
        JSONObject jRefundState = new JSONObject();
        // The request's refundState decides the stored state directly, so "2" stores Refund_2 even
        // if no refund-way entry has been paid.
        jRefundState.put("state",tempRefundState.name());
        jRefundState.put("stateName",tempRefundState.getDesc());
        jRefundState.put("lastModifyUserId",lastRefundUserId);
        jRefundState.put("lastModifyUserName",lastRefundUserName);
        jRefundState.put("lastModifyTime",lastRefundTime);
        // The same jRefundState object is also stored under its state name just below, so both
        // entries carry identical content, including the user name.
        jStates.put("refundState",jRefundState);

        // 按状态名记录最后一次修改退款状态的信息
        jStates.put(tempRefundState.name(),jRefundState);
        /* 关闭标志 */
        String  isComplete = jRefundOrderInfo.optString("isComplete");
        // Only the string "1" closes the order. Any other value, including a missing key, removes
        // closeInfo, while isCloseInfo keeps whatever value it had.
        if( isComplete.equals("1") ){
            JSONObject jCloseInfo = new JSONObject();
            jCloseInfo.put("closeTime",String.valueOf(System.currentTimeMillis()));
            jCloseInfo.put("closeUserId",operatorUserId);
            jCloseInfo.put("closeState","1");
            jRefundOrder.put("isCloseInfo","Y");
            jRefundOrder.put("closeInfo",jCloseInfo);
        }else{
            jRefundOrder.remove("closeInfo");
        }

        // 修改退款单
        IsoneModulesEngine.refundService.updateRefundOrder(refundOrderId,jRefundOrder,operatorUserId);


        // refundType was read before setRefundInfo and the save. Only type "return" has a return
        // order to update, and that happens after the refund order is saved, so both carry the
        // same refundInfo.
        if( refundType.equals("return")){
            RefundOrderUpdateUtil.updateRefundInfoToReturnOrder(jRefundOrder);
        }

        // 记录订单报表
        SalesReportUtil.setRefundReportList(jRefundOrder);

        JSONObject jResult = new JSONObject();
        jResult.put("code","0");
        jResult.put("msg","修改成功");
        jResult.put("refundOrderId",refundOrderId);
        return jResult;
    }
    /**
     * The guards return codes 101 to 104 for a missing, cancelled, already refunded or closed
     * order. Each non-empty refund-way entry not yet in state 1 is set to state 1 with
     * factRefundPrice equal to money. The result then goes through updateRefundOrder, which checks
     * the operator again and reruns setRefundInfo and calcRefundState. Entries that were already
     * in state 1 keep their own factRefundPrice, so a smaller stored value can still give
     * Refund_2. If the order holds only integral entries, the totals are zero and the state
     * becomes Refund_3.
     */
    public static JSONObject updateRefundOrderToRefunded(String refundOrderId,String operatorUserId)throws Exception{
        // 退款单
        JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        if(jRefundOrder == null){
            return MessageHelper.getMessage("101", "退款单不存在");
        }
        AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundOrder);// 取消状态
        if(approveState.equals(AfterSaleState.state_2)){// 判断是否为已取消状态
            return MessageHelper.getMessage("102", "退款单为已取消状态，不允许修改");
        }
        AfterSaleState refundState = RefundOrderValueUtil.getRefundState(jRefundOrder);
        if(refundState.equals(AfterSaleState.Refund_1)){
            return MessageHelper.getMessage("103", "退款单已退款状态，不允许修改");
        }
        if(RefundOrderValueUtil.isClosed(jRefundOrder)){
            return MessageHelper.getMessage("104", "退款单为已关闭状态，不允许修改");
        }

        JSONArray jRefundInfo = jRefundOrder.optJSONArray("refundInfo");// 退款方式
        // The null test sits in the loop condition, so an order without refundInfo skips the loop
        // and still goes through updateRefundOrder with no refund-way change.
        for(int i=0;jRefundInfo!=null && i<jRefundInfo.length();i++){
            JSONObject jRefund = jRefundInfo.optJSONObject(i);
            if(jRefund==null || jRefund.length()==0){
                continue;
            }
            String state = jRefund.optString("state");
            // Stored money is scaled by 100. It is turned back into a decimal string because
            // setRefundInfo scales it by 100 again. Lines already in state 1 are converted the
            // same way and keep their state.
            if(!state.equals("1")){
                // Worked example for a cash entry: stored money 1234 becomes "12.34" here, and
                // setRefundInfo turns it back into 1234.0, so the amount survives the round trip.
                String price = toRequestPrice(jRefund,"money");
                // 将退款方式退款状态修改至已退款
                jRefund.put("state","1");
                jRefund.put("money",price);
                jRefund.put("factRefundPrice",price);
            }else{
                jRefund.put("money",toRequestPrice(jRefund,"money"));
                // An entry without a factRefundPrice keeps none, and calcRefundState then counts 0
                // for it.
                if(StringUtils.isNotBlank(jRefund.optString("factRefundPrice"))){
                    jRefund.put("factRefundPrice",toRequestPrice(jRefund,"factRefundPrice"));
                }
            }
        }
        JSONObject jRefundOrderInfo = new JSONObject();
        if(jRefundInfo != null){
            // Passed as a string because setRefundInfo reads the key with optString and parses a
            // fresh JSONArray from it. No other key is set, so every other overlay in
            // updateRefundOrder sees a blank value and setProductList returns at once.
            jRefundOrderInfo.put("refundInfo",jRefundInfo.toString());
        }

        JSONObject jConfig = new JSONObject();
        return updateRefundOrder(refundOrderId,jRefundOrderInfo,jConfig,operatorUserId);
    }

    // 将已保存的退款金额还原为请求格式，积分按兑换比例还原
    private static String toRequestPrice(JSONObject jRefund,String key) throws Exception{
        // Integral entries reverse the setRefundInfo conversion: the stored value times the rate,
        // divided by 100. With rate "10", a request money of "5" is stored as 50 and comes back
        // here as 5. The rate fallback is the same as in setRefundInfo, and dividing by 100 always
        // gives an exact decimal, so BigDecimal.divide without a scale does not throw here.
        if(jRefund.optString("refundWayId").equals("payi_11")){
            String rateOfExchange = jRefund.optString("rateOfExchange");
            if(StringUtils.isBlank(rateOfExchange)){
                rateOfExchange = InteractionUtils.getSRateOfRmb2IntegralExchange();
            }
            return new BigDecimal(jRefund.optString(key)).multiply(new BigDecimal(rateOfExchange)).divide(new BigDecimal("100")).toString();
        }
        // Other ways read the stored amount with optLong, which truncates a stored double such as
        // 1234.0 to 1234 before divide100.
        return PriceUtil.divide100(jRefund.optLong(key));
    }




    /* ****************************************************************
                    修改退款单
     */

    // 修改退款单中获取【退款状态】
    private static AfterSaleState getRefundState(JSONObject jRefundOrderInfo) throws Exception{
        // Reads the refund state code from the request, not from the stored order. "0" to "3" map
        // to Refund_0 to Refund_3, and anything else, including a missing key, maps to Refund_0.
        // Refund_4 and Refund_5, which calcRefundState can produce, cannot be set this way.
        String refundState = jRefundOrderInfo.optString("refundState");
        if(refundState.equals("0")){
            return AfterSaleState.Refund_0;
        }else if(refundState.equals("1")){
            return AfterSaleState.Refund_1;
        }else if(refundState.equals("2")){
            return AfterSaleState.Refund_2;
        }else if(refundState.equals("3")){
            return AfterSaleState.Refund_3;
        }
        return AfterSaleState.Refund_0;
    }

    // 修改退款单中获取【ERP审核状态】
    private static AfterSaleState getErpApproveState(JSONObject jRefundOrderInfo) throws Exception{
        // "0" to "2" map to ERP_state_0 to ERP_state_2; any other value, including a missing key,
        // gives ERP_state_0.
        String erpApproveState = jRefundOrderInfo.optString("erpApproveState");
        if(erpApproveState.equals("0")){
            return AfterSaleState.ERP_state_0;
        }else if(erpApproveState.equals("1")){
            return AfterSaleState.ERP_state_1;
        }else if(erpApproveState.equals("2")){
            return AfterSaleState.ERP_state_2;
        }
        return AfterSaleState.ERP_state_0;
    }

    /**
     * 修改订单退款信息到退货单
     * @param jRefundOrder
     * @throws Exception
     */
    public static void updateRefundInfoToReturnOrder(JSONObject jRefundOrder)throws Exception{
        // Copies the refund order's refundInfo array and full refund state onto the return order
        // it points to, then saves the return order through the after-sale service, which takes
        // the order first and the id second. It returns without effect when there is no refundInfo
        // array or the return order cannot be found. The array object itself is put into the
        // return order, so both in-memory orders share it.
        JSONArray jRefundInfo = jRefundOrder.optJSONArray("refundInfo");
        if(jRefundInfo == null){
            return ;
        }
        String returnOrderId = RefundOrderValueUtil.getReturnOrderId(jRefundOrder);
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if(jReturnOrder == null){
            return ;
        }

        jReturnOrder.put("refundInfo",jRefundInfo);

        // 【售后】订单所有状态的集合
        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        // A return order without states gets a new object attached before the refund state is
        // added.
        if(jStates==null){
            jStates = new JSONObject();
            jReturnOrder.put("states",jStates);
        }
        // 【退款单】中的完整退款状态
        JSONObject jRefundState = RefundOrderValueUtil.getFullRefundState(jRefundOrder);
        // When the refund order has no full refund state, the return order keeps its old
        // refundState entry.
        if(jRefundState != null){
            jStates.put("refundState",jRefundState);
        }

        // 修改退货单
        IsoneOrderEngine.afterService.updateRefundOrder(jReturnOrder,returnOrderId);
    }

    /**
     * 设置退货信息
     * @param jRefundOrder
     * @param jRefundOrderInfo
     * @throws Exception
     */
    private static void setProductList(JSONObject jRefundOrder,JSONObject jRefundOrderInfo) throws Exception{

        // productList is a JSON object string keyed by item id. The result holds only stored items
        // whose ids also appear in the request, so stored items missing from the request are
        // dropped from the refund order, and request ids unknown to the order are ignored.
        String productList = jRefundOrderInfo.optString("productList");// 前台修改退货商品信息
        if(StringUtils.isBlank(productList)){// 如果前台未做退货商品的修改操作，则不做任何修改
            return ;
        }

        // 旧订单中的productList
        JSONObject jItems = new JSONObject(OrderUtil.getOrderItems(jRefundOrder).toString());
        Iterator it = jItems.keys();
        // 前台订单中的productList
        JSONObject productsMap = new JSONObject(productList);
        // 总的productList
        JSONObject jReturnItems = new JSONObject();
        while(it.hasNext()){
            String itemId = (String) it.next();
            if (!productsMap.has(itemId)) {// 如果不包含退款商品信息，则不做任何处理
                continue;
            }
            // 处理旧退款单的商品信息
            JSONObject jItem = jItems.getJSONObject(itemId);// 旧退款单中商品信息，productList 集合
            JSONObject tempJpriceInfo = OrderUtil.getPriceInfo(jItem); // 旧退款单中的 productList.priceInfo

            JSONObject jProduct = productsMap.optJSONObject(itemId);// 前台退款单中商品的信息
            double exchangedAmount = jProduct.optDouble("exchangedAmount");// 退款商品的数量

            double tempExchangedAmount = jItem.getDouble("amount");// 旧退货单中商品的数量
            // The returned quantity is capped at the stored amount: asking for 5 of an item stored
            // with amount 3 stores 3.
            if (exchangedAmount > tempExchangedAmount) { // 如果退货数量 大于 购买数量，则退货数量等于购买数量
                exchangedAmount = tempExchangedAmount;
            }
            jItem.put("exchangedAmount",exchangedAmount);

            // 退款商品单价
            long lRefundPrice = PriceUtil.mulString(jProduct.optString("refundPrice"),"100");
            // 退款商品总额
            long lTotalSalePayPrice = PriceUtil.mulString(jProduct.optString("totalSalePayPrice"),"100");
            // Both prices arrive as decimal strings and are stored scaled by 100, so "9.90"
            // becomes 990, the same unit as the other stored prices.
            jItem.put("refundPrice",lRefundPrice);
            jItem.put("totalSalePayPrice",lTotalSalePayPrice);

            // 订单总金额
            long totalPrice = (long)(tempJpriceInfo.optLong("unitPrice") * tempExchangedAmount);
            tempJpriceInfo.put("totalPrice",totalPrice);
            // 优惠后的商品总额
            tempJpriceInfo.put("refundPrice",lRefundPrice);
            // 退款商品总额
            tempJpriceInfo.put("totalSalePayPrice",lTotalSalePayPrice);
            // The new map is keyed by the item's own itemId field rather than by the iteration
            // key.
            jReturnItems.put(jItem.optString("itemId"),jItem);
        }

        // 设置退货单中的退货商品信息
        OrderUtil.setOrderItems(jRefundOrder,jReturnItems);
    }
    /**
     * 设置退款方式
     * @param jRefundOrder
     * @param jRefundOrderInfo
     * @throws Exception
     */
    private static void setRefundInfo(JSONObject jRefundOrder,JSONObject jRefundOrderInfo) throws Exception{
        // Each request entry is turned into its stored form: amounts are scaled by 100 (integral
        // amounts are first converted by the rate), fMoney is added, refundOrderTime is parsed to
        // a long, and a blank lowerLimit or expenseRation is filled from pay interface defaults.
        // The entries then replace the order's refund ways, and the refundRec2RefundKey entries
        // are added from them.
        String refundInfo = jRefundOrderInfo.optString("refundInfo");// 前台修改退款方式信息
        if(StringUtils.isBlank(refundInfo)){// 如果前台未做退款方式的修改操作，则不做任何修改
            return ;
        }
        // 全局的积分和人民币之间的兑换比例
        String globalOfExchange = InteractionUtils.getSRateOfRmb2IntegralExchange();

        JSONArray jRefunds = new JSONArray();
        JSONArray jRefundInfo = new JSONArray(refundInfo);
        for(int i=0;i<jRefundInfo.length();i++){
            JSONObject jRefund = jRefundInfo.optJSONObject(i);

            String refundWayId = jRefund.optString("refundWayId");// 退款方式Id

            double dMoney = 0;
            double dFactRefundPrice = 0;

            // For integral entries, money and factRefundPrice are divided by the rate, rounded to
            // two places with HALF_UP (rounding mode 4), then multiplied by 100: money "5" at rate
            // "3" gives 1.67 and is stored as 167.00.
            if(refundWayId.equals("payi_11")){// 积分
                // 积分和人民币兑换比例
                String rateOfExchange = jRefund.optString("rateOfExchange");// 积分退款方式同比例
                if(StringUtils.isBlank(rateOfExchange)){
                    rateOfExchange = globalOfExchange;
                }
                BigDecimal bRateOfExchange = new BigDecimal(rateOfExchange);// 换算比例

                // 积分
                BigDecimal bMoney = new BigDecimal(jRefund.optString("money"));
                BigDecimal bInteraction = bMoney.divide(bRateOfExchange,2,4);// 按兑换比例换算,实际退款积分
                BigDecimal bInteraction100 = bInteraction.multiply(new BigDecimal("100"));
                dMoney = bInteraction100.doubleValue();// 实际退款积分

                // factRefundPrice must be a number on integral entries; a blank value makes the
                // BigDecimal constructor throw NumberFormatException, so the update stops before
                // the order is saved.
                BigDecimal bMoney4Fact = new BigDecimal(jRefund.optString("factRefundPrice"));
                BigDecimal bInteraction4Fact = bMoney4Fact.divide(bRateOfExchange,2,4);// 按兑换比例换算,实际退款积分
                BigDecimal bInteraction1004Fact = bInteraction4Fact.multiply(new BigDecimal("100"));

                dFactRefundPrice = bInteraction1004Fact.doubleValue();
                jRefund.put("factRefundPrice",dFactRefundPrice);
            }else{
                // Other ways multiply money by 100 exactly, so "12.34" is stored as the double
                // 1234.0.
                dMoney = new BigDecimal("100").multiply(new BigDecimal(jRefund.optString("money"))).doubleValue();

                PriceUtil.multiply100(jRefund.optString("money"));
                // factRefundPrice is optional for other ways; when it is blank, the entry keeps
                // its request value unconverted.
                if(StringUtils.isNotBlank(jRefund.optString("factRefundPrice"))){
                    dFactRefundPrice = new BigDecimal("100").multiply(new BigDecimal(jRefund.optString("factRefundPrice"))).doubleValue();
                    jRefund.put("factRefundPrice",dFactRefundPrice);
                }
            }

            // 实际应付款
            jRefund.put("money",dMoney);
            // money keeps the scaled amount, and fMoney holds it divided back by 100 as a string,
            // so 1234.0 gives the decimal form of 12.34.
            jRefund.put("fMoney",PriceUtil.divide100(new BigDecimal(dMoney)).toString());

            //退款单创建时间
            if(StringUtils.isNotBlank(jRefund.optString("refundOrderTime"))){
                // A non-numeric refundOrderTime makes Long.valueOf throw NumberFormatException.
                jRefund.put("refundOrderTime",Long.valueOf(jRefund.optString("refundOrderTime")));
            }
            // 下限以及扣除百分点设置默认值
            String payInterfaceId = jRefund.optString("refundInterfaceId");
            String lowerLimitStr = jRefund.optString("lowerLimit");
            String expenseRationStr = jRefund.optString("expenseRation");
            // Defaults come from the pay interface named by refundInterfaceId. They apply only
            // where the entry's own value is blank and the interface defines the setting; without
            // such an interface, the entry is kept as sent.
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            if(null!=jPayInterface){
                JSONObject  valuesJson =jPayInterface.optJSONObject("values");
                if(null!=valuesJson){
                    JSONObject  lowerLimit = valuesJson.optJSONObject("lowerLimit");
                    JSONObject  expenseRation = valuesJson.optJSONObject("expenseRation");
                    if(null != lowerLimit && StringUtils.isBlank(lowerLimitStr)){
                        jRefund.put("lowerLimit",lowerLimit.optString("defaultValue"));
                    }
                    if(null != expenseRation && StringUtils.isBlank(expenseRationStr)){
                        jRefund.put("expenseRation",expenseRation.optString("defaultValue"));
                    }
                }
            }

            // Entries are collected in request order. Record ids are set on all of them before
            // RefundUtil.setRefundInfo stores them, and addRefundRec2RefundKey reads the order
            // afterwards, so it sees the new entries.
            jRefunds.put(jRefund);
        }


        // 设置退款方式的主键
        RefundHelper.setRefundInfoRecId(jRefunds);
        // 设置退款方式，加入退款方式记录表
        RefundUtil.setRefundInfo(jRefundOrder,jRefunds);

        // 新修改的退款单 加入 refundRec2RefundKey
        RefundHelper.addRefundRec2RefundKey(jRefundOrder);

    }


    /**
     * 售后退款 --- 计算售后退款单中状态
     * @param jRefundOrder
     * @throws Exception
     */
    public static AfterSaleState calcRefundState(JSONObject jRefundOrder) throws Exception{
        // 退款单信息
        JSONArray jRefunds = RefundUtil.getRefundInfo(jRefundOrder);

        // All sums are in the stored unit scaled by 100 and cover only non-integral entries;
        // together with totalFactPrice, they decide the state in the fixed order below.
        long totalPrice = 0; // 应退款总价
        long totalFactPrice = 0; // 实际退款总价
        long processPrice = 0;// 处理中的价格
        long failPrice = 0;// 失败的价格
        long noRefundPrice = 0;// 没有退款的价格

        /**
         * 退款方式的状态
         * 1：已退款
         * 2：处理中
         * 3：失败
         * 5：暂不退款
         */
        for(int i=0;i<jRefunds.length();i++){
            JSONObject jRefundDetail = jRefunds.optJSONObject(i);
            long money = jRefundDetail.optLong("money");
            String refundWayId = jRefundDetail.optString("refundWayId");
            String state = jRefundDetail.optString("state");
            long itemFactRefundPrice = jRefundDetail.optLong("factRefundPrice");// 销售单中实际退款金额

            // Integral entries add nothing to any total and keep their factRefundPrice.
            if(refundWayId.equals("payi_11")){// 积分退款不计入
            }else{
                totalPrice = totalPrice + money;

                // Paid entries ("1") and entries set not to refund ("5") add their
                // factRefundPrice, not money, so an entry paid 600 of 1000 leaves the total short.
                // Entries in state 2, 3 or any other value lose their factRefundPrice.
                if("1".equals(state) || "5".equals(state)){
                    totalFactPrice = totalFactPrice + itemFactRefundPrice;// 相加实际退款金额
                } else if ("2".equals(state)) {
                    processPrice = processPrice + money;
                    jRefundDetail.remove("factRefundPrice");
                } else if ("3".equals(state)) {
                    failPrice = failPrice + money;
                    jRefundDetail.remove("factRefundPrice");
                } else {
                    noRefundPrice = noRefundPrice + money;
                    jRefundDetail.remove("factRefundPrice");
                }
            }
        }
        // Overwrites the order-level factRefundPrice, including a value given in the request, with
        // the sum just computed.
        jRefundOrder.put("factRefundPrice",totalFactPrice);

        // Checked first: with no non-integral amount, for example only integral entries, the state
        // is Refund_3 whatever the entry states are.
        if(totalPrice == 0){
            return AfterSaleState.Refund_3;
        }

        // Any entry in progress decides the result, even when the other entries are paid.
        if(processPrice >0){
            return AfterSaleState.Refund_4;
        }

        // Matches only when every counted entry failed: 1000 failed plus 500 in state 0 does not
        // match, and that order ends as Refund_0 because nothing was paid.
        if(totalPrice == failPrice){
            return AfterSaleState.Refund_5;
        }

        // Example: 1000 paid in full plus 500 in state 0 gives totalFactPrice 1000 against 1500,
        // so Refund_2. A paid total that reaches or exceeds the due total gives Refund_1.
        if(totalFactPrice>0 && totalFactPrice < totalPrice){
            return AfterSaleState.Refund_2;
        }else if(totalFactPrice>=totalPrice){
            return AfterSaleState.Refund_1;
        }

        // Reached only when totalFactPrice is 0 with a positive due total, such as all entries in
        // state 0.
        return AfterSaleState.Refund_0;
    }


    /**
     * 设置退款单的退款状态
     * @param jRefundOrder
     * @param operatorUserId
     * @throws Exception
     */
    public static void setRefundState(JSONObject jRefundOrder,String operatorUserId) throws Exception{

        // 计算售后退款中的退款状态信息
        AfterSaleState tempRefundState = RefundOrderUpdateUtil.calcRefundState(jRefundOrder);
        // 退款单中的实际退款状态
        AfterSaleState curRefundState =  RefundOrderValueUtil.getRefundState(jRefundOrder);
        // Same state stamping as in updateRefundOrder, but nothing is saved here; the caller has
        // to persist jRefundOrder, whose factRefundPrice calcRefundState has also changed.
        if(!curRefundState.equals(tempRefundState)){// 如果退款状态不相同，则修改状态
            // 【售后】订单所有状态集合
            JSONObject jStates = RefundOrderValueUtil.getStates(jRefundOrder);
            if(jStates == null){
                jStates = new JSONObject();
                jRefundOrder.put("states",jStates);
            }

            // 【售后】订单 -- 退款单中的实际退款状态 states.refundState
            String curTime = String.valueOf(System.currentTimeMillis());
            JSONObject jRefundState = new JSONObject();
            jRefundState.put("state",tempRefundState.name());
            jRefundState.put("stateName",tempRefundState.getDesc());
            jRefundState.put("lastModifyUserId",operatorUserId);
            jRefundState.put("lastModifyTime",curTime);
            jStates.put("refundState",jRefundState);

            // 按状态名记录最后一次修改退款状态的信息
            JSONObject jLogInfo = new JSONObject();
            jLogInfo.put("lastModifyUserId",operatorUserId);
            jLogInfo.put("lastModifyTime",curTime);
            jStates.put(tempRefundState.name(),jLogInfo);

            // 关闭的标志
            if(tempRefundState.equals(AfterSaleState.Refund_1)){
                JSONObject jCloseInfo = new JSONObject();
                jCloseInfo.put("closeTime",String.valueOf(System.currentTimeMillis()));
                jCloseInfo.put("closeUserId",operatorUserId);
                jCloseInfo.put("closeState","1");
                jRefundOrder.put("isCloseInfo","Y");
                jRefundOrder.put("closeInfo",jCloseInfo);
            }
        }
    }




    // 记录日志
    private static void addLog(String refundOrderId,String oldState,String newState,String operatorId,String desc)throws Exception{
        // A blank description falls back to a fixed text, and realName stays empty when the
        // operator id is blank or no such user exists. The entry is added under the refund order
        // id with log type OLT107, and oldState and newState are stored as given.
        if(StringUtils.isBlank(desc)){
            desc = "后台修改退货单状态";
        }
        JSONObject jLog = new JSONObject();
        String realName = "";
        if(StringUtils.isNotBlank(operatorId)){
            JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorId);
            if(jUser!=null){
                realName = UserUtil.getRealName(jUser);
            }
        }
        jLog.put("userId",operatorId);
        jLog.put("realName",realName);
        jLog.put("createTime",String.valueOf(System.currentTimeMillis()));
        jLog.put("description",desc);
        jLog.put("oldState",oldState);
        jLog.put("newState",newState);
        IsoneOrderEngine.orderLogService.addLog(refundOrderId,OrderLogType.OLT107,jLog);
    }
}
