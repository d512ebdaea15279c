/*
 * Serves an open-platform request for one return order: exec reads the identifiers, the requested
 * fields and the calling merchant from the request and delegates to getReturnOrder. That method
 * finds the return order by returnOrderId, or else by returnOrderAliasCode. It then checks the
 * app's privilege for the order's merchant and trims the order to the requested columns through
 * getReturnColumns and getSmallReturnOrder, which this class does not declare.
 */
package net.taltevan.isone.open.returnorder;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * @description 开放平台获取退货单信息
 */
public class ReturnOrderGet extends AbstractReturnOrderGet implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String returnOrderId = jParamInfo.optString("returnOrderId");
        String returnOrderAliasCode = jParamInfo.optString("returnOrderAliasCode");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return getReturnOrder(appMerchantId, returnOrderId, returnOrderAliasCode, fields);
    }

    /**
     * Error codes are 10 for no identifier, 11 for not found and 12 for no privilege;
     * returnOrderId takes precedence when both are given. Success wraps the trimmed order under
     * returnOrder with code "0".
     */
    public static JSONObject getReturnOrder(String appMerchantId, String returnOrderId, String returnOrderAliasCode, String fields) throws Exception {
        // 查询退货单，判断商家权限
        JSONObject jReturnOrder;
        if (StringUtils.isNotBlank(returnOrderId)) {
            jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        } else if (StringUtils.isNotBlank(returnOrderAliasCode)) {
            jReturnOrder = IsoneOrderEngine.afterService.getOrderByAliasCode(returnOrderAliasCode);
        } else {
            return MessageHelper.getMessage("10", "returnOrderId与returnAliasCode参数不能同时为空");
        }
        if (jReturnOrder == null) {
            return MessageHelper.getMessage("11", "退货单不存在");
        }
        String merchantId = ReturnOrderValueUtil.getMerchantId(jReturnOrder);
        if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            return MessageHelper.getMessage("12", "当前应用无权操作该退货单");
        }

        // fields is passed through untouched, so getReturnColumns decides which columns a blank
        // fields value yields.
        JSONObject jReturnColumns = getReturnColumns(fields);
        JSONObject jSmallReturnOrder = getSmallReturnOrder(jReturnOrder, jReturnColumns);
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("returnOrder", jSmallReturnOrder);
        return jResult;
    }
}
