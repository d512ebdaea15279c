/*
 * Cancels the coupons an order uses, both the merchant's own and cross-merchant ones, when an
 * order event fires. Orders that fail the configured condition or carry neither kind return at
 * once. Under a per-buyer lock each non-empty list is first checked with validityTicketUseAgain
 * and then cancelled through CardFunction, and the ids actually cancelled are recorded on the
 * order. If fewer cards are cancelled than requested, the handler keeps the ids that were not
 * cancelled and those that were, then throws. After unlocking, the finally block logs success
 * (OLT117, then a best-effort notice to the buyer) or failure (OLT120, listing any coupons already
 * cancelled).
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAddFailureException;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderUseTicketEvent implements EventHandler {

    /**
     * Stored through its setter only; onEvent uses its parameter instead.
     */
    private String eventName;
    /**
     * Rule expression tested by OrderRuleHelper.isMatch before any coupon is touched.
     */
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
        JSONArray jCardIds = OrderCardUtil.getCouponsCardInfo(jOrder);
        JSONArray jCrossCardIds = OrderCardUtil.getCrossMerchantCouponsCardInfo(jOrder);
        // With both lists null or empty, nothing is locked or logged.
        if ((jCardIds == null || jCardIds.length() == 0) && (jCrossCardIds == null || jCrossCardIds.length() == 0)) {
            return 1;
        }
        /* 卡券 */
        String errMsg = null;
        List<String> cardIdLists = null;
        List<String> canceledCardIdList = null;
        /* 按用户加锁 */
        String lockId = "OrderUseTicketEvent_userId_" + userId;
        try {
            StaticPigeonEngine.pigeon.getLock().Lock(lockId);
            if (jCardIds != null && jCardIds.length() > 0) {
                //超支校验
                JSONObject jCheckResult = OrderAddHelper.validityTicketUseAgain(jCardIds, OrderUtil.getBuyerId(jOrder));
                int result = jCheckResult.optInt("result");
                // Result 0 means the coupons cannot be used again; the order is rejected with the
                // code "121".
                if (result == 0) {
                    System.out.println(jCheckResult.optString("info"));
                    throw new OrderAddFailureException("121");
                } else {
                    cardIdLists = Helper.changeJSONArray2List(jCardIds);
                    // Returns the ids that were actually cancelled, which may be fewer than
                    // requested.
                    canceledCardIdList = CardFunction.modifyCardStatusWithCanceled(cardIdLists, "会员下单使用购物券支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder), OrderUtil.getOrderAliasCode(jOrder), time);
                    // Recorded on the order before the counts are compared, so a partial
                    // cancellation is stored as well.
                    OrderAddHelper.setApplyTicketIdList(jOrder, canceledCardIdList);
                    // Removing each cancelled id leaves only the failed ones; e.g. asking for a, b
                    // and c with only a and b cancelled leaves cardIdLists as c and
                    // canceledCardIdList as a and b.
                    if (canceledCardIdList.size() != cardIdLists.size()) {
                        for (String cardId : canceledCardIdList) {
                            cardIdLists.remove(cardId);
                        }
                        throw new OrderAddFailureException("下单使用券支付失败，请稍候再试");
                    }
                }
            }
            if (jCrossCardIds != null && jCrossCardIds.length() > 0) {
                // 跨商家券，超支校验
                JSONObject jCheckResult = OrderAddHelper.validityTicketUseAgain(jCrossCardIds, OrderUtil.getBuyerId(jOrder));
                int result = jCheckResult.optInt("result");
                if (result == 0) {
                    System.out.println(jCheckResult.optString("info"));
                    throw new OrderAddFailureException("121");
                } else if (result == 1) {
                    List<String> crossCardIdLists = Helper.changeJSONArray2List(jCrossCardIds);
                    List<String> crossCanceledCardIdList = CardFunction.modifyCardStatusWithCanceled(crossCardIdLists, "会员下单使用购物券支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder), OrderUtil.getOrderAliasCode(jOrder), time);
                    // Called again with the cross-merchant cancelled ids, after the earlier call
                    // for the merchant's own coupons.
                    OrderAddHelper.setApplyTicketIdList(jOrder, crossCanceledCardIdList);
                    // Created here when there were no own-merchant coupons, so the cross-merchant
                    // ids can be merged into the shared lists.
                    if (cardIdLists == null) {
                        cardIdLists = new Vector<String>();
                    }
                    if (canceledCardIdList == null) {
                        canceledCardIdList = new Vector<String>();
                    }
                    if (crossCanceledCardIdList.size() != crossCardIdLists.size()) {
                        // As above, the request list ends with only the failed ids, which are
                        // merged before the failure is thrown.
                        for (String cardId : crossCanceledCardIdList) {
                            crossCardIdLists.remove(cardId);
                        }
                        cardIdLists.addAll(crossCardIdLists);
                        canceledCardIdList.addAll(crossCanceledCardIdList);

                        throw new OrderAddFailureException("下单使用券支付失败，请稍候再试");
                    } else {
                        // Full success merges both lists, so the log and notice cover both kinds
                        // of coupon.
                        cardIdLists.addAll(crossCardIdLists);
                        canceledCardIdList.addAll(crossCanceledCardIdList);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Setting errMsg makes the finally block write the failure log; the exception is
            // rethrown unchanged.
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw ex;
        } finally {
            // The lock is released first so logging and notification run without holding it.
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);//解锁
            // If the first validity check fails, cardIdLists is still null and no log is written.
            if (cardIdLists != null && cardIdLists.size() > 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "订单使用购物券支付（作废已使用的购物券）。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单使用购物券支付失败,");
                    // Coupons cancelled before the failure are listed by card number so they can
                    // be traced.
                    if (canceledCardIdList != null && canceledCardIdList.size() > 0) {
                        sb.append("部分已作废成功的购物券的券号为：");
                        sb.append(OrderCardHelper.getCardNumByCardIdList(canceledCardIdList).toString());
                        sb.append(",");
                    }
                    sb.append("失败原因：").append(errMsg);
                    jUpdateLog.put("newValue", sb.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "订单使用购物券支付成功，券号为：" + OrderCardHelper.getCardNumByCardIdList(canceledCardIdList).toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                    // Notification has its own try; any error here is printed and does not affect
                    // the result or the rethrow.
                    try {
                        String buyerId = OrderUtil.getBuyerId(jOrder);
                        String merchantId = OrderUtil.getSellerId(jOrder);
                        /* 添加消息触发器 */
                        JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerId);
                        /* 消息通知 */
                        JSONObject jLabel = new JSONObject();
                        List<String> cardNames = getCardBatchName(canceledCardIdList);
                        // Label keys are literal patterns with backslash-escaped brackets, such as
                        // \[user:name\].
                        jLabel.put("\\[user:name\\]", jUser.optString("loginId"));
                        jLabel.put("\\[order:number\\]", OrderUtil.getOrderAliasCode(jOrder));//订单号
                        jLabel.put("\\[ticket:number\\]", OrderCardHelper.getCardNumByCardIdList(canceledCardIdList).toString());//券号
                        jLabel.put("\\[ticket:name\\]", cardNames == null ? "" : cardNames.toString());//卡券名称
                        IsoneModulesEngine.noticeTrigger.sendNotice(buyerId, "notice_51300", merchantId, jLabel);
                    } catch (Exception t) {
                        System.out.println("添加卡券使用触发器出错\n" + t.getMessage());
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Maps card ids to the distinct outerName of their batches, in first-seen order; e.g. cards a
     * and b from batch X and c from batch Y give X's name, then Y's. Cards or batches that cannot
     * be found are skipped, and a null list returns null.
     */
    private List<String> getCardBatchName(List<String> cardIds) throws Exception {
        if (cardIds == null) {
            return null;
        }
        List<String> cardNames = new ArrayList<String>();
        for (String cardId : cardIds) {
            JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
            if (jCard == null) {
                continue;
            }
            String cardBatchId = jCard.optString("cardBatchId");
            JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
            if (jCardBatch == null) {
                continue;
            }
            String batchName = jCardBatch.optString("outerName");
            // Prevents a batch name from repeating when several coupons share a batch.
            if (!cardNames.contains(batchName)) {
                cardNames.add(batchName);
            }
        }
        return cardNames;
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
