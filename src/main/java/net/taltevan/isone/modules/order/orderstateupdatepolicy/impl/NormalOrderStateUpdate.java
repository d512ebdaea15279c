/*
 * Carries out an order state change driven by a parameter map. updateOrderState first asks
 * doBeforeUpdateOrderState whether the modify rules OrderRuleUtils matches for the order allow the
 * requested transition; a denial is thrown with the rule's info text. It then fires the target
 * state's before event, writes the new state into the order and saves it. The after event fires
 * only on a successful save, and order list dispatch is then rerun. The map is shared across these
 * steps.
 */
package net.taltevan.isone.modules.order.orderstateupdatepolicy.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderListDispatchUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderrule.OrderRuleUtils;
import net.taltevan.isone.modules.order.orderstateupdatepolicy.IOrderStateUpdate;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalOrderStateUpdate implements IOrderStateUpdate {


    /**
     * Returns an object with allow and info, and reports each rejection this way rather than
     * throwing. Checks run in sequence, so the first missing input decides the message.
     */
    public JSONObject doBeforeUpdateOrderState(Map params) throws Exception {

        JSONObject jCheckResult = new JSONObject();
        JSONObject jOrder = (JSONObject) params.get("order");
        if (jOrder == null) {
            jCheckResult.put("allow", Boolean.FALSE);
            jCheckResult.put("info", "订单信息为空。");
            return jCheckResult;
        }

        OrderType orderType = OrderUtil.getOrderType(jOrder);
        if (orderType == null) {
            jCheckResult.put("allow", Boolean.FALSE);
            jCheckResult.put("info", "订单的类型信息为空。");
            return jCheckResult;
        }


        String merTypeId = (String) params.get("merTypeId");
        if (StringUtils.isBlank(merTypeId)) {
            jCheckResult.put("allow", Boolean.FALSE);
            jCheckResult.put("info", "订单的商家类型信息为空。");
            return jCheckResult;
        }

        MerchantType merchantType = MerchantType.valueOf(merTypeId);

        // A null array means no modify rule matched the order, which is treated as a denial.
        JSONArray jModifyStateRule = OrderRuleUtils.getMatchStateModifyArray(jOrder, merchantType, orderType);
        if (jModifyStateRule == null) {
            jCheckResult.put("allow", Boolean.FALSE);
            jCheckResult.put("info", "当前订单不允许修改此状态（订单规则不存在，请联系管理员）。");
            return jCheckResult;
        }

        OrderStateType toStateType = (OrderStateType) params.get("toStateType");
        OrderState toState = (OrderState) params.get("toState");
        // Each rule object is searched for the two values' string forms joined by an underscore.
        String toKey = toStateType + "_" + toState;


        if (StringUtils.isBlank(toKey)) {
            jCheckResult.put("allow", Boolean.FALSE);
            jCheckResult.put("info", "当前订单需要变更的状态信息不存在。");
            return jCheckResult;
        }

        int modifyStateLength = jModifyStateRule.length();
        JSONObject jModifyRule = null;
        JSONObject jOneModifyRule = null;
        StringBuffer modifyRuleInfo = new StringBuffer();
        String oneModifyRuleInfo = null;
        // The first rule object whose toKey entry has allow true wins at once with its info.
        // Denying entries only add their info text, with no separator. For example,
        // [{toKey:{allow:false,info:"a"}},{toKey:{allow:true,info:"b"}}] returns allow true with
        // info b. Two denying entries with info a and c give allow false with info ac. An entry
        // without allow counts as denying.
        for (int i = 0; i < modifyStateLength; i++) {
            jModifyRule = jModifyStateRule.optJSONObject(i);
            if (jModifyRule != null) {
                jOneModifyRule = jModifyRule.optJSONObject(toKey);
                if (jOneModifyRule != null) {
                    if (jOneModifyRule.optBoolean("allow")) {
                        jCheckResult.put("allow", Boolean.TRUE);
                        jCheckResult.put("info", jOneModifyRule.optString("info"));
                        return jCheckResult;
                    }
                    oneModifyRuleInfo = jOneModifyRule.optString("info");
                    if (StringUtils.isNotBlank(oneModifyRuleInfo)) {
                        modifyRuleInfo.append(oneModifyRuleInfo);
                    }
                }
            }
        }

        // With no info collected, the fallback message names the requested type and state so the
        // missing transition can be identified.
        if (StringUtils.isBlank(modifyRuleInfo.toString())) {
            jCheckResult.put("info", "抱歉，订单状态转换规则不允许这样的状态转换（请联系系统管理员）。(备注："+toStateType+
                    "="+ toState+")");
            jCheckResult.put("allow", Boolean.FALSE);
        } else {
            jCheckResult.put("info", modifyRuleInfo.toString());
            jCheckResult.put("allow", Boolean.FALSE);
        }
        return jCheckResult;
    }

    /**
     * Reruns order list dispatch for the updated order on behalf of userId, and returns true
     * unless dispatch throws.
     */
    public boolean doAfterUpdateOrderState(Map params) throws Exception {
        JSONObject jOrder = (JSONObject) params.get("order");
        String userId =  (String) params.get("userId");
        /**
         * 重新自动分单
         */
        OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder,userId);
        return true;
    }


    public boolean updateOrderState(Map params) throws Exception {

        JSONObject jOrder = (JSONObject) params.get("order");
        if (jOrder == null) {
            // A missing order returns false with no rule check and no exception.
            return Boolean.FALSE;
        }

        boolean isPayOnline = OrderHelper.isPayOnline(jOrder);
        params.put("isPayOnline",isPayOnline);
        JSONObject jMatchRule = doBeforeUpdateOrderState(params);
        if (jMatchRule == null) {
            throw new Exception("抱歉，订单状态转换规则不允许这样的状态转换。");
        }
        boolean isAllow = jMatchRule.optBoolean("allow");
        // A denial becomes an exception carrying the rule's info. Callers therefore get false only
        // for a missing order, a failed state write or a failed save.
        if (!isAllow) {
            throw new Exception(jMatchRule.optString("info"));
        }


        String orderId = (String) params.get("orderId");
        String userId = (String) params.get("userId");
         /* 获取操作用户的真实姓名 */
        String userName = getUserRealName(userId);

        String updateTime = String.valueOf(System.currentTimeMillis());
        // An absent reason is recorded as an empty string.
        String updateReason = params.get("reason") == null ? "" : (String) params.get("reason");
        OrderStateType toStateType = (OrderStateType) params.get("toStateType");
        // Read before updateStateValue runs, so it holds the state the order had when it was
        // passed in.
        OrderState fromState = toStateType.getState(jOrder);
        OrderState toState = (OrderState) params.get("toState");
        /*
           准备订单事件相关信息
         */
        Map orderEventMaps = new ConcurrentHashMapExt<String, Object>();
        orderEventMaps.put("order_id", orderId);
        orderEventMaps.put("order_object", jOrder);
        orderEventMaps.put("order_update_userId", userId);
        orderEventMaps.put("order_update_userName", userName);
        orderEventMaps.put("order_update_time", updateTime);
        orderEventMaps.put("order_update_ip", OrderAddHelper.getRequestIP((HttpServletRequest) params.get("request")));
        orderEventMaps.put("order_request", params.get("request"));
        orderEventMaps.put("order_state_type", toStateType);
        orderEventMaps.put("order_from_state", fromState);
        orderEventMaps.put("order_to_state", toState);
        orderEventMaps.put("order_update_reason", updateReason);

        /* 前置事件处理 */
        toState.doBeforeEvent(orderEventMaps);
        // Runs after the before event has fired. A false result returns at once, so the order is
        // not saved, the after event does not fire and dispatch is not rerun.
        boolean isOK = OrderUtil.updateStateValue(jOrder, toStateType, toState, userId);
        if (!isOK) {
            return false;
        }

        isOK = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
        if (isOK) {
            toState.doAfterEvent(orderEventMaps);
        }

        params.put("order",jOrder);
        // Runs whether or not the save succeeded, and a failed save is still reported as false.
        isOK = doAfterUpdateOrderState(params) && isOK;
        return isOK;
    }

    /**
     * Returns an empty string when userId is blank or no user is found; otherwise the name
     * UserUtil extracts from the user record.
     */
    private static String getUserRealName(String userId) throws Exception {
        String realName = "";
        if (StringUtils.isNotBlank(userId)) {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            if (jUser != null) {
                realName = UserUtil.getRealName(jUser);
            }
        }
        return realName;
    }

}
