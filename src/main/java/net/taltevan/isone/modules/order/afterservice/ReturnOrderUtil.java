/*
 * Derives a return order's overall progress from its approval, warehousing and refund states, and
 * finds the refund order linked to a return. getTotalProgress and getTotalProcessState check the
 * states in the same priority order (refund first, then warehousing, then approval), so each
 * numeric step lines up with its Chinese label. The refund lookup walks the order's
 * refunded-return references and fetches each refund through the engine's refund service.
 */
package net.taltevan.isone.modules.order.afterservice;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.RefOrderType;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderUtil {
    /**
     * Returns true only when the approval state is state_0. Every other approval state blocks
     * updates.
     */
    public static boolean isCanUpdate(JSONObject jReturnOrder) throws Exception {
        AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jReturnOrder);
        if (approveState.equals(AfterSaleState.state_0)) {
            return true;
        }
        return false;
    }

    public static String getTotalProgress(JSONObject jReturnOrder) throws Exception {
        AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jReturnOrder);
        AfterSaleState warehousingState = ReturnOrderValueUtil.getWarehousingState(jReturnOrder);
        AfterSaleState refundState = ReturnOrderValueUtil.getRefundState(jReturnOrder);
        // The refund state is checked first, so a finished refund (Refund_1 or Refund_2) yields
        // "5" whatever the approval or warehousing states say.
        if (refundState.equals(AfterSaleState.Refund_1) || refundState.equals(AfterSaleState.Refund_2)) {
            return "5";
        }

        // Any refund state other than Refund_0 counts as a refund in progress.
        if (!refundState.equals(AfterSaleState.Refund_0)) {
            return "4";

        }

        if (warehousingState.equals(AfterSaleState.Warehousing_Y)) {
            return "3";
        }

        if (approveState.equals(AfterSaleState.state_1)) {
            return "2";
        }

        // state_2 maps to "0", and state_3 maps to "3", the same step as a warehoused return.
        // Approval states matched by no branch fall through to "1".
        if (approveState.equals(AfterSaleState.state_2)) {
            return "0";
        }

        if (approveState.equals(AfterSaleState.state_3)) {
            return "3";
        }

        return "1";

    }

    /**
     * Follows getTotalProgress branch by branch. For example, progress "4" and a warehoused "3"
     * both give 退款中, while state_3 gives 无需退货 even though its progress is also "3". Keep the
     * branch order of both methods in step when changing either one.
     */
    public static String getTotalProcessState(JSONObject jReturnOrder) throws Exception {
        AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jReturnOrder);
        AfterSaleState warehousingState = ReturnOrderValueUtil.getWarehousingState(jReturnOrder);
        AfterSaleState refundState = ReturnOrderValueUtil.getRefundState(jReturnOrder);
        if (refundState.equals(AfterSaleState.Refund_1) || refundState.equals(AfterSaleState.Refund_2)) {
            return "退货退款完成";
        }

        if (!refundState.equals(AfterSaleState.Refund_0)) {
            return "退款中";

        }

        if (warehousingState.equals(AfterSaleState.Warehousing_Y)) {
            return "退款中";
        }

        if (approveState.equals(AfterSaleState.state_1)) {
            return "退货中";
        }

        if (approveState.equals(AfterSaleState.state_2)) {
            return "已取消";
        }

        if (approveState.equals(AfterSaleState.state_3)) {
            return "无需退货";
        }

        return "待审核";

    }

    /**
     * 从订单中获取退款单
     */
    public static JSONObject getRefundOrderByReturnOrderId(String orderId, String returnOrderId) throws Exception {
        JSONArray jRefInfo = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(orderId, RefOrderType.refunded_return);
        // Returns null when the order has no refunded-return references.
        if (jRefInfo == null || jRefInfo.length() == 0) {

            return null;
        }


        // Returns the first refund whose returnOrderId matches, or null if none does. Entries that
        // are not objects, or whose refund cannot be fetched, are skipped. Each entry costs one
        // refund-service call.
        for (int i = 0; i < jRefInfo.length(); i++) {
            JSONObject jObj = jRefInfo.optJSONObject(i);
            if (jObj == null) {
                continue;
            }
            String refundOrderId = jObj.optString("id");
            JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
            if (jRefundOrder == null) {
                continue;
            }
            // optString gives an empty string for a missing key. A null returnOrderId therefore
            // never matches.
            if (jRefundOrder.optString("returnOrderId").equals(returnOrderId)) {
                return jRefundOrder;
            }
        }

        return null;
    }
}
