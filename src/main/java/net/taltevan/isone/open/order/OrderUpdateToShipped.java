/*
 * Moves an order to the shipped process state p102 while holding a lock keyed from the order id or
 * alias code. The entry points differ only in the config they pass. The API path requires
 * logistics details unless the order is one for which OrderUtil.isSinceMentionOrder is true or a
 * limit argument allows them to be missing, while the internal overloads without a config allow
 * them. After lookup, the already-shipped check and the privilege check, the delivery merchant is
 * resolved and must belong to the order's seller. ERP-linked merchants hand the shipment to the
 * ERP over HTTP; other merchants update logistics and state locally and then dispatch the order
 * list update.
 */
package net.taltevan.isone.open.order;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.delivery.DelMerchantUtil;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.OrderListDispatchUtils;
import net.taltevan.isone.modules.order.OrderUpdateHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.payment.applyimpl.TelecomPay;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.CommonUtil;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 订单出库
 */
public class OrderUpdateToShipped extends AbstractOrderUpdateState implements IOpenService {

    /**
     * The API path never allows missing logistics through config; a blank logisticsId falls back
     * to logisticsName, which shippedOrder later resolves by name.
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");
        String logisticsId = jParamInfo.optString("logisticsId");
        String logisticsName = jParamInfo.optString("logisticsName");
        String waybill = jParamInfo.optString("waybill");

        if (StringUtils.isBlank(logisticsId)) {
            logisticsId = logisticsName;
        }

        JSONObject jConfig = new JSONObject();
        jConfig.put("allowLogisticsNull", false);

        return doShippedOrder(appMerchantId, orderId, orderAliasCode, logisticsId, waybill, jConfig);
    }

    /**
     * These overloads skip the privilege check by passing a null app merchant id, and those built
     * without a jConfig allow missing logistics.
     */
    public static JSONObject shippedOrder(String orderId, String orderAliasCode, String logisticsId,
        String waybill) throws Exception {
        JSONObject jConfig = new JSONObject();
        jConfig.put("allowLogisticsNull", true);

        return doShippedOrder(null, orderId, orderAliasCode, logisticsId, waybill, jConfig);
    }

    public static JSONObject shippedOrder(String orderId, String orderAliasCode, String logisticsId,
        String waybill, JSONObject jConfig) throws Exception {
        return doShippedOrder(null, orderId, orderAliasCode, logisticsId, waybill, jConfig);
    }

    public static JSONObject shippedOrder(String orderId, String orderAliasCode) throws Exception {
        JSONObject jConfig = new JSONObject();
        jConfig.put("allowLogisticsNull", true);

        return doShippedOrder(null, orderId, orderAliasCode, "", "", jConfig);
    }

    /**
     * The supplied jConfig can be changed by doShippedOrder when it disallows missing logistics,
     * and it may carry description and operatorUserId for the state change.
     */
    public static JSONObject shippedOrder(String orderId, String orderAliasCode, JSONObject jConfig)
        throws Exception {
        return doShippedOrder(null, orderId, orderAliasCode, "", "", jConfig);
    }

    /**
     * Lock followed by try/finally means Unlock runs on every return and exception, including the
     * early validation returns.
     */
    private static JSONObject doShippedOrder(String appMerchantId, String orderId, String orderAliasCode,
        String logisticsId, String waybill, JSONObject jConfig) throws Exception {
        String lockId = getLockId(orderId, orderAliasCode);

        StaticPigeonEngine.pigeon.getLock().Lock(lockId);

        try {
            JSONObject jOrder = null;
            if (StringUtils.isNotBlank(orderId)) {
                jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            } else if (StringUtils.isNotBlank(orderAliasCode)) {
                jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
            } else {
                return MessageHelper.getMessage("100", "orderId与orderAliasCode参数不能同时为空");
            }
            if (jOrder == null) { return MessageHelper.getMessage("101", "订单不存在"); }

            JSONObject jStates = OrderUtil.getStates(jOrder);

            OrderState orderState = OrderUtil.getProcessStateValue(jStates);
            // An order already in p102 returns success code 0 without being touched, so repeated
            // calls do nothing further.
            if (OrderState.p102.equals(orderState)) { return MessageHelper.getMessage("0", "当前订单已经是出库状态"); }

            String merchantId = OrderUtil.getSellerId(jOrder);
            if (appMerchantId != null) {
                if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
                    return MessageHelper.getMessage("102", "当前应用无权操作该订单");
                }
            }

            // Missing logistics is allowed by the config or by the since-mention check; otherwise
            // the limit argument isAllowLogisticsNull decides, and its value is written back into
            // jConfig so that shippedOrder sees the same decision.
            boolean allowLogisticsNull = jConfig.optBoolean("allowLogisticsNull");
            if (!allowLogisticsNull && OrderUtil.isSinceMentionOrder(jOrder)) {
                allowLogisticsNull = true;
            }

            if (!allowLogisticsNull) {
                boolean argAllowLogisticsNull = false;
                JSONObject jArgs = CommonUtil.getLimitArgs();
                if (jArgs != null) {
                    argAllowLogisticsNull = jArgs.optBoolean("isAllowLogisticsNull");
                }

                jConfig.put("allowLogisticsNull", argAllowLogisticsNull);
                if (!argAllowLogisticsNull) {
                    // When neither config nor argument allows it, a logistics id or name and a
                    // waybill are both required (codes 103 and 104).
                    if (StringUtils.isBlank(logisticsId)) { return MessageHelper.getMessage("103",
                        "logisticsId或者logisticsName参数为空"); }

                    if (StringUtils.isBlank(waybill)) { return MessageHelper.getMessage("104", "waybill参数为空"); }
                }
            }

            return shippedOrder(jOrder, logisticsId, waybill, jConfig);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * A logisticsId starting with dm_ is looked up as a delivery merchant id; any other value is
     * treated as a name within the seller, so the logisticsName fallback resolves that way.
     */
    private static JSONObject shippedOrder(JSONObject jOrder, String logisticsId, String waybill,
        JSONObject jConfig) throws Exception {

        JSONObject jDelMerchant = null;

        String merchantId = OrderUtil.getSellerId(jOrder);
        if (StringUtils.isNotBlank(logisticsId)) {
            if (logisticsId.startsWith("dm_")) {
                jDelMerchant = IsoneModulesEngine.delMerchantService.getDelMerchant(logisticsId);
            } else {
                jDelMerchant = DelMerchantUtil.getDelMerchantByName(merchantId, logisticsId);
            }
        }

        boolean allowLogisticsNull = jConfig.optBoolean("allowLogisticsNull");
        if (!allowLogisticsNull && OrderUtil.isSinceMentionOrder(jOrder)) {
            allowLogisticsNull = true;
        }

        // The allowance is recomputed from the possibly rewritten jConfig, and a required delivery
        // merchant that does not resolve yields 105.
        if (!allowLogisticsNull && jDelMerchant == null) { return MessageHelper.getMessage("105",
            "配送商ID为【" + logisticsId + "】的配送商不存在"); }

        // 配送商是否属于当前订单商家
        if (jDelMerchant != null && StringUtils.isNotBlank(logisticsId)) {
            String delMerchantId = jDelMerchant.optString("merchantId");
            // merchantId comes from the order, so a delivery merchant owned by another seller is
            // refused with 106.
            if (!merchantId.equals(delMerchantId)) { return MessageHelper.getMessage("106", "配送商ID为【" + logisticsId
                + "】的配送商不属于订单所属商家"); }
        }

        // ERP-linked merchants skip the local save and state change entirely, and the ERP's JSON
        // reply becomes the result.
        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        if (isErp) {
            return doShippedOrderByErp(jOrder, jDelMerchant, waybill);
        } else {
            return doShippedOrderByLocal(jOrder, jDelMerchant, waybill, jConfig);
        }
    }

    /**
     * Logistics info is set on jOrder, then the order is saved, then the process state is changed,
     * then list dispatch runs; a failed save returns 110 before any state change.
     */
    private static JSONObject doShippedOrderByLocal(JSONObject jOrder, JSONObject jDelMerchant, String waybill,
        JSONObject jConfig) throws Exception {
        String userId = "u_sys";

        String orderId = OrderUtil.getOrderId(jOrder);

        if (jDelMerchant != null) {
            JSONObject jLogisticsUpdateInfo = new JSONObject();
            jLogisticsUpdateInfo.put("delMerchantColumnId", jDelMerchant.optString("id"));
            jLogisticsUpdateInfo.put("delMerchantName", jDelMerchant.optString("delMerchantName"));
            jLogisticsUpdateInfo.put("billNo", waybill);

            OrderUpdateHelper.setNewLogisticsInfo(jLogisticsUpdateInfo, jOrder, userId);
        }

        boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
        if (!isOk) { return MessageHelper.getMessage("110", "修改订单"); }

        OrderStateType toStateType = OrderStateType.processState;
        OrderState toState = OrderState.p102;
        String description = "开放平台API修改订单【" + toStateType.getDesc() + "】";
        String operatorUserId = "u_sys";
        // isNull is true both for an absent key and for JSON null, so only present non-null values
        // replace the defaults.
        if (!jConfig.isNull("description")) {
            description = jConfig.optString("description");
        }
        if (!jConfig.isNull("operatorUserId")) {
            operatorUserId = jConfig.optString("operatorUserId");
        }

        JSONObject jDoResult = updateOrderState(orderId, jOrder, toStateType, toState, description, operatorUserId);
        // Any non-zero code from the state change is returned unchanged and skips list dispatch.
        if (!jDoResult.optString("code").equals("0")) { return jDoResult; }

        OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder, userId);

        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Requires the delivery merchant's ERP code and the merchant's acId; a null jDelMerchant gives
     * an empty code and fails with 111, while a blank waybill is still sent.
     */
    private static JSONObject doShippedOrderByErp(JSONObject jOrder, JSONObject jDelMerchant, String waybill)
        throws Exception {
        String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
        String merchantId = OrderUtil.getSellerId(jOrder);
        String delMerchantName = jDelMerchant == null ? "" : jDelMerchant.optString("delMerchantName");
        String delMerchantERPNo = jDelMerchant == null ? "" : jDelMerchant.optString("delMerchantERPNo");
        if (StringUtils.isBlank(delMerchantERPNo)) { return MessageHelper.getMessage("111", "配送商【" + delMerchantName
            + "】的编码未设置"); }

        String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
        if (StringUtils.isBlank(acId)) { return MessageHelper.getMessage("112", "商家ID为【" + merchantId + "】的acId未设置"); }
        String url = InteractionSysArgumentUtils.getERPUrl(merchantId, "erpOrderShippedUrl");

        Map<String, String> paramMap = new HashMap<String, String>();
        // All four parameters pass through TelecomPay.NewEncryptAsDoNet with the same key, read
        // from the head merchant's interaction system arguments, before the post.
        String key = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction",
            InteractionUtils.EDCodeKey);
        acId = TelecomPay.NewEncryptAsDoNet(acId, key);
        orderAliasCode = TelecomPay.NewEncryptAsDoNet(orderAliasCode, key);
        delMerchantERPNo = TelecomPay.NewEncryptAsDoNet(delMerchantERPNo, key);
        waybill = TelecomPay.NewEncryptAsDoNet(waybill, key);
        paramMap.put("acId", acId);
        paramMap.put("aliasCode", orderAliasCode);
        paramMap.put("logisticsCode", delMerchantERPNo);
        paramMap.put("waybillNumber", waybill);

        String result = HttpUtil.post(url, paramMap);

        // A blank reply gives 113; otherwise the body must parse as a JSON object, and a parse
        // failure propagates as an exception through the unlock in doShippedOrder.
        if (StringUtils.isBlank(result)) { return MessageHelper.getMessage("113", "ERP系统无响应"); }

        return new JSONObject(result);
    }

}
