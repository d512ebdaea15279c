/*
 * Holds package-level static helpers shared by the open API order-state endpoints: a lock-id
 * builder and an updateOrderState chain. The shorter overloads of updateOrderState fill in a
 * default description and the operator u_sys. The full overload checks that the change is allowed,
 * records the old state names, applies the change through the order service and records the new
 * names. It then writes an OLT107 log entry, runs the automatic state follow-up and returns a
 * MessageHelper reply in every case.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AbstractOrderUpdateState {

    public static final String OpenOrderUpdateLockId  = "OpenOrderUpdateLockId_0";

    /**
     *  取得订单更新锁id
     *
     * @throws Exception
     */
    static String getLockId(String orderId, String orderAliasCode) throws Exception {
        if (StringUtils.isNotBlank(orderId)) {
            return "OpenOrderUpdateLockId_" + orderId;
        }
        return "OpenOrderUpdateLockId_" + orderAliasCode;
    }


    /**
     * The default description embeds the target state type's description.
     */
    static JSONObject updateOrderState(String orderId, JSONObject jOldOrder, OrderStateType toStateType, OrderState toState) throws Exception {
        return updateOrderState(orderId, jOldOrder, toStateType, toState, "开放平台API修改订单【" + toStateType.getDesc() + "】" );
    }


    static JSONObject updateOrderState(String orderId, JSONObject jOldOrder, OrderStateType toStateType, OrderState toState, String description) throws Exception {
        return updateOrderState(orderId, jOldOrder, toStateType, toState, description, "u_sys");
    }

    static JSONObject updateOrderState(String orderId, JSONObject jOldOrder, OrderStateType toStateType, OrderState toState, String description, String operatorUserId) throws Exception {
        try {
            JSONObject jStates = OrderUtil.getStates(jOldOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            // 已取消订单，不允许修改
            if (!toState.equals(OrderState.p201) && processState.equals(OrderState.p111)) {
                return MessageHelper.getMessage("20", "当前订单已取消，不允许修改");
            }
            // 检查订单审核信息
            JSONObject jCheckResult = OrderCancelHelper.checkOrderApprovalInfo(jOldOrder);
            int resultState = jCheckResult.optInt("result");
            if (resultState == 0) {
                return MessageHelper.getMessage("21", jCheckResult.optString("info"));
            }

            // 保存日志
            JSONObject jUpdateStateLog = new JSONObject();
            jUpdateStateLog.put("ip", "127.0.0.1");
            JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorUserId);
            String realName = UserUtil.getRealName(jUser);
            jUpdateStateLog.put("userId", operatorUserId);
            jUpdateStateLog.put("realName", realName);
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateStateLog.put("description", description);
            // Old values have to be read before the update call, because the new values are later
            // read back from the same jOldOrder object.
            OrderState oldOrderState = toStateType.getState(jOldOrder);
            String oldValue = getOrderStateName(jOldOrder);
            jUpdateStateLog.put("oldValue", oldValue);
            jUpdateStateLog.put("oldValueId", oldOrderState.name());


            // 更新订单状态
            IsoneOrderEngine.orderService.updateOrderState(jOldOrder, toStateType, toState, operatorUserId, MerchantType.common, null);

            OrderState newOrderState = toStateType.getState(jOldOrder);
            String newValue = getOrderStateName(jOldOrder);
            jUpdateStateLog.put("newValue", newValue);
            jUpdateStateLog.put("newValueId", newOrderState.name());


            // The log is written under the orderId argument, not under an id read from the order.
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);

            // Automatic follow-up processing runs only after both the update and the log write
            // have succeeded.
            OrderStateAutoDealHelper.doOrderStateAutoDeal(null, jOldOrder, operatorUserId, "");
            return MessageHelper.getMessage("0", "修改成功");
        } catch (Exception e) {
            e.printStackTrace();
            return MessageHelper.getMessage("100", e.getMessage());
        }
    }


    /**
     * Joins the pay and process state descriptions with 、, pay state first.
     */
    static String getOrderStateName(JSONObject jOrder) throws Exception {
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState payState = OrderUtil.getPayStateValue(jStates);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        StringBuilder curStateName = new StringBuilder();
        curStateName.append(payState.getDesc());
        curStateName.append("、");
        curStateName.append(processState.getDesc());
        return curStateName.toString();
    }
}
