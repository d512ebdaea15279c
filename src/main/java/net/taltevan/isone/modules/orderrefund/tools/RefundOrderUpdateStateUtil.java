/*
 * Moves a refund order through three admin-driven state changes: approve, cancel and close. Each
 * public method follows the same steps. It loads the order JSON through refundService and returns
 * a numbered error message if the order is missing or in a blocking state. Otherwise it edits the
 * loaded object in place, saves it whole with updateRefundOrder, and records an OLT107 order log
 * through addLog. Current state is read through RefundOrderValueUtil, which reads back the
 * states.approveState, isCloseInfo and closeInfo keys written here. Only approval also queues ERP
 * sync, fires a certify-state event and recalculates the parent order's refund state.
 */
package net.taltevan.isone.modules.orderrefund.tools;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.afterservice.AfterSaleEventBusUtils;
import net.taltevan.isone.modules.order.afterservice.RefundOrderEventName;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RefundOrderUpdateStateUtil {

    /**
     * 修改成审核通过
     *
     * @param refundOrderId    退款单主键
     * @param operatorId       管理员ID
     * @param operatorUserName 操作人名称
     */
    public static JSONObject updateToCertifyPass(String refundOrderId, String operatorId, String operatorUserName) throws Exception {
        JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        if (jRefundOrder == null) {
            return MessageHelper.getMessage("101", "退款单不存在");
        }
        // A blank stored state reads as state_0, so an order with no approval record yet passes
        // these checks. The checks run cancelled, then approved, then closed, so an order that is
        // both cancelled and closed reports 102.
        AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundOrder);
        if (approveState.equals(AfterSaleState.state_2)) {
            return MessageHelper.getMessage("102", "退款单为已取消状态，不允许修改");
        }
        if (approveState.equals(AfterSaleState.state_1)) {
            return MessageHelper.getMessage("103", "退款单已审核过，不允许修改");
        }
        if (RefundOrderValueUtil.isClosed(jRefundOrder)) {
            return MessageHelper.getMessage("104", "退款单为已关闭状态，不允许修改");
        }
        // The states and approveState containers are created and attached to the order when
        // absent. The puts below therefore land inside jRefundOrder and are saved by
        // updateRefundOrder; writes into a detached object would never be saved.
        JSONObject jStates = RefundOrderValueUtil.getStates(jRefundOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jRefundOrder.put("states", jStates);
        }
        // One timestamp is shared by the current-state fields, the per-state history entry and the
        // event payload, so all three agree.
        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("approveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("approveState", jApproveState);
        }
        jApproveState.put("state", AfterSaleState.state_1.name());
        jApproveState.put("stateName", AfterSaleState.state_1.getDesc());
        jApproveState.put("lastModifyUserId", operatorId);
        jApproveState.put("lastModifyTime", curTime);
        if(StringUtils.isNotBlank(operatorUserName)){
          jApproveState.put("operatorUserName", operatorUserName);
        }

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        if(StringUtils.isNotBlank(operatorUserName)){
          jLogInfo.put("operatorUserName", operatorUserName);
        }
        // Besides the current state fields, approveState keeps a history entry keyed by the state
        // name, state_1. A repeated approval would overwrite that entry rather than add a new one.
        jApproveState.put(AfterSaleState.state_1.name(), jLogInfo);
        IsoneModulesEngine.refundService.updateRefundOrder(refundOrderId, jRefundOrder, operatorId);

        String merchantId = RefundOrderValueUtil.getMerchantId(jRefundOrder);
        // ERP sync is queued only after the save, once at merchant level and once for this refund
        // order. It is queued only when the merchant's interaction setting says it works with ERP.
        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        if (isErp) {
            IsoneInteractionEngine.dataSendQueueService.addMerchantQueue("refundDocType", merchantId);
            IsoneInteractionEngine.dataSendQueueService.addQueue("refundDocType", refundOrderId);
        }

        // 触发退款单审核状态事件
        try {
            // Any exception from building or firing the event is caught and printed, so the
            // approval, which is already saved, still returns success. A blank operator is
            // reported as u_0.
            Map refundOrderEventMaps = new ConcurrentHashMapExt();
            refundOrderEventMaps.put("order_id", refundOrderId);
            refundOrderEventMaps.put("order_object", jRefundOrder);
            refundOrderEventMaps.put("userId", StringUtils.isBlank(operatorId) ? "u_0" : operatorId);
            refundOrderEventMaps.put("userName",operatorUserName);
            refundOrderEventMaps.put("order_update_time", curTime);
            refundOrderEventMaps.put("order_update_ip", OrderHelper.getLocalIP());

            AfterSaleEventBusUtils.doUpdateRefundOrderCertifyStateEvents(RefundOrderEventName.refundOrderCertifyStateEvent.name(), refundOrderEventMaps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The old state text comes from the state read before the change, e.g. the description of
        // state_0 when the order had no approval record.
        String oldState = approveState.getDesc();
        String newState = "同意退款";
        addLog(refundOrderId, oldState, newState, operatorId);
      // The parent order id is taken from the refund order's orderId key. The recalculation runs
      // last, after the refund order has been saved.
      String orderId= jRefundOrder.optString("orderId");
        // 重新计算订单的退款状态
        OrderRefInfoUtils.reCalcOrderTotalRefundState(orderId, false);

        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * 修改成已取消退款
     *
     * @param refundOrderId 退款单主键
     * @param reason        取消原因
     * @param operatorId    管理员ID
     */
    public static JSONObject updateToCanceled(String refundOrderId, String reason, String operatorId) throws Exception {
        JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        if (jRefundOrder == null) {
            return MessageHelper.getMessage("101", "退款单不存在");
        }
        // Unlike approval, an order already approved (state_1) may still be cancelled. Only
        // cancelled or closed orders are rejected here, and the closed case uses code 103 rather
        // than 104.
        AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundOrder);
        if (approveState.equals(AfterSaleState.state_2)) {
            return MessageHelper.getMessage("102", "退款单为已取消状态，不允许修改");
        }
        if (RefundOrderValueUtil.isClosed(jRefundOrder)) {
            return MessageHelper.getMessage("103", "退款单为已关闭状态，不允许修改");
        }
        JSONObject jStates = RefundOrderValueUtil.getStates(jRefundOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jRefundOrder.put("states", jStates);
        }
        // A blank reason, null included, is stored as an empty string, so the reason keys always
        // hold text.
        if (StringUtils.isBlank(reason)) {
            reason = "";
        }
        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("approveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("approveState", jApproveState);
        }
        jApproveState.put("state", AfterSaleState.state_2.name());
        jApproveState.put("stateName", AfterSaleState.state_2.getDesc());
        jApproveState.put("reason", reason);
        jApproveState.put("lastModifyUserId", operatorId);
        jApproveState.put("lastModifyTime", curTime);
        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        jLogInfo.put("reason", reason);
        jApproveState.put(AfterSaleState.state_2.name(), jLogInfo);


        // Cancelling also closes the order: isCloseInfo=Y makes isClosed true, so later approve,
        // cancel or close calls on it are rejected. closeTime takes its own timestamp and can
        // differ from curTime by a few milliseconds. No reason is put into this closeInfo.
        JSONObject jCloseInfo = new JSONObject();
        jCloseInfo.put("closeTime", String.valueOf(System.currentTimeMillis()));
        jCloseInfo.put("closeUserId", operatorId);
        jCloseInfo.put("closeState", "1");

        jRefundOrder.put("isCloseInfo", "Y");
        jRefundOrder.put("closeInfo", jCloseInfo);

        // Cancellation only saves and logs. It does not queue ERP sync, fire an event or
        // recalculate the parent order's refund state.
        IsoneModulesEngine.refundService.updateRefundOrder(refundOrderId, jRefundOrder, operatorId);
        String oldState = approveState.getDesc();
        String newState = "取消退款";
        addLog(refundOrderId, oldState, newState, operatorId);

        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * 修改成关闭退款
     *
     * @param refundOrderId 退款单主键
     * @param reason        关闭原因
     * @param operatorId    管理员ID
     */
    public static JSONObject updateToClosed(String refundOrderId, String reason, String operatorId) throws Exception {
        JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        if (jRefundOrder == null) {
            return MessageHelper.getMessage("101", "退款单不存在");
        }
        // Closing checks only the close flag, not the approval state, so a pending or approved
        // order can be closed. A cancelled order already carries the close flag and is rejected
        // here.
        if (RefundOrderValueUtil.isClosed(jRefundOrder)) {
            return MessageHelper.getMessage("103", "退款单为已关闭状态，不允许修改");
        }
        if (StringUtils.isBlank(reason)) {
            reason = "";
        }
        // Here the reason lives in closeInfo, whereas cancellation writes it into approveState.
        JSONObject jCloseInfo = new JSONObject();
        jCloseInfo.put("closeTime", String.valueOf(System.currentTimeMillis()));
        jCloseInfo.put("closeUserId", operatorId);
        jCloseInfo.put("closeState", "1");
        jCloseInfo.put("reason", reason);

        jRefundOrder.put("isCloseInfo", "Y");
        jRefundOrder.put("closeInfo", jCloseInfo);

        IsoneModulesEngine.refundService.updateRefundOrder(refundOrderId, jRefundOrder, operatorId);

        // The logged states are fixed text rather than read from the order, because the close flag
        // is the only thing this method checks.
        String oldState = "退款单未关闭";
        String newState = "退款单已关闭";
        addLog(refundOrderId, oldState, newState, operatorId);
        return MessageHelper.getMessage("0", "修改成功");
    }


    /**
     * 添加日志
     */
    private static void addLog(String refundOrderId, String oldState, String newState, String operatorId) throws Exception {

        // The operator's real name is looked up through userService. It stays empty when
        // operatorId is blank or no user is found, and the log is still written.
        JSONObject jLog = new JSONObject();
        String realName = "";

        if (StringUtils.isNotBlank(operatorId)) {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorId);
            if (jUser != null) {
                realName = UserUtil.getRealName(jUser);
            }
        }
        jLog.put("userId", operatorId);
        jLog.put("realName", realName);
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        jLog.put("description", "后台修改退货单状态");
        jLog.put("oldState", oldState);
        jLog.put("newState", newState);
        // Entries are stored against the refund order id under log type OLT107, with a fixed
        // description and the caller's before and after texts.
        IsoneOrderEngine.orderLogService.addLog(refundOrderId, OrderLogType.OLT107, jLog);
    }
}
