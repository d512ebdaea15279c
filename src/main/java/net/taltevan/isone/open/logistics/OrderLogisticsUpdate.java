/*
 * Updates the order-level delivery details (carrier id, carrier name, waybill number and tracking
 * entries), which are handed together to OrderLogisticUtil.updateOrderLogistics. The flow matches
 * the item-level update: find the order by id or alias, check the app's rights over the seller,
 * refuse cancelled orders, gather whichever fields are non-blank, and stop with 112 if none are.
 * Tracking entries are merged with the order's stored list by getNewLogList using a null item id.
 */
package net.taltevan.isone.open.logistics;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.orderlogistics.OrderLogisticUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [物流编辑]
 * 
 */
public class OrderLogisticsUpdate extends AbstractLogisticsUpdate implements
        IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return doUpdateOrderLogisticsInfo(appMerchantId, jParamInfo);
    }

    public static JSONObject updateOrderLogisticsInfo(JSONObject jParamInfo)
            throws Exception {
        return doUpdateOrderLogisticsInfo(null, jParamInfo);
    }

    private static JSONObject doUpdateOrderLogisticsInfo(String appMerchantId,
            JSONObject jParamInfo) throws Exception {
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");
        // Only the exact value cover replaces stored entries; any other value, including an absent
        // one, appends.
        String action = jParamInfo.optString("action"); // [cover:覆盖 ,add:追加]
        
        String logisticsId = jParamInfo.optString("logisticsId");
        String logisticsName = jParamInfo.optString("logisticsName");
        String waybillId = jParamInfo.optString("waybillId");
        // Only a real JSON array is read; a logList sent as a string is ignored here.
        JSONArray logList = jParamInfo.optJSONArray("logList");
        
        JSONObject jOrder = null;
        // orderId takes precedence; the alias is looked up only when orderId is blank.
        if (StringUtils.isNotBlank(orderId)) {
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        } else if (StringUtils.isNotBlank(orderAliasCode)) {
            jOrder = IsoneOrderEngine.orderService
                    .getOrderByAliasCode(orderAliasCode);
        } else {
            return MessageHelper.getMessage("100", "orderId与orderAliasCode参数不能同时为空");
        }
        if (jOrder == null) {
            return MessageHelper.getMessage("101", "订单不存在");
        }
        // Replaces the request value with the stored order's id, so alias-based calls update the
        // resolved order.
        orderId = OrderUtil.getOrderId(jOrder);
        String merchantId = OrderUtil.getSellerId(jOrder);
        if (appMerchantId != null) {
            if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId,
                    merchantId))
                return MessageHelper.getMessage("102", "当前应用无权操作该订单");
        }

        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        if (processState.equals(OrderState.p111))
            return MessageHelper.getMessage("111",
                    "操作被终止，原因是当前订单的状态为【已取消】状态");

        boolean isNullParams = true;
        JSONObject jLog = new JSONObject();
        if (StringUtils.isNotBlank(logisticsId)) {
            // Unlike the item-level update, a known carrier id is only checked for existence and
            // the caller's logisticsName is kept as given; other skips the check.
            if (!logisticsId.equals("other")) {
                JSONObject jDelMerchant = IsoneModulesEngine.delMerchantService
                        .getDelMerchant(logisticsId);
                if (jDelMerchant == null) {
                    return MessageHelper.getMessage("113",
                            "操作被终止，原因是ID为【" + logisticsId + "】的配送商不存在");
                }
            }
            jLog.put("logisticsId", logisticsId);
            isNullParams = false;
        }
        
        if (StringUtils.isNotBlank(logisticsName)) {
            jLog.put("logisticsName", logisticsName);
            isNullParams = false;
        }
        if (StringUtils.isNotBlank(waybillId)) {
            jLog.put("waybillId", waybillId);
            isNullParams = false;
        }
        
        if (logList != null) {
            // A null item id makes getNewLogList work on the order's top-level logList.
            jLog.put("logList", getNewLogList(action, orderId, null, logList));
            isNullParams = false;
        }
        // Reached when every optional field was blank or absent, so no empty update is written.
        if (isNullParams)
            return MessageHelper.getMessage("112", "操作被终止，原因是没有要修改的信息");
        OrderLogisticUtil.updateOrderLogistics(orderId, jLog);
        return MessageHelper.getMessage("0", "修改成功");
    }

}
