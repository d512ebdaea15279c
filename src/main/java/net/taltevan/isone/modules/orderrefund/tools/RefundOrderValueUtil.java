/*
 * Reads the fields of a refund order held as JSON, returning defaults instead of failing when the
 * order or a key is missing. Most getters are one-level key lookups. The state getters go through
 * getStates to a named child object (approveState, refundState or erpApproveState) and turn its
 * state string into an AfterSaleState, each kind with its own default. A few methods call other
 * services: names through memberService or adminService, the original paid price through
 * orderService, and warehousing time through the linked return order. Money is stored as long
 * integers and converted with PriceUtil.divide100.
 */
package net.taltevan.isone.modules.orderrefund.tools;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 退款单的值获取工具类
 */
public class RefundOrderValueUtil {
    /**
     * 是否删除
     */
    public static boolean isDeleted(JSONObject jRefundOrder) throws Exception {
        // A null order counts as deleted, so callers that filter out deleted orders also drop
        // missing ones. A missing isDeleted key reads as false.
        if (jRefundOrder == null) {
            return true;
        }
        return jRefundOrder.optBoolean("isDeleted");
    }

    /**
     * 退款单类型
     */
    public static String getRefundType(JSONObject jRefundOrder) throws Exception {
        // This and the other plain string getters return empty text both for a null order and for
        // a missing key, because optString yields an empty string when the key is absent.
        if (jRefundOrder != null) {
            return jRefundOrder.optString("refundType");
        }
        return "";
    }

    /**
     * 退款单主键
     */
    public static String getId(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("id");
        }
        return "";
    }

    /**
     * 关联订单主键
     */
    public static String getOrderId(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("orderId");
        }
        return "";
    }

    /**
     * 关联订单别名
     */
    public static String getOrderAliasCode(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("orderAliasCode");
        }
        return "";
    }

    /**
     * 关联退货单主键
     */
    public static String getReturnOrderId(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("returnOrderId");
        }
        return "";
    }

    /**
     * 关联退货单别名
     */
    public static String getReturnOrderAliasCode(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("returnOrderAliasCode");
        }
        return "";
    }

    /**
     * 商户ID
     */
    public static String getMerchantId(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("merchantId");
        }
        return "";
    }

    /**
     * 申请人
     */
    public static String getApplyUser(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("applyUser");
        }
        return "";
    }

    /**
     * 责任方
     */
    public static String getResponsibility(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("responsibility");
        }
        return "";
    }

    /**
     * 审核状态值
     */
    public static String getApproveStateValue(JSONObject jRefundOrder) throws Exception {
        // Empty text is returned when states, approveState or its state key is missing;
        // getApproveState maps that case to state_0.
        JSONObject jStates = getStates(jRefundOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("approveState");
            if (jState != null) {
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * 审核状态
     */
    public static AfterSaleState getApproveState(JSONObject jRefundOrder) throws Exception {
        // The stored text is passed unchanged to AfterSaleState.valueOf, so it must match a
        // constant name such as state_1, as written by RefundOrderUpdateStateUtil. Blank text
        // falls back to state_0.
        String state = getApproveStateValue(jRefundOrder);
        if (StringUtils.isNotBlank(state)) {
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.state_0;
    }

    /**
     * 退款状态值
     */
    public static String getRefundStateValue(JSONObject jRefundOrder) throws Exception {
        JSONObject jStates = getStates(jRefundOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("refundState");
            if (jState != null) {
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * 退款状态
     */
    public static AfterSaleState getRefundState(JSONObject jRefundOrder) throws Exception {
        // Same pattern as the approval state, but a blank value defaults to Refund_0.
        String state = getRefundStateValue(jRefundOrder);
        if (StringUtils.isNotBlank(state)) {
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.Refund_0;
    }

    /**
     * 退款状态整个对象
     */
    public static JSONObject getFullRefundState(JSONObject jRefundOrder) throws Exception {
        // Returns the whole refundState object rather than just its state text. It returns null
        // when the order, states or refundState is absent.
        JSONObject jStates = getStates(jRefundOrder);
        if (jStates != null) {
            return jStates.optJSONObject("refundState");
        }
        return null;
    }

    /**
     * ERP审核状态值
     */
    public static String getErpApproveStateValue(JSONObject jRefundOrder) throws Exception {
        JSONObject jStates = getStates(jRefundOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("erpApproveState");
            if (jState != null) {
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * ERP审核状态
     */
    public static AfterSaleState getErpApproveState(JSONObject jRefundOrder) throws Exception {
        // Same pattern again, but a blank value defaults to ERP_state_0.
        String state = getErpApproveStateValue(jRefundOrder);
        if (StringUtils.isNotBlank(state)) {
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.ERP_state_0;
    }

    /**
     * 各个状态
     */
    public static JSONObject getStates(JSONObject jRefundOrder) throws Exception {
        // Returns null for a null order or when states is absent, so any code that writes into
        // states must create it first.
        if (jRefundOrder != null) {
            return jRefundOrder.optJSONObject("states");
        }
        return null;
    }

    /**
     * 退款单是否已关闭
     */
    public static boolean isClosed(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            // Only the exact value Y means closed. A missing flag, N, or a lowercase y all read as
            // not closed.
            if (jRefundOrder.optString("isCloseInfo").equals("Y")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 退款单关闭状态
     */
    public static String getCloseState(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder == null) {
            return null;
        }
        // Three outcomes: null for a null order, N when the flag is blank or missing, and
        // otherwise the stored value unchanged, e.g. Y after a cancel or close.
        return StringUtils.isBlank(jRefundOrder.optString("isCloseInfo")) ? "N" : jRefundOrder.optString("isCloseInfo");
    }

    /**
     * 关闭时间
     */
    public static long getClosedTime(JSONObject jRefundOrder) throws Exception {
        JSONObject jClosedInfo = getCloseInfo(jRefundOrder);
        if (jClosedInfo != null) {
            // The update methods write closeTime as a string of milliseconds, and optLong converts
            // it to a number. The result is 0 when closeInfo or the key is missing.
            return jClosedInfo.optLong("closeTime");
        }
        return 0;
    }

    /**
     * 关闭信息
     */
    public static JSONObject getCloseInfo(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optJSONObject("closeInfo");
        }
        return null;
    }

    /**
     * 创建时间
     */
    public static long getCreateTime(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optLong("createTime");
        }
        return 0;
    }

    /**
     * 格式化创建时间
     */
    public static String getFormatCreateTime(JSONObject jRefundOrder) throws Exception {
        long createTime = getCreateTime(jRefundOrder);
        // Zero, meaning no order or no createTime, gives empty text instead of a formatted epoch
        // date.
        if (createTime > 0) {
            return DateUtil.getLongDate(createTime);
        }
        return "";
    }

    /**
     * 创建人
     */
    public static String getCreateUserId(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("createUserId");
        }
        return "";
    }

    /**
     * 创建人名称
     */
    public static String getCreateUserName(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            //优先使用创建人名称，没有时按创建人ID查询
            String createUserName = jRefundOrder.optString("createUserName");
            if (StringUtils.isNotBlank(createUserName)) {
                return createUserName;
            }
            String createUserId = getCreateUserId(jRefundOrder);
            if (StringUtils.isNotBlank(createUserId)) {
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(createUserId, false);
                if (jUser != null) {
                    return UserUtil.getRealName(jUser);
                }
            }
        }
        return "";
    }

    /**
     * 操作人名称
     */
    public static String getOperatorUserName(JSONObject jRefundOrder, AfterSaleState state) throws Exception {
        JSONObject jStates = getStates(jRefundOrder);
        if (jStates != null) {
            // The per-state object is looked up directly under states by the constant's name, e.g.
            // states.state_1. Its lastModifyUserName wins; otherwise lastModifyUserId is resolved
            // through adminService.
            JSONObject jState = jStates.optJSONObject(state.name());
            if (jState != null) {
                //修改用户名是否存在
                String userName = jState.optString("lastModifyUserName");
                if (StringUtils.isNotBlank(userName)) {
                    return userName;
                }
                //修改用户ID是否存在
                String userId = jState.optString("lastModifyUserId");
                if (StringUtils.isNotBlank(userId)) {
                    JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId, false);
                    return UserUtil.getRealName(jUser);
                }
            }
        }
        return "";
    }

    /**
     * 最后操作时间
     */
    public static long getOperationalTime(JSONObject jRefundOrder, AfterSaleState state) throws Exception {
        JSONObject jStates = getStates(jRefundOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject(state.name());
            if (jState != null) {
                // Reads lastModifyTime from the same states.<state name> object, returning 0 when
                // that object or key is missing.
                return jState.optLong("lastModifyTime");
            }
        }
        return 0;
    }

    /**
     * 原因
     *
     * @param isName 是否获取名称
     */
    public static String getReason(JSONObject jRefundOrder, boolean isName) throws Exception {
        if (jRefundOrder != null) {
            // Reads the top-level reason object, not the reason text that the update methods write
            // into approveState or closeInfo. isName picks its name key; otherwise its value key
            // is returned.
            JSONObject jState = jRefundOrder.optJSONObject("reason");
            if (jState != null) {
                if (isName) {
                    return jState.optString("name");
                }
                return jState.optString("value");
            }
        }
        return "";
    }

    /**
     * 退款明细
     */
    public static JSONArray getRefundInfo(JSONObject jRefundOrder) {
        // A null order gives a new empty array, but an order without a refundInfo array gives null
        // from optJSONArray. Callers must therefore still check for null.
        if (jRefundOrder == null) {
            return new JSONArray();
        }
        return jRefundOrder.optJSONArray("refundInfo");
    }

    /**
     * 买家信息
     */
    public static JSONObject getBuyerInfo(JSONObject jRefundOrder) {
        // Same split as getRefundInfo: an empty object for a null order, and null when buyerInfo
        // is absent.
        if (jRefundOrder == null) {
            return new JSONObject();
        }
        return jRefundOrder.optJSONObject("buyerInfo");
    }

    /**
     * 商家信息
     */
    public static JSONObject getSellerInfo(JSONObject jRefundOrder) {
        // Same split for sellerInfo: an empty object for a null order, and null when the key is
        // absent.
        if (jRefundOrder == null) {
            return new JSONObject();
        }
        return jRefundOrder.optJSONObject("sellerInfo");
    }

    /**
     * 备注
     */
    public static String getRemark(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return jRefundOrder.optString("remark");
        }
        return "";
    }

    /**
     * 原实际支付金额
     */
    public static String getTotalOriOrderPrice(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            String orderId = getOrderId(jRefundOrder);
            // Loads the linked order by orderId and formats its totalOrderRealPrice through
            // OrderPriceUtil. It returns 0.00 when the refund order or the linked order is
            // missing.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder != null) {
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                return OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
            }
        }
        return "0.00";
    }

    /**
     * 退货商品总额
     */
    public static String getTotalReturnProductPrice(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            // Amounts are stored as long integers and divided by 100 through PriceUtil. A missing
            // key reads as 0.
            return PriceUtil.divide100(jRefundOrder.optLong("totalRefundPrice"));
        }
        return "0.00";
    }

    /**
     * 退货运费
     */
    public static String getTotalReturnDeliveryPrice(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            return PriceUtil.divide100(jRefundOrder.optLong("deliveryPrice"));
        }
        return "0.00";
    }

    /**
     * 退货总额
     */
    public static String getTotalReturnPrice(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            // The two stored integers are added before conversion, e.g. totalRefundPrice 1000 plus
            // deliveryPrice 250 passes 1250 to divide100.
            long total = jRefundOrder.optLong("totalRefundPrice") + jRefundOrder.optLong("deliveryPrice");
            return PriceUtil.divide100(total);
        }
        return "0.00";
    }

    /**
     * 实际退款总额
     */
    public static String getTotalFactRefundPrice(JSONObject jRefundOrder) throws Exception {
        if (jRefundOrder != null) {
            // This reads factRefundPrice, a separate stored field, not the sum computed in
            // getTotalReturnPrice.
            return PriceUtil.divide100(jRefundOrder.optLong("factRefundPrice"));
        }
        return "0.00";
    }

    /**
     * 入库时间
     */
    public static long getWarehousingTime(JSONObject jRefundOrder) throws Exception {
        String refundType = getRefundType(jRefundOrder);
        // Only refund orders of type return that have a returnOrderId get a warehousing time, read
        // from the return order loaded through afterService. Every other case gives 0.
        if (refundType.equals("return")) {
            String returnOrderId = getReturnOrderId(jRefundOrder);
            if (StringUtils.isNotBlank(returnOrderId)) {
                JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
                return ReturnOrderValueUtil.getWarehousingTime(jReturnOrder);
            }
        }
        return 0;
    }

    /**
     * 格式化入库时间
     */
    public static String getFormatWarehousingTime(JSONObject jReturnOrder) throws Exception {
        // The argument is handed to getWarehousingTime, which reads it as a refund order. A result
        // of 0 gives empty text instead of a formatted date.
        long createTime = getWarehousingTime(jReturnOrder);
        if (createTime > 0) {
            return DateUtil.getLongDate(createTime);
        }
        return "";
    }
}
