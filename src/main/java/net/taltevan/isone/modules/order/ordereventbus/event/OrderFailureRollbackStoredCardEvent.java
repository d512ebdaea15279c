/*
 * Rolls back stored-card payments on an order whose placement failed, as an event handler that
 * reads the order and operator details from the context map. Orders that fail the configured
 * condition are left alone. Otherwise the cards recorded as applied are passed to
 * StoredCardHandler for rollback. On success the refund price is recorded, the applied cards are
 * cleared and the order is saved. An order log entry records the outcome whenever cards were
 * applied or an exception was caught.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardHandler;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFailureRollbackStoredCardEvent implements EventHandler {
    private String eventName;
    /**
     * Rule expression checked by OrderRuleHelper.isMatch; orders that do not match return 1
     * without any change.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        // Only order_object is checked for presence, and its absence throws before anything is
        // changed.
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

        // errMsg stays null on success while tranSerialNo keeps the serial number, so the finally
        // block can choose which log entry to write.
        String errMsg = null;
        String tranSerialNo = "";
        boolean flag = Boolean.FALSE;
        try{
            List<JSONObject> applyStoredCardList = OrderAddHelper.useApplyStoredCards(jOrder);
            if(applyStoredCardList!=null&&applyStoredCardList.size()>0){
                JSONArray jUsedCards = Util.toJSONArray(applyStoredCardList);
                if (jUsedCards != null && jUsedCards.length() > 0) {
                    JSONArray jUserPayCards = jUsedCards;
                    if (jUserPayCards != null && jUserPayCards.length() > 0) {
                        // A result status of "0" means success, and msg then carries the
                        // transaction serial number; any other status puts the failure reason in
                        // msg instead.
                        JSONObject jResult = StoredCardHandler.rollbackStoredCardPay(jUserPayCards, jOrder, ip, "下单失败回退已扣减的储值卡金额");
                        if (!StringUtils.equals("0", jResult.optString("status")))
                            errMsg = jResult.optString("msg");
                        else {
                            tranSerialNo = jResult.optString("msg");
                            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                            long storedCardPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.storedCardPayPrice);
                            // The refund price is set, not added to, and equals the whole
                            // stored-card pay price: a pay price of 5000 gives a refund price of
                            // 5000.
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.storedCardRefundPrice, storedCardPayPrice);
                            // Emptying the applied-card list before saving means a later run finds
                            // no cards and does nothing more.
                            OrderAddHelper.setApplyStoredCards(jOrder, new Vector<>(0));
                            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
                        }

                    }
                }
                // This is reached whenever cards were applied, even if the rollback reported a
                // failure, so a log entry is written either way. An exception before this line
                // sets flag in the catch block, so that error is logged as well.
                flag=Boolean.TRUE;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            flag = Boolean.TRUE;
        }
        finally{
            // Logging sits in finally so it follows both the normal path and a caught exception;
            // with no applied cards and no error, nothing is logged.
            if(flag) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "下单失败回退已扣减的储值卡金额。");
                jUpdateLog.put("oldValue", "");
                // A non-blank errMsg selects log type OLT120 with the reason, otherwise OLT105
                // with the serial number.
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "下单失败回退已扣减的储值卡金额失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "下单失败回退已扣减的储值卡金额成功，交易流水号为：" + tranSerialNo);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
                }
            }
        }
        // Returns 1 whether or not the rollback succeeded, since the outcome is reported through
        // the order log.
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
