/*
 * Moves after-sale return orders, held as JSON, through approval, ERP approval or rejection,
 * cancellation and exemption. Each transition loads the order from IsoneOrderEngine.afterService
 * and returns code 101 if it is missing, or 102 to 104 if its current state forbids the move. It
 * then writes the new state into states.approveState (back-office track) or states.erpApproveState
 * (ERP track), persists the order and records an order log through addLog. The two tracks keep
 * separate state objects, so neither overwrites the other. Cancellations also recompute the
 * originating order through returnProduct, and exemption then hands over to the refund-order state
 * utility.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.afterservice.AfterOrderEventName;
import net.taltevan.isone.modules.order.afterservice.AfterSaleEventBusUtils;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Only static methods and no fields; the one piece of shared state is the stored order JSON, which
 * every transition reloads before checking whether the move is allowed.
 */
public class ReturnOrderUpdateStateUtil {

    /**
     * 审核通过
     *
     * @param returnOrderId
     * @param operatorUserId   登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCertifyPass(String returnOrderId, String operatorUserId, String operatorUserName) throws Exception {
        // An empty desc makes addLog fall back to its default description; the other short
        // overloads below rely on the same rule.
        return updateToCertifyPass(returnOrderId, operatorUserId, operatorUserName, "");
    }

    /**
     * 审核通过
     *
     * @param returnOrderId
     * @param operatorUserId   登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @param desc             审核描述
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCertifyPass(String returnOrderId, String operatorUserId, String operatorUserName, String desc) throws Exception {
        // A null result stops here with code 101 before any state is read.
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null) {
            return MessageHelper.getMessage("101", "退货单不存在");
        }

        // Only state_2 (the state updateToCanceled writes) and state_1 (the state this method
        // writes) are refused; any other state, state_3 included, is approved.
        AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.state_2)) {
            return MessageHelper.getMessage("102", "退货单为已取消状态，不允许修改");
        }
        if (approveState.equals(AfterSaleState.state_1)) {
            return MessageHelper.getMessage("103", "退货单已审核过，不允许修改");
        }

        // Missing containers are created and attached to the order, so the puts below always land
        // inside jReturnOrder and are saved by updateOrder.
        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        // One timestamp, in milliseconds since the epoch as a string, is shared by the state
        // object, the per-state log entry and the event so they match; addLog takes its own later
        // time.
        String curTime = String.valueOf(System.currentTimeMillis());
        // An existing approveState object is reused, so keys not overwritten below keep their
        // earlier values.
        JSONObject jApproveState = jStates.optJSONObject("approveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("approveState", jApproveState);
        }

        jApproveState.put("state", AfterSaleState.state_1.name());
        jApproveState.put("stateName", AfterSaleState.state_1.getDesc());
        jApproveState.put("lastModifyUserId", operatorUserId);
        jApproveState.put("lastModifyTime", curTime);
        // When the name is blank, no name is written, so a name left by an earlier change to
        // approveState stays in place.
        if (StringUtils.isNotBlank(operatorUserName)) {
            jApproveState.put("lastModifyUserName", operatorUserName);
        }

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorUserId);
        jLogInfo.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName)) {
            jLogInfo.put("lastModifyUserName", operatorUserName);
        }
        // The entry is keyed by the target state's name, so approveState keeps one record per
        // state reached; e.g. after approval it holds state "state_1" plus a nested "state_1"
        // object with the same user and time. Reaching the same state again replaces that record.
        jApproveState.put(AfterSaleState.state_1.name(), jLogInfo);

        // The order is saved before the ERP record, the event and the log, so those steps see the
        // approved state; a failure in any of them leaves the approval saved.
        IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

        // The merchant id is read with the refund-order accessor, and the ERP exchange record is
        // written only when that merchant is set to work with ERP.
        String merchantId = RefundOrderValueUtil.getMerchantId(jReturnOrder);
        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        if (isErp) {
            IsoneInteractionEngine.interactionService.recordExchangeReturnProductOrderDataLog(returnOrderId);
        }
        try {
            // The event carries the saved order object, the shared timestamp and the local IP.
            Map afterOrderEventMaps = new ConcurrentHashMapExt<String, Object>();
            afterOrderEventMaps.put("order_id", returnOrderId);
            afterOrderEventMaps.put("order_object", jReturnOrder);
            // A blank operator id is sent as "u_0" so the event always names a user.
            afterOrderEventMaps.put("userId", StringUtils.isBlank(operatorUserId) ? "u_0" : operatorUserId);
            afterOrderEventMaps.put("userName", operatorUserName);
            afterOrderEventMaps.put("order_update_time", curTime);
            afterOrderEventMaps.put("order_update_ip", OrderHelper.getLocalIP());
            AfterSaleEventBusUtils.doUpdateAfterOrderCertifyStateEvents(AfterOrderEventName.afterOrderCertifyStateEvent.name(), afterOrderEventMaps);


        } catch (Exception e) {
            // Exceptions from building or dispatching the event are printed and swallowed, so
            // approval still reaches the log and returns success.
            e.printStackTrace();
        }

        // oldState is the description of the state before the change, while newState is a fixed
        // label.
        String oldState = approveState.getDesc();
        String newState = "同意退货";
        addLog(returnOrderId, oldState, newState, operatorUserId, desc);

        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * ERP审核通过
     *
     * @param returnOrderId
     * @param operatorId       登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCertifyPassForERP(String returnOrderId, String operatorId, String operatorUserName) throws Exception {
        // Empty desc lets addLog use its default text.
        return updateToCertifyPassForERP(returnOrderId, operatorId, operatorUserName, "");
    }

    /**
     * ERP审核通过
     *
     * @param returnOrderId
     * @param operatorId       登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @param desc             审核描述
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCertifyPassForERP(String returnOrderId, String operatorId, String operatorUserName, String desc) throws Exception {
        // Unlike the back-office approval, the ERP path writes no ERP exchange record and
        // publishes no event.
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null) {
            return MessageHelper.getMessage("101", "退货单不存在");
        }

        // ERP_state_2, ERP_state_3 and ERP_state_1 are rejected. Every other ERP state moves on to ERP_state_1.
        AfterSaleState approveState = ReturnOrderValueUtil.getErpApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.ERP_state_2) || approveState.equals(AfterSaleState.ERP_state_3)) {
            return MessageHelper.getMessage("102", "退货单为已取消状态，不允许修改");
        }
        if (approveState.equals(AfterSaleState.ERP_state_1)) {
            return MessageHelper.getMessage("103", "退货单已审核过，不允许修改");
        }

        // Same container setup as the back-office path, but the ERP track lives under
        // erpApproveState.
        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("erpApproveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("erpApproveState", jApproveState);
        }

        jApproveState.put("state", AfterSaleState.ERP_state_1.name());
        jApproveState.put("stateName", AfterSaleState.ERP_state_1.getDesc());
        jApproveState.put("lastModifyUserId", operatorId);
        // The name is written unconditionally; with org.json a null value removes the key instead
        // of storing it.
        jApproveState.put("lastModifyUserName", operatorUserName);
        jApproveState.put("lastModifyTime", curTime);

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        jLogInfo.put("lastModifyUserName", operatorUserName);
        // The per-state record is keyed "ERP_state_1", alongside any records from earlier ERP
        // states.
        jApproveState.put(AfterSaleState.ERP_state_1.name(), jLogInfo);

        IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

        // The log's old state is the ERP state's description, so the history shows the ERP track
        // separately from back-office changes.
        String oldState = approveState.getDesc();
        String newState = "ERP同意退货";
        addLog(returnOrderId, oldState, newState, operatorId, desc);

        return MessageHelper.getMessage("0", "修改成功");
    }


    /**
     * ERP审核不通过
     *
     * @param returnOrderId
     * @param operatorId       登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCertifyNotPassForERP(String returnOrderId, String operatorId, String operatorUserName) throws Exception {
        return updateToCertifyNotPassForERP(returnOrderId, operatorId, operatorUserName, "");
    }

    /**
     * ERP审核不通过
     *
     * @param returnOrderId
     * @param operatorId       登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @param desc             审核描述
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCertifyNotPassForERP(String returnOrderId, String operatorId, String operatorUserName, String desc) throws Exception {
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null) {
            return MessageHelper.getMessage("101", "退货单不存在");
        }

        // ERP_state_3 (the state the ERP cancellation writes) returns 102; ERP_state_1 and
        // ERP_state_2 both count as already reviewed and return 103.
        AfterSaleState approveState = ReturnOrderValueUtil.getErpApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.ERP_state_3)) {
            return MessageHelper.getMessage("102", "退货单为已取消状态，不允许修改");
        }
        if (approveState.equals(AfterSaleState.ERP_state_1) || approveState.equals(AfterSaleState.ERP_state_2)) {
            return MessageHelper.getMessage("103", "退货单已审核过，不允许修改");
        }

        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("erpApproveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("erpApproveState", jApproveState);
        }

        // ERP_state_2 is the rejected outcome; once set, neither this method nor
        // updateToCertifyPassForERP will change it.
        jApproveState.put("state", AfterSaleState.ERP_state_2.name());
        jApproveState.put("stateName", AfterSaleState.ERP_state_2.getDesc());
        jApproveState.put("lastModifyUserId", operatorId);
        jApproveState.put("lastModifyUserName", operatorUserName);
        jApproveState.put("lastModifyTime", curTime);

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        jLogInfo.put("lastModifyUserName", operatorUserName);
        jApproveState.put(AfterSaleState.ERP_state_2.name(), jLogInfo);

        // Only the return order and the log are written; the originating order is not recalculated
        // on rejection.
        IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

        String oldState = approveState.getDesc();
        String newState = "ERP审核不通过";
        addLog(returnOrderId, oldState, newState, operatorId, desc);

        return MessageHelper.getMessage("0", "修改成功");
    }


    /**
     * 取消退货单
     *
     * @param returnOrderId
     * @param reason
     * @param operatorUserId   登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCanceled(String returnOrderId, String reason, String operatorUserId, String operatorUserName) throws Exception {
        // The reason and desc are stored separately: reason goes into the state object, desc into
        // the log.
        return updateToCanceled(returnOrderId, reason, operatorUserId, operatorUserName, "");
    }

    /**
     * 取消退货单
     *
     * @param returnOrderId
     * @param reason
     * @param operatorUserId   登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @param desc             取消原因描述
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCanceled(String returnOrderId, String reason, String operatorUserId, String operatorUserName, String desc) throws Exception {
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null) {
            return MessageHelper.getMessage("101", "退货单不存在");
        }

        // Only an already cancelled order (state_2) is refused on approval state; a state_1 or
        // state_3 order can still be cancelled if the next checks pass.
        AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.state_2)) {
            return MessageHelper.getMessage("102", "退货单为已取消状态，不允许修改");
        }

        // Warehousing_Y blocks cancellation regardless of the approval state.
        AfterSaleState inStoreState = ReturnOrderValueUtil.getWarehousingState(jReturnOrder);
        if (inStoreState.equals(AfterSaleState.Warehousing_Y)) {
            return MessageHelper.getMessage("103", "退货单为已入库状态，不允许取消");
        }

        // canCancel reads a flag kept on the order itself; when false the method stops with code
        // 104 before any write.
        if (!ReturnOrderValueUtil.canCancel(jReturnOrder)) {
            return MessageHelper.getMessage("104", "操作终止，原因是：当前退货单已经被标记为不允许取消状态");
        }

        // A blank reason becomes "" so the reason key is always present after cancellation.
        if (StringUtils.isBlank(reason)) {
            reason = "";
        }

        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("approveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("approveState", jApproveState);
        }

        // Setting state_2 here is what makes later approval, exemption and cancellation calls
        // refuse this order with code 102.
        jApproveState.put("state", AfterSaleState.state_2.name());
        jApproveState.put("stateName", AfterSaleState.state_2.getDesc());
        jApproveState.put("reason", reason);
        jApproveState.put("lastModifyUserId", operatorUserId);
        jApproveState.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName)) {
            jApproveState.put("lastModifyUserName", operatorUserName);
        }
        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorUserId);
        jLogInfo.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName)) {
            jLogInfo.put("lastModifyUserName", operatorUserName);
        }
        jApproveState.put(AfterSaleState.state_2.name(), jLogInfo);

        // Persisted through updateToCancel rather than updateOrder; the ERP cancellation below
        // uses updateOrder.
        IsoneOrderEngine.afterService.updateToCancel(returnOrderId, jReturnOrder);

        // Runs after the cancelled return order is saved, then the log is written last.
        returnProduct(jReturnOrder, operatorUserId);

        String oldState = approveState.getDesc();
        String newState = "取消退货";
        addLog(returnOrderId, oldState, newState, operatorUserId, desc);

        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * ERP 取消退货单
     *
     * @param returnOrderId
     * @param reason
     * @param operatorId       登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCanceledForERP(String returnOrderId, String reason, String operatorId, String operatorUserName) throws Exception {
        return updateToCanceledForERP(returnOrderId, reason, operatorId, operatorUserName, "");
    }


    /**
     * ERP 取消退货单
     *
     * @param returnOrderId
     * @param reason
     * @param operatorId       登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @param desc             取消原因描述
     * @return
     * @throws Exception
     */
    public static JSONObject updateToCanceledForERP(String returnOrderId, String reason, String operatorId, String operatorUserName, String desc) throws Exception {
        // The ERP cancellation has no canCancel check, unlike the back-office one.
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null) {
            return MessageHelper.getMessage("101", "退货单不存在");
        }

        // Only ERP_state_3 is refused, so an order the ERP approved (ERP_state_1) or rejected
        // (ERP_state_2) can still be cancelled if it is not warehoused.
        AfterSaleState approveState = ReturnOrderValueUtil.getErpApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.ERP_state_3)) {
            return MessageHelper.getMessage("102", "退货单为已取消状态，不允许修改");
        }

        AfterSaleState inStoreState = ReturnOrderValueUtil.getWarehousingState(jReturnOrder);
        if (inStoreState.equals(AfterSaleState.Warehousing_Y)) {
            return MessageHelper.getMessage("103", "退货单为已入库状态，不允许取消");
        }

        // Normalised to "" as in the back-office cancellation.
        if (StringUtils.isBlank(reason)) {
            reason = "";
        }

        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("erpApproveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("erpApproveState", jApproveState);
        }

        // ERP_state_3 is the terminal ERP state: every ERP transition in this class refuses an
        // order in it.
        jApproveState.put("state", AfterSaleState.ERP_state_3.name());
        jApproveState.put("stateName", AfterSaleState.ERP_state_3.getDesc());
        jApproveState.put("reason", reason);
        jApproveState.put("lastModifyUserId", operatorId);
        jApproveState.put("lastModifyUserName", operatorUserName);
        jApproveState.put("lastModifyTime", curTime);

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        jLogInfo.put("lastModifyUserName", operatorUserName);
        jApproveState.put(AfterSaleState.ERP_state_3.name(), jLogInfo);

        // Unlike updateToCanceled, the ERP cancellation saves with the general updateOrder.
        IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

        returnProduct(jReturnOrder, operatorId);

        String oldState = approveState.getDesc();
        String newState = "ERP取消退货";
        addLog(returnOrderId, oldState, newState, operatorId, desc);

        return MessageHelper.getMessage("0", "修改成功");
    }

    //退货退回
    private static void returnProduct(JSONObject jReturnOrder, String operatorId) throws Exception {
        // The originating order id is read from the return order's orderId field; optString yields
        // "" when it is absent.
        String orderId = jReturnOrder.optString("orderId");
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

        // The originating order is recalculated in place by OrderRefInfoUtils and saved unchanged
        // otherwise, so only what that recalculation alters is updated.
        OrderRefInfoUtils.reCalcOrderChooseAmount(jOrder);

        // Saved under the operator id passed in by the cancellation method.
        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, operatorId);
    }

    /**
     * 无需退货
     *
     * @param returnOrderId
     * @param operatorUserId   登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @return
     * @throws Exception
     */
    public static JSONObject updateToExempt(String returnOrderId, String operatorUserId, String operatorUserName) throws Exception {
        return updateToExempt(returnOrderId, operatorUserId, operatorUserName, "");
    }


    /**
     * 无需退货
     *
     * @param returnOrderId
     * @param operatorUserId   登陆用户ID
     * @param operatorUserName 登陆用户真实名称
     * @param desc             无需退货原因描述
     * @return
     * @throws Exception
     */
    public static JSONObject updateToExempt(String returnOrderId, String operatorUserId, String operatorUserName, String desc) throws Exception {
        // Loads by id and delegates, so a missing order still returns 101 from the JSON overload.
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        return updateToExempt(jReturnOrder, operatorUserId, operatorUserName, desc);
    }

    /**
     * Takes an order already loaded by the caller; its id is read from the order's own "id" field
     * rather than passed in.
     */
    public static JSONObject updateToExempt(JSONObject jReturnOrder, String operatorUserId, String operatorUserName, String desc) throws Exception {
        if (jReturnOrder == null) {
            return MessageHelper.getMessage("101", "退货单不存在");
        }

        String returnOrderId = jReturnOrder.optString("id");
        AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.state_2)) {
            return MessageHelper.getMessage("102", "退货单为已取消状态，不允许修改");
        }
        if (approveState.equals(AfterSaleState.state_1)) {
            return MessageHelper.getMessage("103", "退货单已审核过，不允许修改");
        }
        // state_3 returns the same code 103 as state_1 but with its own message, so callers must
        // read the text to tell them apart.
        if (approveState.equals(AfterSaleState.state_3)) {
            return MessageHelper.getMessage("103", "退货单已操作无需退货，不允许修改");
        }

        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("approveState");
        if (jApproveState == null) {
            jApproveState = new JSONObject();
            jStates.put("approveState", jApproveState);
        }

        // The state's own description is also used as the log's new-state label.
        jApproveState.put("state", AfterSaleState.state_3.name());
        jApproveState.put("stateName", AfterSaleState.state_3.getDesc());
        jApproveState.put("lastModifyUserId", operatorUserId);
        jApproveState.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName)) {
            jApproveState.put("lastModifyUserName", operatorUserName);
        }

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorUserId);
        jLogInfo.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName)) {
            jLogInfo.put("lastModifyUserName", operatorUserName);
        }
        jApproveState.put(AfterSaleState.state_3.name(), jLogInfo);

        // The state is saved and logged before the refund step, so a failing refund step leaves
        // the order exempted.
        IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

        String oldState = approveState.getDesc();
        String newState = AfterSaleState.state_3.getDesc();
        addLog(returnOrderId, oldState, newState, operatorUserId, desc);

        // Any non-zero code from the refund-order update is returned as-is to the caller in place
        // of the success message.
        JSONObject jResult = ReturnOrderUpdateRefundOrderStateUtil.updateToRefundOrderState(returnOrderId, operatorUserId, "", "");
        if (!StringUtils.equals(jResult.optString("code"), "0")) {
            return jResult;
        }
        return MessageHelper.getMessage("0", "修改成功");
    }

    private static void addLog(String returnOrderId, String oldState, String newState, String operatorId, String desc) throws Exception {
        // Every transition passes its desc through here, so a blank desc from any overload is
        // logged with this default text.
        if (StringUtils.isBlank(desc)) {
            desc = "后台修改退货单状态";
        }

        JSONObject jLog = new JSONObject();
        String realName = "";
        // The operator's real name is looked up only for a non-blank id whose user exists;
        // otherwise realName is logged as "".
        if (StringUtils.isNotBlank(operatorId)) {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorId);
            if (jUser != null) {
                realName = UserUtil.getRealName(jUser);
            }
        }
        jLog.put("userId", operatorId);
        jLog.put("realName", realName);
        // The log takes its own timestamp, which may be slightly later than the one written into
        // the state objects.
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        jLog.put("description", desc);
        jLog.put("oldState", oldState);
        jLog.put("newState", newState);

        // Logs are filed under the return order's id with type OLT107, for ERP and back-office
        // transitions alike.
        IsoneOrderEngine.orderLogService.addLog(returnOrderId, OrderLogType.OLT107, jLog);
    }
}
