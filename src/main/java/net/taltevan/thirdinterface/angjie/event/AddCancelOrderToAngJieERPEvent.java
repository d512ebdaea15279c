/*
 * Decides whether a cancelled order goes onto the ERP sync queue, records the outcome in the order
 * log, and then adds the order to a third-party CRM queue. The order JSON and the updating user's
 * details come from the context map. The order must match the configured condition before anything
 * else runs. An eligibility flag is built from the pay type, the price totals and the order type.
 * That flag is then combined with the merchant's ERP docking setting to decide both the queuing
 * and the logging. The CRM step runs after the ERP step, whether or not the order was queued.
 */
package net.taltevan.thirdinterface.angjie.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AddCancelOrderToAngJieERPEvent implements EventHandler {

    private String eventName;
    /**
     * Rule expression passed to OrderRuleHelper.isMatch; an order that does not match it is
     * skipped with a return of 1, and nothing is queued or logged.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        // The user, name, time and ip values are used only to fill the log entry built below.
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            // A missing order object aborts the handler with an exception instead of skipping it,
            // so neither the ERP queue nor the CRM queue is touched.
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        // 判断订单是否已付清
        boolean checkPaid = Boolean.TRUE;
        String errMsg = null;

        // If reading the pay type or order type throws, checkPaid is set to false, so the order
        // is not queued.
        try {
            String payType = OrderUtil.getOrderPayType(jOrder);
            // Only pay type "300" gets the price check. For example, a real price of 5000 with
            // need-pay 0 keeps the flag true, while need-pay 200 or a negative real price clears
            // it.
            if (payType.equals("300")) {
                // 未付清的订单不加入队列
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                long orderRealMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
                long totalNeedPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                if (orderRealMoneyAmount < 0 || totalNeedPayMoneyAmount > 0) {
                    checkPaid = Boolean.FALSE;
                }
            }

            // 判断订单类型是否为虚拟产品
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            // This check runs after the price check and can only clear the flag, so virtual orders
            // are excluded whatever their payment state.
            if ("virtual".equals(orderType.name())) {
                checkPaid = Boolean.FALSE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            checkPaid = Boolean.FALSE;
        }

        // This is read outside the try blocks, so a failure here propagates out of onEvent before
        // any log or CRM step.
        String third = MerchantSysArgumentUtil.getThirdERPDocking(); // 对接ERP系统类型
        try {
            // Any docking value other than "2" skips the queue, and with no error set the finally
            // block writes no log entry either.
            if (third.equals("2") && checkPaid) {
                // 订单加入同步到ERP系统队列
                IsoneInteractionEngine.interactionService.addRecordOrder(orderId, "cancel");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stack text becomes the failure reason in the log, and its presence is what
            // selects the failure log type below.
            errMsg = ExceptionUtil.getStackMsg(e);
        } finally {
            // An entry is written only when the order was queued or the queuing attempt failed.
            if (checkPaid && ("2".equals(third) || StringUtils.isNotBlank(errMsg))) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "订单加入对接到ERP系统队列。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "订单加入对接到ERP队列失败，原因：" + errMsg);
                    // Failures are logged under OLT120 and successes under OLT123, both with an
                    // empty oldValue.
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "订单加入对接到ERP队列成功。");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT123, jUpdateLog);
                }
            }
        }

        try {
            // The order id is passed as both arguments. A failure here is only printed, so it
            // neither stops the handler nor reaches the order log.
            IsoneModulesEngine.addOrderToThirdCRMService.addQueue(orderId, orderId); // 加入第三方CRM订单队列
        } catch (Exception e) {
            e.printStackTrace();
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

}
