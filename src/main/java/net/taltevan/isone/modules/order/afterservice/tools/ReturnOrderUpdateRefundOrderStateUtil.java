/*
 * Marks a return order as having a refund order and records the change. updateToRefundOrderState
 * loads the order and rejects it with code 101 if it is missing, or with code 102 if it is already
 * RefundOrderState_Y. When some refund line has a positive amount, it first creates a refund order
 * and takes that refund's creation time as the modification time. It then writes the refund-order
 * state and its log entry into the order's states object, saves the order, logs an OLT107 entry
 * through addLog, and returns code 0.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderUpdateRefundOrderStateUtil {

    public static JSONObject updateToRefundOrderState(String returnOrderId,
                                                      String operatorId,
                                                      String operatorUserName,
                                                      String desc) throws Exception {
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null)
            return MessageHelper.getMessage("101", "退货单不存在");

        AfterSaleState refundOrderState = ReturnOrderValueUtil.getRefundOrderState(jReturnOrder);
        if (refundOrderState.equals(AfterSaleState.RefundOrderState_Y))
            return MessageHelper.getMessage("102", "退货单为已生成退款单状态，不允许重复操作");

        // An order without a states object gets an empty one attached, so the writes below always
        // have a parent to land in.
        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        // This default time is used unless a refund order is created below, in which case that
        // refund's createTime replaces it.
        String curTime = String.valueOf(System.currentTimeMillis());

        // The refund lines are serialized and parsed again into a new JSONArray before they are
        // handed to autoRefundOrder.
        JSONArray jRefundInfo = getRefundInfo(jReturnOrder) == null ? new JSONArray() : new JSONArray(getRefundInfo(jReturnOrder).toString());
        //有可退款金额时自动生成退款单并取其生成时间，否则使用当前时间作为修改时间
        if (isExistRefundInfo(jRefundInfo)) {
            // The refund is created under the fixed operator id "u_0", not under the operator
            // passed in.
            JSONObject addRefundResult = RefundHelper.autoRefundOrder(jRefundInfo, "return", returnOrderId, "u_0");
            // A null or empty result, or a refund that cannot be loaded, leaves curTime at the
            // current time.
            if (addRefundResult != null && addRefundResult.length() > 0) {
                String refundOrderId = addRefundResult.optString("refundOrderId");
                JSONObject refundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
                if (refundOrder != null && refundOrder.length() > 0) {
                    // With this, the state's lastModifyTime and its log entry match the refund
                    // order's creation time.
                    curTime = refundOrder.optString("createTime");
                }
            }
        }

        // An existing refundOrderState object is reused, so fields not overwritten below keep
        // their values.
        JSONObject jRefundOrderState = jStates.optJSONObject("refundOrderState");
        if (jRefundOrderState == null) {
            jRefundOrderState = new JSONObject();
            jStates.put("refundOrderState", jRefundOrderState);
        }

        jRefundOrderState.put("state", AfterSaleState.RefundOrderState_Y.name());
        jRefundOrderState.put("stateName", AfterSaleState.RefundOrderState_Y.getDesc());
        jRefundOrderState.put("lastModifyUserId", operatorId);
        if (StringUtils.isNotBlank(operatorUserName))
            jRefundOrderState.put("lastModifyUserName", operatorUserName);
        jRefundOrderState.put("lastModifyTime", curTime);

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName))
            jLogInfo.put("lastModifyUserName", operatorUserName);
        // The log entry is nested under the key "RefundOrderState_Y", beside the flat state
        // fields.
        jRefundOrderState.put(AfterSaleState.RefundOrderState_Y.name(), jLogInfo);

        // Unlike the in-storage transition, the order is saved through updateOrder, after the
        // refund has already been created.
        IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);
        String oldState = "未生成退款单";
        String newState = "生成退款单";
        addLog(returnOrderId, oldState, newState, operatorId, desc);
        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Builds copies of the refund details with money converted, leaving the entries returned by
     * RefundUtil unchanged.
     */
    private static JSONArray getRefundInfo(JSONObject jReturnOrder) throws Exception {
        JSONArray jRefundInfo = RefundUtil.getRefundInfo(jReturnOrder);
        JSONArray jResult = new JSONArray();
        int length = jRefundInfo.length();
        for (int i = 0; i < length; i++) {
            JSONObject jRefundDetail = jRefundInfo.optJSONObject(i);
            JSONObject jRefund = new JSONObject();
            Map pricesMap = jRefundDetail.getObjectMap();
            Iterator it = pricesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                jRefund.put(key, value);
            }
            //分转换为元
            jRefund.put("money", PriceUtil.divide100(jRefund.optLong("money")));
            jResult.put(jRefund);
        }
        return jResult;
    }

    /**
     * For amounts of 0 and 3.5 it returns true at the second entry; for all-zero amounts, an empty
     * array or null it returns false.
     */
    private static boolean isExistRefundInfo(JSONArray jRefundInfo) throws Exception {
        if (jRefundInfo != null) {
            for (int i = 0; i < jRefundInfo.length(); i++) {
                JSONObject jRefund = jRefundInfo.optJSONObject(i);
                if (jRefund != null) {
                    if (jRefund.optDouble("money") > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes an OLT107 log for the return order, with the real name empty when operatorId is blank
     * or the user is not found.
     */
    private static void addLog(String returnOrderId, String oldState, String newState, String operatorId, String description) throws Exception {
        JSONObject jLog = new JSONObject();
        String realName = "";
        if (StringUtils.isNotBlank(operatorId)) {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorId);
            if (jUser != null)
                realName = UserUtil.getRealName(jUser);
        }

        jLog.put("userId", operatorId);
        jLog.put("realName", realName);
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        // A blank description is replaced by a default text, so the log always carries a
        // description.
        jLog.put("description", StringUtils.isBlank(description) ? "后台修改退货单状态" : description);
        jLog.put("oldState", oldState);
        jLog.put("newState", newState);
        IsoneOrderEngine.orderLogService.addLog(returnOrderId, OrderLogType.OLT107, jLog);
    }
}
