/*
 * Event handler that pushes an order's tracking number to the external platform the order came
 * from, once the order matches the configured condition. It reads the order from ctx and maps the
 * local delivery company to a Taobao company code. It then looks up the order's link to its
 * external order and, only for a Taobao target, calls the offline-send update. On success it sets
 * taobaoSendGoodsState to Y in the order's platform info and saves the order. A platform rejection
 * or any exception writes a failure log entry. A missing tracking number, company code or link
 * ends the handler without a log.
 */
package net.taltevan.isone.modules.openapi.order.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.delivery.PlatformDelMerchantUtil;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.isone.modules.openapi.taobao.TaobaoOrderUtils;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * @className: OrderShippedEventHandler
 * @description: 订单状态【已发货】时候，对接第三方平台接口
 *
 */
public class OrderShippedEventHandler implements EventHandler {

    /**
     * Only returned by getEventName. onEvent does not read this field or its own eventName
     * argument.
     */
    private String eventName;

    /**
     * condition is the rule expression tested by OrderRuleHelper.isMatch before any work.
     * eventDesc is the prefix for the log texts.
     */
    private String condition;
    private String eventDesc;


    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        // A missing order object is thrown as an exception rather than written to the order log.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1; // 如果条件不匹配，不执行这个事件处理器。
        }
        String errMsg = null;
        boolean hasErr = Boolean.FALSE;
        String msg = eventDesc+"将已发货状态对接到第三方平台订单";
        try {
            // 商家id
            String sellerMerchantId = OrderUtil.getSellerId(jOrder);

            // 物流信息
            JSONObject logisticsInfo = jOrder.optJSONObject("logisticsInfo");

            // When any guard from here down fails, the handler ends quietly, because hasErr stays
            // false and the finally block logs nothing.
            if (logisticsInfo != null) {

                // 物流单号
                String logisticsId = logisticsInfo.optString("billNo");

                // 物流公司id
                String delMerchantColumnId = logisticsInfo.optString("delMerchantColumnId");

                if (StringUtils.isNotBlank(logisticsId)) {

                    // 根据物流公司id获取平台物流公司编码
                    JSONObject jDelMerchant = IsoneModulesEngine.delMerchantService.getDelMerchant(delMerchantColumnId);
                    if (jDelMerchant != null) {

                        // 平台物流公司编码
                        String companyCode = "";

                        // 平台物流公司id
                        String platformDeliveryMerchantId = jDelMerchant.optString("deliveryMerchantId");

                        // 根据平台物流公司id获得淘宝物流公司编码
                        JSONObject taobaoDeliveryMerchant = PlatformDelMerchantUtil.getTaobaoDeliveryMerchant(platformDeliveryMerchantId);
                        if(taobaoDeliveryMerchant!=null){
                            companyCode = taobaoDeliveryMerchant.optString("code");
                        }

                        if(StringUtils.isNotBlank(companyCode)){

                            // 本地商城订单关联信息
                            JSONObject jRelevanceOrderInfo = OpenAPIUtils.getRelevanceOrderInfo(orderId, OpenAPIUtils.PLATFORM_LocalMall);
                            // Reads the link recorded for this local-mall order to find the target
                            // platform, the external order id and the shop code.
                            if (jRelevanceOrderInfo != null)
                            {
                                // 目标平台id
                                String targetPlatform = jRelevanceOrderInfo.optString("targetPlatform");

                                // 目标订单id
                                String targetOrderId = jRelevanceOrderInfo.optString("targetOrderId");

                                // 店铺code
                                String targetShopCode = jRelevanceOrderInfo.optString("targetShopCode");

                                // Only a Taobao target is handled. Any other target platform falls
                                // through with no call and no log.
                                if (targetPlatform.equals(OpenAPIUtils.PLATFORM_TAOBAO))
                                {
                                    // 用淘宝接口，更新线下发货状态
                                    JSONObject execResult = TaobaoOrderUtils.updateLogisticsOfflineSend(sellerMerchantId, Long.parseLong(targetOrderId), targetShopCode, logisticsId, companyCode);
                                    if (execResult.optString("state").equals("ok"))
                                    {
                                        // The flag is written onto jOrder from ctx, the copy that the
                                        // state update saves and dispatches after this handler.
                                        JSONObject jFromPlatformInfo = OrderUtil.getFromPlatformInfo(jOrder);
                                        if (jFromPlatformInfo == null)
                                        {
                                            jFromPlatformInfo = new JSONObject();
                                        }
                                        // Existing platform info is kept, and only this key is
                                        // added or overwritten before the order is saved.
                                        jFromPlatformInfo.put("taobaoSendGoodsState", "Y");
                                        OrderUtil.setFromPlatformInfo(jOrder, jFromPlatformInfo);
                                        // The save runs inside the try, so a failed save is caught
                                        // and logged as a push failure even after Taobao has
                                        // accepted the shipment.
                                        IsoneOrderEngine.orderService.updateOrder(orderId,jOrder, userId);
                                        hasErr = Boolean.FALSE;

                                    } else {
                                        // On this path the logged reason is the platform's message
                                        // instead of exception text.
                                        hasErr = Boolean.TRUE;
                                        errMsg = execResult.optString("msg");
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The return inside catch still runs the finally block first, so the failure log is
            // written with the stack text as its reason.
            hasErr = Boolean.TRUE;
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            return 1;
        } finally {
            // Only failures are logged. A successful push or a quiet early exit writes no entry.
            if (hasErr) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                // The entry is attributed to the head platform, while the acting user's id and
                // name are recorded alongside.
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", eventDesc+"将已发货状态对接到第三方平台订单。");
                jUpdateLog.put("oldValue", "");
                jUpdateLog.put("newValue", eventDesc+"将已发货状态对接到第三方平台订单失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            }
        }
        return 1;

    }
    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }


    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }
}
