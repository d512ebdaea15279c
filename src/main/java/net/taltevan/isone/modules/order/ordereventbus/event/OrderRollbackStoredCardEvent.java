/*
 * Handles an order event by refunding stored-card payments when an order is cancelled. onEvent
 * skips orders that fail the rule condition. When the order has applied stored cards, it calls the
 * stored-card rollback with a copy of the order whose aliasCode may be replaced by the payi_10
 * payment record's realPayRecId. On success it records the refunded amount, clears the applied
 * cards and saves the order, then logs the outcome. Exceptions are caught and not rethrown, so
 * onEvent returns 1 unless the order object is missing.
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

public class OrderRollbackStoredCardEvent implements EventHandler {

    private String eventName;
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        // A non-blank errMsg selects the failure log entry; tranSerialNo carries the serial number
        // returned on success.
        String errMsg = null;
        String tranSerialNo = "";
        // Becomes true only when cards were applied and the try block ran to its end. While it is
        // false no log entry is written, so an order with no applied cards, or one whose
        // processing threw, leaves no log.
        boolean flag = Boolean.FALSE;
        try {
            List<JSONObject> applyStoredCardList = OrderAddHelper.useApplyStoredCards(jOrder);
            if (applyStoredCardList != null && applyStoredCardList.size() > 0) {
                JSONArray jUsedCards = Util.toJSONArray(applyStoredCardList);
                if (jUsedCards != null && jUsedCards.length() > 0) {
                    JSONArray jUserPayCards = jUsedCards;
                    if (jUserPayCards != null && jUserPayCards.length() > 0) {
                        JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
                        String realPayRecId = "";
                        // The first payment record with payInterfaceId payi_10 supplies
                        // realPayRecId; if there is none, it stays empty and the order's own
                        // aliasCode is kept.
                        for (int i = 0; i < jPayRecs.length(); i++) {
                            JSONObject jPayRec = jPayRecs.optJSONObject(i);
                            String payInterfaceId = jPayRec.optString("payInterfaceId");
                            if (!"payi_10".equals(payInterfaceId)) {
                                continue;
                            }
                            realPayRecId = jPayRec.optString("realPayRecId");
                            break;
                        }
                        // Copied through its JSON text so the aliasCode override never reaches
                        // jOrder, which is saved later.
                        JSONObject jOrderCopy = new JSONObject(jOrder.toString());
                        // 存在 payi_10 支付记录时，以其实际支付记录ID作为回退单号
                        if (StringUtils.isNotBlank(realPayRecId)) {
                            jOrderCopy.put("aliasCode", realPayRecId);
                        }
                        JSONObject jResult = StoredCardHandler.rollbackStoredCardPay(jUserPayCards, jOrderCopy, ip,
                                "取消订单回退储值卡支付金额");
                        // A status other than "0" counts as failure, with msg as the reason; on
                        // "0", msg holds the transaction serial number.
                        if (!StringUtils.equals("0", jResult.optString("status"))) {
                            errMsg = jResult.optString("msg");
                        } else {
                            tranSerialNo = jResult.optString("msg");
                            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                            long storedCardPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.storedCardPayPrice);
                            // The refund price is set to the full stored-card pay price, e.g. a
                            // pay price of 5000 gives a refund price of 5000, in the same long
                            // units.
                            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.storedCardRefundPrice, storedCardPayPrice);
                            // The applied-card list is replaced with an empty one before saving,
                            // so the stored order no longer lists these cards.
                            OrderAddHelper.setApplyStoredCards(jOrder, new Vector<JSONObject>(0));
                            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
                        }
                    }
                }
                flag = Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stack text is kept but the exception is not rethrown, so the caller still gets
            // 1.
            errMsg = ExceptionUtil.getStackMsg(e);
        } finally {
            if (flag) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "取消订单回退储值卡支付金额。");
                jUpdateLog.put("oldValue", "");
                // A success is logged under OLT105 together with the serial number; a failure uses
                // OLT120, the same type the inventory rollback uses.
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "取消订单回退储值卡支付金额失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "取消订单回退储值卡支付金额成功，交易流水号为：" + tranSerialNo);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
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

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
