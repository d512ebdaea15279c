/*
 * Reacts to an order event by tying the order's seller to a service store. The trimmed
 * delivery-point code is looked up in the shared linked-point map, the store id found there is
 * saved on the seller's user record, and the seller is added to that store's linked-person list.
 * Everything after reading the context runs in one try block. Its finally writes an order log only
 * when the steps completed or an exception was captured, so the early exits for a blank or
 * unmapped code leave no log. onEvent returns 1 on every path except a missing order object, which
 * throws.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 下自提点订单，通过自提点编码自动关联服务门店。
 */
public class AddOrderAfterLinkedStoreEvent implements EventHandler {
    /**
     * Holds the name set through setEventName; onEvent does not read this field and uses its own
     * parameter instead.
     */
    private String eventName;

    // 从上下文中获得包含的内容
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        // 订单内容
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        boolean success = false;
        String errMsg = "";
        try {
            JSONObject jOrder = (JSONObject) jObject;
            // 配送点编码
            JSONObject jDeliveryPoint = OrderUtil.getDeliveryPointInfo(jOrder);
            String deliveryPointCode = jDeliveryPoint.optString("code");
            if (StringUtils.isBlank(deliveryPointCode)) {
                return 1;
            }
            JSONObject jLinkedPoint = IsoneModulesEngine.serviceStore.getLinkedPointObj();
            // 获取关联的服务门店
            String storeId = jLinkedPoint.optString(deliveryPointCode.trim());
            if (StringUtils.isBlank(storeId)) {
                return 1;
            }
            // 服务门店已存在，则将之存进 userInfo
            String sellerId = OrderUtil.getSellerId(jOrder);
            JSONObject jUser = IsoneModulesEngine.userService.getUser(sellerId);
            jUser.put("serviceStoreId", storeId);
            // The user record is saved before the store list is changed, and nothing here reverts
            // it if the list update then throws.
            IsoneModulesEngine.memberService.updateUser(jUser, userId);
            // 存入该门店的自己人列表中
            IsoneModulesEngine.serviceStore.addToStoreLinkedPersonList(storeId, sellerId, sellerId);

            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The captured stack message both selects the failure branch of the log and becomes
            // part of the logged text.
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            if (success || StringUtils.isNotBlank(errMsg)) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);

                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");

                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "下自提点订单关联服务门店。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "下自提点订单关联服务门店失败,原因为：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "下自提点订单关联服务门店成功!");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jUpdateLog);
                }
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
}
