/*
 * Updates the delivery details of one item within an order: carrier id, carrier name, waybill
 * number and a list of tracking entries. The order is found by id or alias code, the calling app's
 * rights over the seller are checked, and cancelled orders are refused. The supplied fields are
 * then gathered into one object and handed to OrderLogisticUtil.updateItemLogistics. Tracking
 * entries are validated with checkLogList and, unless action is cover, appended to the item's
 * stored entries by getNewLogList.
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
 * [子订单物流更新]
 * 
 */
public class ItemLogisticsUpdate extends AbstractLogisticsUpdate implements
        IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return doUpdateOrderLogisticsInfo(appMerchantId, jParamInfo);
    }

    /**
     * Entry point for callers without an app; the null appMerchantId skips the privilege check,
     * while exec always passes a string.
     */
    public static JSONObject updateOrderLogisticsInfo(JSONObject jParamInfo)
            throws Exception {
        return doUpdateOrderLogisticsInfo(null, jParamInfo);
    }

    private static JSONObject doUpdateOrderLogisticsInfo(String appMerchantId,
            JSONObject jParamInfo) throws Exception {
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");
        String action = jParamInfo.optString("action"); // [cover:覆盖 ,add:追加]

        String itemId = jParamInfo.optString("itemId");
        String logisticsId = jParamInfo.optString("logisticsId");
        String logisticsName = jParamInfo.optString("logisticsName");
        String waybillId = jParamInfo.optString("waybillId");

        JSONObject jOrder = null;
        // orderId wins when both are given; orderAliasCode is used only when orderId is blank.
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
        // The id is re-read from the order so that an alias lookup still writes against the real
        // order id.
        orderId = OrderUtil.getOrderId(jOrder);
        String merchantId = OrderUtil.getSellerId(jOrder);
        if (appMerchantId != null) {
            if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId,
                    merchantId))
                return MessageHelper.getMessage("102", "当前应用无权操作该订单");
        }
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        // p111 is the state the message calls cancelled; any other state lets the update go on.
        if (processState.equals(OrderState.p111))
            return MessageHelper.getMessage("111",
                    "操作被终止，原因是当前订单的状态为【已取消】状态");
        
        // The item id is checked only after the order checks, so a missing order reports 101
        // rather than 114.
        if(StringUtils.isBlank(itemId))
            return MessageHelper.getMessage("114", "操作被终止，原因是必要的itemId为空");
        
        // Stays true only when none of carrier id, name, waybill or log list was supplied, which
        // ends the call with code 112.
        boolean isNullParams = true;
        JSONObject jLog = new JSONObject();
        if (StringUtils.isNotBlank(logisticsId)) {
            // The value other skips the lookup and keeps the caller's logisticsName; any other id
            // must match a stored delivery merchant, whose name then replaces the one supplied.
            if (!logisticsId.equals("other")) {
                JSONObject jDelMerchant = IsoneModulesEngine.delMerchantService
                        .getDelMerchant(logisticsId);
                if (jDelMerchant == null) {
                    return MessageHelper.getMessage("113",
                            "操作被终止，原因是ID为【" + logisticsId + "】的配送商不存在");
                }
                logisticsName = jDelMerchant.optString("delMerchantName");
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

        // A failing validation result is reported to the caller as code 115, carrying the
        // checker's message.
        JSONArray logList = getLogList(jParamInfo);
        if (logList != null) {
            JSONObject jCheckLogListResult = checkLogList(logList);
            if (!jCheckLogListResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("115",
                        jCheckLogListResult.optString("msg"));
            }
            jLog.put("logList", getNewLogList(action, orderId, itemId, logList));
            isNullParams = false;
        }
        if (isNullParams) {
            return MessageHelper.getMessage("112", "操作被终止，原因是没有要修改的信息");
        }
        OrderLogisticUtil.updateItemLogistics(orderId, itemId, jLog);
        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Accepts logList either as a JSON array or as a string holding one; a string that is not
     * valid JSON makes the JSONArray constructor throw.
     */
    private static JSONArray getLogList(JSONObject jParamInfo) throws Exception {
        JSONArray logList = jParamInfo.optJSONArray("logList");
        if (logList == null) {
            String s = jParamInfo.optString("logList");
            if (StringUtils.isNotBlank(s)) {
                logList = new JSONArray(s);
            }
        }
        return logList;
    }

}
