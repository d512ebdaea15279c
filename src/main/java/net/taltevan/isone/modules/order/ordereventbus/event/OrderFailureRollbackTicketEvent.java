/*
 * Restores shopping tickets that were voided for an order whose placement failed, as an event
 * handler that reads the order and operator details from the context map. Once the configured
 * condition matches, the applied ticket ids go to CardFunction, which returns the ids it restored.
 * Ids it could not restore stay on the order and are passed to rollbackNumberService as a ticket
 * rollback item. The restored tickets' value is added to the ticket refund price. A log entry
 * records the outcome whenever tickets were applied.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderFailureRollbackTicketEvent implements EventHandler {
    private String eventName;
    /**
     * Rule expression checked by OrderRuleHelper.isMatch; orders that do not match return 1
     * without any change.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject= ctx.get("order_object");
        if(jObject==null)
            throw new Exception("订单对象为空。");
        JSONObject jOrder = (JSONObject)jObject;

        if(!OrderRuleHelper.isMatch(jOrder,condition))
            return 1;

        String errMsg = null;
        List<String> cardNumbers = null;
        // Set as soon as applied tickets are found, so the finally block still logs when a later
        // step throws.
        boolean needReturn = Boolean.FALSE;
        try{
            List<String> applyTicketIdList = OrderAddHelper.useApplyTicketIdList(jOrder);
            if(applyTicketIdList!=null&&applyTicketIdList.size()>0){
                needReturn = Boolean.TRUE;
                String reason = "下单失败回退已作废的购物券，订单号为："+OrderUtil.getOrderAliasCode(jOrder)+"。";
                // The order alias code serves both in the reason text and as a reference passed
                // with the status change.
                List<String> unCanceledCardIdList = CardFunction.modifyCardStatusWithUnCanceled(applyTicketIdList,reason,OrderUtil.getOrderAliasCode(jOrder),time);
                cardNumbers = OrderCardHelper.getCardNumByCardIdList(unCanceledCardIdList);
                //并非所有券都已回退
                if (unCanceledCardIdList.size() != applyTicketIdList.size())
                {
                    // A partial restore lists the restored card numbers in the reason, while
                    // restoring none gives a shorter message.
                    if(unCanceledCardIdList.size()>0)
                        errMsg = "没有成功回退所有已作废的购物券信息，已回退的部分券号为："+cardNumbers+"。";
                    else
                        errMsg= "没有成功回退已作废的购物券信息。";
                    // Removing each restored id leaves only tickets still voided: with 3 applied
                    // and 2 restored, 1 id remains, is saved back on the order and is recorded for
                    // rollback.
                    for(String cardId:unCanceledCardIdList) {
                        applyTicketIdList.remove(cardId);
                    }
                    OrderAddHelper.setApplyTicketIdList(jOrder,applyTicketIdList);
                    JSONObject jRollbackInfo = IsoneOrderEngine.rollbackNumberService.buildRollbackInfo(jOrder,reason,time,applyTicketIdList);
                    IsoneOrderEngine.rollbackNumberService.addRollbackInfo(orderId,jRollbackInfo, OrderAccountRollbackType.ticket);
                }
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                long ticketRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.ticketRefundPrice);
                // Runs on both full and partial restores and adds only the restored tickets' total
                // amount to any refund already recorded.
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.ticketRefundPrice, ticketRefundPrice + OrderCardHelper.getTicketTotalMoneyAmount(unCanceledCardIdList));
            }
        }
    catch(Exception ex)
    {
        ex.printStackTrace();
        // The stack text becomes the failure reason written to the log below.
        errMsg = ExceptionUtil.getStackMsg(ex);
    }
    finally
    {
        if(needReturn){
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip",ip);
            jUpdateLog.put("userId",userId);
            jUpdateLog.put("realName",realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName","系统平台");
            jUpdateLog.put("time",time);
            jUpdateLog.put("description","下单失败回退已作废的券信息。");
            jUpdateLog.put("oldValue","");
            // A non-blank errMsg, from a partial restore or an exception, selects log type OLT120;
            // otherwise OLT117 lists the restored card numbers.
            if(StringUtils.isNotBlank(errMsg))
            {
                jUpdateLog.put("newValue","下单失败回退已作废的券信息失败，原因："+errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120,jUpdateLog);
            }
            else
            {
                jUpdateLog.put("newValue","下单失败回退已作废的券信息成功，券号为："+(cardNumbers.toString()));
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117,jUpdateLog);
            }

        }
    }
        // Returns 1 in every handled case, leaving the outcome to the order log.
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
