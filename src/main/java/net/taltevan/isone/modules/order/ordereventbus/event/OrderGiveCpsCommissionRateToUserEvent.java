/*
 * When a matching order carries CPS info and at least one item has a positive emall_cps_rate, this
 * event queues the order id on a dated queue named after the order type. It then writes a success
 * or failure entry to the order log. Each item's commission is its rate percent times unit price
 * times amount, and the amounts are summed. The total only acts as a gate: a sum of zero or less
 * ends the event without queuing or logging. Every path that does not throw returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderGiveCpsCommissionRateToUserEvent implements EventHandler {
    String condition; // 匹配条件:规则的Conditions部分
    String eventName;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName"); // add for log
        String time = (String) ctx.get("order_update_time"); // add for log
        String ip = (String) ctx.get("order_update_ip"); // add for log
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        //获取jOrder里面是否有cps信息
        JSONObject jCPSInfo = OrderUtil.getCPSInfo(jOrder);
        // Absent or empty CPS info means no commission applies, so the event returns before
        // reading any item.
        if(jCPSInfo == null || jCPSInfo.length() == 0){
            //如果cpsinfo不存在，则返回，不执行事件
            return 1;
        }
        //查看订单中所有的商品，并获取商品上的cps比例，如果都不存在则也直接返回，不执行回调事件

        Double needReduceCommissionRate = 0D;
        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        Iterator it = jItems.keys();
        while (it.hasNext()) {
            String itemId = (String) it.next();
            JSONObject jItem = jItems.optJSONObject(itemId);
            JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
            // Formatted unit price as a string; when it is blank the item adds zero even with a
            // positive rate.
            String fUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice);
            //取商品上的cps比例
            Double emall_cps_rate = jItem.optDouble("emall_cps_rate");
            // optDouble yields NaN for a missing or non-numeric value, and NaN fails the > 0
            // comparison, so such items are skipped.
            if (emall_cps_rate != null && emall_cps_rate > 0D) {
                // The rate is a percentage: 5 becomes 0.05.
                emall_cps_rate = emall_cps_rate / 100L;

                Double totalFUnitPrice = 0D;
                if (StringUtils.isNotBlank(fUnitPrice)) {
                    // parseDouble throws on a non-numeric string, and this runs outside the try,
                    // so such an error leaves onEvent.
                    Double dfUnitPrice = Double.parseDouble(fUnitPrice);
                    totalFUnitPrice = dfUnitPrice * jItem.optInt("amount");
                }
                // Example: rate 5, unit price "20.00" and amount 3 give 0.05 * 60 = 3.0 added to
                // the total.
                needReduceCommissionRate += (emall_cps_rate * totalFUnitPrice);
            }
        }

        if(needReduceCommissionRate <= 0D){
            return 1;
        }

        String errMsg = null;
        boolean success = Boolean.FALSE;
        try {
            // Current time in yyyyMMddHHmmss form is passed to the date queue together with the
            // order id.
            String sTime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");

            OrderType orderType = OrderUtil.getOrderType(jOrder);
            // The queue name is the order type's enum name plus a fixed suffix, so each order type
            // has its own queue.
            IsoneModulesEngine.dateQueueService.addQueue(orderType.name() + "OrderGiveCpsCommissionRateQue", sTime, orderId);
            // Success here means only that the order id was queued, not that any commission was
            // paid.
            success = Boolean.TRUE;
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            // The log is written whether queuing succeeded or threw; a failure entry carries the
            // stack message as its reason.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "赠送CPS佣金给会员队列。");
            jUpdateLog.put("oldValue", "");

            if (!success) {
                jUpdateLog.put("newValue", "赠送CPS佣金给会员队列，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "赠送CPS佣金给会员队列成功。");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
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


}
