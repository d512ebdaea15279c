/*
 * Pays the stored-value card share of an order when an order event fires. Orders that fail the
 * configured condition or carry no stored cards return at once with no log. Otherwise
 * StoredCardHandler.useStoredCardPay charges the cards; on status "0" its msg is JSON text mapping
 * each pay record's own tranSerialNo to the serial number the card system returned, and that
 * mapped number is copied into every detail of paid payi_10 records. The cards are then recorded
 * on the order, and a finally block logs success (OLT105, with the serial numbers) or failure
 * (OLT120, with the error).
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAddFailureException;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardHandler;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderUseStoredCardEvent implements EventHandler {

    private String eventName;
    private String condition;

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
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        // Declared outside the try so the finally block can decide whether a log entry is needed.
        JSONArray jUsedCards = null;
        String errMsg = null;
        StringBuilder tranSerialNoBuf = new StringBuilder();
        try {
            jUsedCards = OrderCardUtil.getStoredCardInfo(jOrder);
            // Returning here still runs the finally block, but the empty card list keeps it from
            // logging.
            if ((jUsedCards == null) || (jUsedCards.length() == 0)) {
                return 1;
            }
            String merchantId = OrderUtil.getSellerId(jOrder);
            //使用储值卡支付
            JSONObject jResult = StoredCardHandler.useStoredCardPay(jUsedCards, merchantId, orderId, OrderUtil.getOrderAliasCode(jOrder), ip, "用户下单使用储值卡支付");
            // Any status other than "0" is a failure whose msg holds the reason; the catch below
            // then replaces errMsg with the stack message of this exception.
            if (!StringUtils.equals("0", jResult.optString("status"))) {
                errMsg = jResult.optString("msg");
                throw new OrderAddFailureException(errMsg);
            }
            // On success msg is parsed as a JSON object rather than used as a plain serial number.
            String tranSerialNo = jResult.optString("msg");
            JSONObject jTranSerialNo = new JSONObject(tranSerialNo);
            //更新记录里的交易流水号
            JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
            JSONObject jPayRec = null;
            int length = jPayRecArray.length();
            for (int i = 0; i < length; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                if (jPayRec != null) {
                    String payInterfaceId = jPayRec.optString("payInterfaceId");
                    // Only records with state "1" paid through payi_10 receive a serial number.
                    if (jPayRec.optString("state").equals("1") && payInterfaceId.equals("payi_10")) {
                        JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
                        if (jDetailArray != null && jDetailArray.length() > 0) {
                            int payDetailLength = jDetailArray.length();
                            JSONObject jDetail = null;
                            for (int j = 0; j < payDetailLength; j++) {
                                jDetail = jDetailArray.optJSONObject(j);
                                // The record's own tranSerialNo is the lookup key; optString
                                // yields an empty string when the map has no entry.
                                jDetail.put("tranSerialNo", jTranSerialNo.optString(jPayRec.optString("tranSerialNo")));
                            }
                            // Each matching record adds its number plus a comma, e.g. two records
                            // mapped to A1 and B2 give "A1,B2,".
                            tranSerialNoBuf.append(jTranSerialNo.optString(jPayRec.optString("tranSerialNo"))).append(",");
                        }
                    }
                }
            }
            List<JSONObject> listCards = Util.toJSONObjectList(jUsedCards);
            // Reached only after the payment succeeded, so the cards are recorded on the order
            // only when they were charged.
            OrderAddHelper.setApplyStoredCards(jOrder, listCards);
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw ex;
        } finally {
            // Any non-empty card list is logged, whether the charge succeeded or threw.
            if (jUsedCards != null && jUsedCards.length() != 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "用户下单使用储值卡支付。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "用户下单使用储值卡支付支付失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "用户下单使用储值卡支付支付成功，交易流水号为："+tranSerialNoBuf.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
                }
            }
        }
        return 1;
    }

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
