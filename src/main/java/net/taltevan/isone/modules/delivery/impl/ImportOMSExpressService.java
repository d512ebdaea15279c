/*
 * Gets tracking text for an order by running a script from an app-market app page. The app is
 * found by appId, and its page content is loaded using the app's md5 and appPageUrl. The script
 * then runs under the fixed name ImportOMSExpressServiceCallAppJsx, with a ctx object holding
 * orderId and appMd5. Whatever the script leaves in ctx.logisticsInfos becomes the "data" of one
 * row whose "bill" is the order alias code.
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

public class ImportOMSExpressService implements DeliveryDetail {
    @Override
    public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo) throws Exception {
        String orderId = jDeliveryInfo.optString("orderId");
        String appId = jDeliveryInfo.optString("appId");
        String appPageUrl = jDeliveryInfo.optString("appPageUrl");

        App app = Is1AppMarketEngine.appPages.getApp(appId);
        String content = Is1AppMarketEngine.appPages.getProgramContent(app.getMd5(), appPageUrl);
        Map paramsMap = new HashMap();
        JSONObject ctx = new JSONObject();
        ctx.put("orderId", orderId);
        ctx.put("appMd5", app.getMd5());
        // The order is loaded before the script runs and is used only for the alias code in the
        // result.
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);

        paramsMap.put("ctx", ctx);

        //脚本把结果写回 ctx 的 logisticsInfos
        Is1AppMarketEngine.pageExecutor.execScript(content, paramsMap, "ImportOMSExpressServiceCallAppJsx");

        // Stays null when the script sets no logisticsInfos, so callers may get null instead of an
        // empty array.
        JSONArray logisticsInfos = null;
        Object logisticsInfosObj = ctx.opt("logisticsInfos");
        if (logisticsInfosObj != null) {
            logisticsInfos = new JSONArray();
            // The value is stored in its string form, whatever JSON type the script wrote.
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
