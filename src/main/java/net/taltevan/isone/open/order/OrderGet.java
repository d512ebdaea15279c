/*
 * Returns one order for the open API, found by orderId or else by orderAliasCode and reduced to
 * the requested fields. exec checks that the calling app may act on the seller's orders, while
 * getOrder passes null and skips that check. Both go through getOrderByAppMerchantId and the field
 * helpers inherited from AbstractOrderGet.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderGet extends AbstractOrderGet implements IOpenService {

    /**
     * 应用只能查看属于该应用的订单
     * @param jParamInfo
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        // optString yields an empty string rather than null when appMerchantId is absent, so the
        // privilege check always runs on this path.
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return getOrderByAppMerchantId(appMerchantId, jParamInfo);
    }


    public static JSONObject getOrder(JSONObject jParamInfo) throws Exception {
        return getOrderByAppMerchantId(null, jParamInfo);
    }



    private static JSONObject getOrderByAppMerchantId( String appMerchantId, JSONObject jParamInfo) throws Exception {
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");
        String fields = jParamInfo.optString("fields");

        JSONObject jOrder;
        // orderId takes precedence when both identifiers are given; with neither, the reply is
        // code 10.
        if (StringUtils.isNotBlank(orderId)) {
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        } else if (StringUtils.isNotBlank(orderAliasCode)) {
            jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        } else {
            return MessageHelper.getMessage("10", "orderId与orderAliasCode参数不能同时为空");
        }
        if (jOrder == null) {
            return MessageHelper.getMessage("11", "订单不存在");
        }
        String merchantId = OrderUtil.getSellerId(jOrder);
        // Privilege is judged against the order's seller id, and a null appMerchantId skips the
        // check entirely.
        if (appMerchantId !=  null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            return MessageHelper.getMessage("12", "当前应用无权操作该订单");
        }
        // The returned order is shaped by the requested fields, the default return filter and the
        // region arguments derived from that filter.
        JSONObject jReturnColumns = getReturnColumns(fields);
        
        JSONObject jReturnColumnFilter = getOrderDefaultReturnFilter();
        
        JSONObject jBuildingRegion = getBuildingRegionArgs(jReturnColumnFilter);
        
        JSONObject jSmallOrder = getSmallOrder(jOrder, jReturnColumns, jReturnColumnFilter, jBuildingRegion);
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("order", jSmallOrder);
        return jResult;
    }



}
