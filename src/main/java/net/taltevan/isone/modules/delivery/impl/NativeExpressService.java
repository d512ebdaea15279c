/*
 * Follows the same flow as the OMS import lookup: it loads the app page by appId and appPageUrl
 * and runs its script with a ctx holding orderId and appMd5. It then wraps ctx.logisticsInfos in
 * one row whose "bill" is the order alias code. Here the script entry name comes from the caller's
 * "appExecScriptName" field rather than being fixed.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.order.OrderUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeExpressService implements DeliveryDetail {
    @Override
    public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo) throws Exception {
        String orderId = jDeliveryInfo.optString("orderId");
        String appId = jDeliveryInfo.optString("appId");
        String appPageUrl = jDeliveryInfo.optString("appPageUrl");
        // optString gives an empty string when the field is absent, and that empty name is passed
        // on to execScript.
        String execScriptName = jDeliveryInfo.optString("appExecScriptName");

        App app = Is1AppMarketEngine.appPages.getApp(appId);
        String content = Is1AppMarketEngine.appPages.getProgramContent(app.getMd5(), appPageUrl);
        Map paramsMap = new HashMap();
        JSONObject ctx = new JSONObject();
        ctx.put("orderId", orderId);
        ctx.put("appMd5", app.getMd5());
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);

        paramsMap.put("ctx", ctx);

        //脚本把结果写回 ctx 的 logisticsInfos
        Is1AppMarketEngine.pageExecutor.execScript(content, paramsMap, execScriptName);

        // A null result means the script wrote no logisticsInfos into ctx. Otherwise exactly one
        // row is returned, with the value turned into a string in "data".
        JSONArray logisticsInfos = null;
        Object logisticsInfosObj = ctx.opt("logisticsInfos");
        if (logisticsInfosObj != null) {
            logisticsInfos = new JSONArray();
            String logisticsInfosStr = logisticsInfosObj.toString();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("process", "");
            jsonObj.put("data", logisticsInfosStr);
            jsonObj.put("time", "");
            jsonObj.put("bill", OrderUtil.getOrderAliasCode(order));
            logisticsInfos.put(jsonObj);
        }
        return logisticsInfos;
    }
}
