/*
 * Refunds a cancelled order's payments. onEvent reads the order and operator details from the
 * context map and checks the order against the configured condition. It then walks the order's pay
 * records: records whose payInterfaceId is in filterPay go to a per-method handler (coupons,
 * integral, prepaid balance, delivery vouchers), and the remaining paid records are summed and
 * credited to the user's prepaid balance in one call. Every handler re-reads the same context
 * keys, changes the one shared order JSON object, adds to its refund totals, and writes an order
 * log, so a handler's changes are visible to the steps after it. condition and filterPay must be
 * set through their setters before onEvent runs.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.DelVouchersOrderAddHelper;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.OrderVirtualUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 取消订单时回退订单的支付记录：要过滤的支付方式按各自的方式回退，
 其余支付记录的金额回退到用户的预存款
 */
public class OrderRollbackPayRecIntentionEvent implements EventHandler {

    /**
     * Returned by getEventName; the class never reads it otherwise.
     */
    private String eventName;//执行的事件名称

    /**
     * Rule string handed to OrderRuleHelper.isMatch by onEvent and again by each handler; when it
     * doesn't match, the method returns 1 without touching the order.
     */
    private String condition;//订单条件

    /**
     * Pay interface ids that are refunded by their own method instead of being added to the
     * prepaid-balance sum; onEvent calls contains on it for every pay record.
     */
    private List<String> filterPay;//要过滤的支付方式

    /**
     * Always returns 1 when it returns normally. Handler and wallet failures are caught here and
     * end up as an error log, while a missing order object throws.
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        // The same six context keys are read again by every payi_ handler, so all of them must be
        // present in ctx before the event fires.
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jOrderObject = ctx.get("order_object");

        // Throws before any refund or log is attempted, so nothing on the order changes.
        if (jOrderObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jOrderObject;
        //当前订单判断
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) return 1;

        // Display name used in the async-queue error text below and passed to backtrackPay, where
        // payi_4 builds its integral messages from it.
        String eWalletName = AccountTypeUtil.getShoppingIntegralName();

        // Any non-blank value switches the final log from the success type OLT118 to the failure
        // type OLT120 and suppresses the buyer notice.
        String errMsg = null;
        // This is the sum of payMoneyAmount over the paid (state "1") pay records not in
        // filterPay, in the same unit as the reason text ("分"). For example, records of 3000 and
        // 1500 give 4500.
        long eWalletPayPrice = 0;//回退到预存款的金额
        // Stays "" if an exception fires before the formatting below; errMsg is then set, so the
        // success log that prints this string is not written.
        String sEWalletPayPrice = "";

        try {
            JSONArray payRec = OrderUtil.getPayRecArrayInfo(jOrder);
            StringBuffer rollbackReason = new StringBuffer();

            // If a filtered handler throws (payi_9 rethrows), control jumps to the catch below.
            // The remaining records are skipped and the wallet is not credited. The finally block
            // then logs the failure.
            for (int i = 0; i < payRec.length(); i++) {
                JSONObject pay = payRec.optJSONObject(i);
                String payInterfaceId = pay.optString("payInterfaceId");
                //过滤支付方式
                if (this.filterPay.contains(payInterfaceId)) {
                    //按支付方式回退
                    backtrackPay(pay, ctx, eWalletName);
                    // A filtered record never adds to eWalletPayPrice, even when no branch in
                    // backtrackPay matches its id; such a record is then refunded neither way.
                    continue;
                }
                // Only records whose state is exactly "1" are summed; any other state, including a
                // missing one, is skipped silently.
                if (!"1".equals(pay.optString("state"))) {
                    continue;
                }
                long resultMoney = pay.optLong("moneyAmount");
                long payMoneyAmount = pay.optLong("payMoneyAmount");
                String paymentName = pay.optString("paymentName");
                rollbackReason.append("取消订单回退用户").append(paymentName).append("的金额到预付款").
                        append(payMoneyAmount).append("分,");
                // Stores the amount being returned on the pay record object itself, next to its
                // other fields.
                pay.put("refundPrice", payMoneyAmount);
                eWalletPayPrice += payMoneyAmount;
            }
            // Formats the summed amount for the success log and the notice label; the long sum
            // itself goes to the wallet call.
            sEWalletPayPrice = PriceUtil.getMoneyValue(eWalletPayPrice);
            rollbackReason.append("订单号为:").append(OrderUtil.getOrderAliasCode(jOrder)).append("。");
            // Called after the loop even when the sum is 0, with "1" as the discount argument,
            // where payi_5 passes the order's virtual discount rate.
            boolean result = OrderCardHelper.addUserEWallet(jOrder, eWalletPayPrice, "1", userId,
                    rollbackReason.toString());
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // Read after the loop, so this already includes any amount payi_5 added for a filtered
            // record. For example, if payi_5 set cardRefundPrice to 2000 and the loop summed 3000
            // + 1500 = 4500, the stored value becomes 6500.
            long eWalletRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice);
            // A failed credit is handed to the async rollback-money queue as an eWallet entry; the
            // order's refund total is left unchanged on this path.
            if (!result) {
                JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder, rollbackReason.toString(),
                        time, eWalletPayPrice, "1");
                boolean addRollbackInfo = IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.eWallet);
                if (addRollbackInfo) {
                    // The queue entry's id is quoted in the message so the logged failure can be
                    // matched to the pending async refund.
                    errMsg = "取消订单回退用户已使用的预存款失败，已加入异步回退" + eWalletName + "队列。(回退号为：" + jRollbackInfo.optString("id") + ")";
                } else {
                    errMsg = "取消订单回退用户已使用的预存款失败。";
                }
            } else {
                // Adds to the existing total rather than overwriting it, keeping cardRefundPrice
                // cumulative across payi_5 and this step.
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice, eWalletPayPrice + eWalletRefundPrice);
                // Persists the shared order object, including any changes earlier handlers made to
                // it in memory, such as the freeze flag payi_9 clears.
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack text becomes the reason in the failure log written by the finally block.
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            // Nothing is logged or notified when the summed amount is 0 and no error occurred.
            // That includes the case where every record was filtered.
            if (eWalletPayPrice > 0 || StringUtils.isNotBlank(errMsg)) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "取消订单回退用户已已支付的金额到预存款。");
                jUpdateLog.put("oldValue", "");
                // Failure and success are written as different log types, OLT120 and OLT118; only
                // the success branch goes on to notify the buyer.
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "取消订单回退用户已已支付的金额到预存款，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "取消订单回退用户已已支付的金额到预存款，金额为：" + sEWalletPayPrice);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
                    // A notice failure is only printed; the refund and log already stand, and the
                    // method still returns 1.
                    try {
                        String buyerId = OrderUtil.getBuyerId(jOrder);
                        String merchantId = OrderUtil.getSellerId(jOrder);
                        JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerId);
                        JSONObject jLabel = new JSONObject();
                        // Label keys are written with escaped brackets and handed to sendNotice as
                        // they are.
                        jLabel.put("\\[user:name\\]", jUser.optString("loginId"));
                        jLabel.put("\\[user:realname\\]", userName);
                        jLabel.put("\\[account:amount\\]", sEWalletPayPrice);
                        jLabel.put("\\[account:type\\]", "回退");
                        // Addressed to the buyer id from the order, with the seller as merchant;
                        // template notice_51400 is the one payi_5 also uses.
                        IsoneModulesEngine.noticeTrigger.sendNotice(buyerId, "notice_51400", merchantId, jLabel);
                    } catch (Exception e) {
                        System.out.println("添加预存款触发器出错\n" + e.getMessage());
                    }
                }
            }
        }
        // Returns 1 on both success and logged failure; callers cannot tell them apart from the
        // return value.
        return 1;
    }

    /**
     * 支付方式回退逻辑
     * @param pay
     * @param ctx
     * @param eWalletName
     */
    private void backtrackPay(JSONObject pay,Map ctx,String eWalletName) throws Exception {
        // Both payi_5 and payi_5_1 go to payi_5. An id in filterPay with none of these five values
        // does nothing here. Each matching record triggers its handler once, and the handlers work
        // on the whole order rather than on the single record.
        String payInterfaceId = pay.optString("payInterfaceId");
        if ("payi_2".equals(payInterfaceId)) {
            payi_2(ctx);
        } else if ("payi_4".equals(payInterfaceId)) {
            payi_4(ctx, eWalletName);
        } else if ("payi_5".equals(payInterfaceId)) {
            payi_5(ctx);
        } else if ("payi_5_1".equals(payInterfaceId)) {
            payi_5(ctx);
        } else if ("payi_9".equals(payInterfaceId)) {
            payi_9(ctx);
        }
    }

    /**
     * 回退订单使用的购物券
     */
    private int payi_2(Map ctx) throws Exception {
        // Works on the whole order, not on one pay record; the pay record that triggered it is not
        // passed in.
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jOrderObject = ctx.get("order_object");

        if (jOrderObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jOrderObject;
        //当前订单判断
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) return 1;

        // Becomes true only when the order holds coupon data; it gates both the log and the notice
        // in finally, even if an exception follows.
        boolean needReturn = Boolean.FALSE;
        String errMsg = null;
        List<String> cardNumbers = null;
        try {
            JSONArray couponsInfo = OrderCardUtil.getCouponsCardInfo(jOrder);
            if (couponsInfo != null && couponsInfo.length() > 0) {
                needReturn = Boolean.TRUE;
                List<String> canceledCardIdList = Helper.changeJSONArray2List(couponsInfo); // 获取原来使用的券信息
                String reason = "取消订单回退已作废的购物券，订单号为："+ OrderUtil.getOrderAliasCode(jOrder) + "。";
                // Returns the ids whose status was restored. For example, with cards A, B and C
                // where only A and C are restored, A and C count toward the refund total and card
                // numbers, and B is treated as failed.
                List<String> unCanceledCardIdList = CardFunction.modifyCardStatusWithUnCanceled(canceledCardIdList, reason,OrderUtil.getOrderAliasCode(jOrder), time); // 将券的状态变成可使用 (1)cancel 失败（不成功的）的券，不修改订单里面的内容 (2)cancel 成功的券，修改订单里面的使用券信息。
                // Card numbers of the restored cards only; they appear in the success log and the
                // notice.
                cardNumbers = OrderCardHelper.getCardNumByCardIdList(unCanceledCardIdList);

                // A size mismatch is taken to mean some restores failed. The removal below leaves
                // canceledCardIdList holding only the failed ids; in the example above that is
                // [B].
                if (unCanceledCardIdList.size() != canceledCardIdList.size()) {
                    errMsg = "没有成功回退所有已作废的购物券信息。";
                    for (String cardId : unCanceledCardIdList) { // 获取回退失败的券信息
                        canceledCardIdList.remove(cardId);
                    }

                    //修改订单，只保留回退失败的购物券信息
                    OrderAddHelper.setApplyTicketIdList(jOrder, canceledCardIdList);

                    // 加入回退列表
                    JSONObject jRollbackInfo = IsoneOrderEngine.rollbackNumberService.buildRollbackInfo(jOrder, reason, time, canceledCardIdList);
                    // Failed coupon ids go to the rollback-number queue as a ticket entry, to be
                    // retried outside this call.
                    IsoneOrderEngine.rollbackNumberService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.ticket);
                }

                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                long ticketRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.ticketRefundPrice);//获取已退金额
                // Adds the value of the restored coupons to the running ticketRefundPrice. In a
                // partial case this runs together with the queue entry above, so the refund total
                // covers only what was actually restored.
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.ticketRefundPrice, ticketRefundPrice + OrderCardHelper.getTicketTotalMoneyAmount(unCanceledCardIdList));

                // Persisted in both the full and the partial case.
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);//修改订单基础内容

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            // Logs whenever coupons were found, even when an exception interrupted the restore.
            if (needReturn) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "取消订单回退已作废的券信息。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "取消订单回退已作废的券信息失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "取消订单回退已作废的券信息，券号为：" + cardNumbers);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                }

                // Unlike payi_5 and onEvent, the notice goes out on both success and failure. If
                // an exception came before cardNumbers was assigned, building the label throws and
                // the inner catch only prints it.
                try {
                    String buyerId = OrderUtil.getBuyerId(jOrder);
                    String merchantId = OrderUtil.getSellerId(jOrder);
                    String merchantName = OrderUtil.getSellerName(jOrder);
                    // Falls back to the merchant service's name_cn when the order carries no
                    // seller name.
                    if (StringUtils.isBlank(merchantName)) {
                        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
                        merchantName = jMerchant.optString("name_cn");
                    }
                    JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerId);
                    JSONObject jLabel = new JSONObject();
                    jLabel.put("\\[user:name\\]", jUser.optString("loginId"));
                    jLabel.put("\\[order:number\\]", OrderUtil.getOrderAliasCode(jOrder));
                    jLabel.put("\\[ticket:number\\]", cardNumbers.toString());
                    jLabel.put("\\[order:merchantName\\]", merchantName);
                    IsoneModulesEngine.noticeTrigger.sendNotice(buyerId, "notice_51900", merchantId, jLabel);
                } catch (Exception e) {
                    System.out.println("添加卡券使用触发器出错\n" + e.getMessage());
                }
            }
        }
        return 1;
    }

    /**
     * 回退订单使用的积分
     */
    public int payi_4(Map ctx, String eWalletName) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jOrderObject = ctx.get("order_object");

        long integralPayPrice = 0;

        if (jOrderObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jOrderObject;
        // Unlike payi_2, this handler reads no pay record at all and works from the order's price
        // totals.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) return 1;

        String sIntegralPayPrice = "0";

        String errMsg = null;
        try {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // Net refund is the paid integral minus what was already refunded. For example, 800
            // paid and 300 refunded gives 500. After a successful run the refund total equals the
            // paid amount, so a second call finds 0 and does nothing.
            integralPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralPayPrice);
            long integralRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralRefundPrice);
            integralPayPrice = integralPayPrice - integralRefundPrice;//实质需要返还的积分数量

            // Zero or a negative net skips the credit, and the finally block then writes no log
            // either.
            if (integralPayPrice > 0) {
                sIntegralPayPrice = PriceUtil.getMoneyValue(integralPayPrice);
                String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
                //生成积分取消订单回退描述
                String rollbackReason = "取消订单回退用户已使用支付的" + eWalletName + "，订单号为：" + aliasCode + "。";
                //返回用户的积分
                boolean result = OrderCardHelper.addUserIntegral(jOrder, integralPayPrice, userId, rollbackReason);
                if (!result) {
                    JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder, rollbackReason, time, integralPayPrice, null);
                    boolean addRollbackInfo = IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.integral);
                    if (addRollbackInfo) {
                        errMsg = "取消订单回退用户已使用支付的" + eWalletName + "失败，已加入异步回退" + eWalletName + "队列。(回退号为：" + jRollbackInfo.optString("id") + ")";
                    } else {
                        errMsg = "取消订单回退用户已使用支付的" + eWalletName + "失败。";
                    }
                } else {
                    // Keeps integralRefundPrice cumulative, which is what makes a repeated call a
                    // no-op.
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.integralRefundPrice, integralPayPrice + integralRefundPrice);
                    IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

                    // No notice is sent when getAccountLabel returns null. The recipient passed is
                    // the operator userId from ctx, while the other handlers pass the buyer id
                    // from the order.
                    JSONObject jLabel = NoticeTemplateUtil.getAccountLabel(jOrder, integralPayPrice, "订单回退", rollbackReason);
                    if (jLabel != null) {
                        IsoneModulesEngine.noticeTrigger.sendNotice(userId, "notice_55300", OrderUtil.getSellerId(jOrder), jLabel);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            // Same gate as the refund: only a positive net amount produces a log entry, OLT120 on
            // error and OLT118 on success.
            if (integralPayPrice > 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "取消订单回退用户已使用的" + eWalletName);
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "取消订单回退用户已使用的" + eWalletName + "失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "取消订单回退用户已使用的" + eWalletName + "成功，" + eWalletName + "额为：" + sIntegralPayPrice);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
                }
            }
        }
        return 1;
    }

    /**回退订单时使用的预付款*/
    private int payi_5(Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jOrderObject = ctx.get("order_object");
        if (jOrderObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jOrderObject;
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) return 1;

        String sEWalletPayPrice = "0";
        long eWalletPayPrice = 0;//余额支付的金额
        String errMsg = null;
        try {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // Net balance refund is cardPayPrice minus cardRefundPrice; for example, 5000 paid
            // with 2000 already refunded returns 3000.
            eWalletPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardPayPrice);
            long eWalletRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice);
            eWalletPayPrice = eWalletPayPrice - eWalletRefundPrice;//实质需要返还的余额数量
            if (eWalletPayPrice > 0) {
                // The order's virtual discount rate for the balance goes both to the credit call
                // and to the async rollback entry, so a retried refund uses the same rate.
                String discount = OrderVirtualUtil.getVirtualDiscountRate(jOrder, OrderVirtualUtil.VirtualType.eWallet);
                sEWalletPayPrice = PriceUtil.getMoneyValue(eWalletPayPrice);
                //生成余额取消订单回退描述
                String rollbackReason = "取消订单回退用户已使用的预存款，订单号为：" + OrderUtil.getOrderAliasCode(jOrder) + "。";
                //返回用户的余额
                boolean result = OrderCardHelper.addUserEWallet(jOrder, eWalletPayPrice, discount, userId, rollbackReason);
                if (!result) {
                    JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder, rollbackReason, time, eWalletPayPrice, discount);
                    // On failure the amount is queued as an eWallet rollback, and cardRefundPrice
                    // is left unchanged so the net stays positive for any later attempt.
                    boolean addRollbackInfo = IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.eWallet);
                    if (addRollbackInfo) {
                        errMsg = "取消订单回退用户已使用的预存款失败，已加入异步回退预存款队列。(回退号为：" + jRollbackInfo.optString("id") + ")";
                    } else {
                        errMsg = "取消订单回退用户已使用的预存款失败。";
                    }
                } else {
                    // After this, onEvent reads the raised cardRefundPrice and adds its own sum to
                    // it.
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice, eWalletPayPrice + eWalletRefundPrice);
                    IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            // Logs only when there was a positive net amount; the buyer notice is sent only on the
            // success branch.
            if (eWalletPayPrice > 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "取消订单回退用户已使用的预存款。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "取消订单回退用户已使用的预存款失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "取消订单回退用户已使用的预存款成功，金额为：" + sEWalletPayPrice);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
                    try {
                        String buyerId = OrderUtil.getBuyerId(jOrder);
                        String merchantId = OrderUtil.getSellerId(jOrder);
                        JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerId);
                        JSONObject jLabel = new JSONObject();
                        jLabel.put("\\[user:name\\]", jUser.optString("loginId"));
                        jLabel.put("\\[user:realname\\]", userName);
                        jLabel.put("\\[account:amount\\]", sEWalletPayPrice);
                        jLabel.put("\\[account:type\\]", "回退");
                        IsoneModulesEngine.noticeTrigger.sendNotice(buyerId, "notice_51400", merchantId, jLabel);
                    } catch (Exception e) {
                        System.out.println("添加预存款触发器出错\n" + e.getMessage());
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Releases the frozen delivery vouchers that paid for the order. Unlike the other handlers, it
     * rethrows exceptions after logging them.
     */
    private int payi_9(Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jOrderObject = ctx.get("order_object");
        if (jOrderObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jOrderObject;
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) return 1;
        //当前订单未被冻结
        if (!DelVouchersOrderAddHelper.checkOrderFreezeVouchers(jOrder)) return 1;

        boolean success = Boolean.FALSE;
        String errMsg = null;
        List<String> voucherIds = new Vector<String>();
        List<String> voucherNumbs = new Vector<String>();
        try {
            JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
            JSONObject jPayRec = null;
            String payInterfaceId = null;
            int length = jPayRecArray.length();
            // Gathers every payi_9 record in one pass, so all vouchers on the order are unfrozen
            // in a single service call, whichever record triggered this.
            for (int i = 0; i < length; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                payInterfaceId = jPayRec.optString("payInterfaceId");
                if (payInterfaceId.equals("payi_9")) {
                    voucherNumbs.add(jPayRec.optString("vouchersNumb"));
                    voucherIds.add(jPayRec.optString("vouchersId"));
                }
            }
            if (voucherIds.size() > 0) {
                // A "status" of "0" counts as success; any other value is logged as a failure
                // without throwing.
                JSONObject jResult = IsoneModulesEngine.deliveryTicketService.unFreezeDeliveryTicket(voucherIds, userId, "");
                String result = jResult.optString("status");
                if (result.equals("0")) {
                    // Clears the freeze flag only on the in-memory order; this handler does not
                    // save it, and the flag is stored when onEvent's wallet credit succeeds and it
                    // updates the order.
                    DelVouchersOrderAddHelper.setOrderFreezeVouchers(jOrder, Boolean.FALSE);
                    success = Boolean.TRUE;
                } else {
                    errMsg = "解冻提货券失败。";
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // Rethrown after errMsg is set, so the finally block still logs the failure before
            // onEvent's catch takes over.
            throw ex;
        } finally {
            // Logs only when at least one voucher record was found; an empty list means nothing
            // was attempted.
            if (voucherNumbs != null && voucherNumbs.size() > 0) {

                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "取消提货券订单，系统解冻使用的提货券。");
                jUpdateLog.put("oldValue", "");
                // A successful unfreeze is logged as OLT117, the same type payi_2 uses for
                // restored coupons; a failure is logged as OLT120 with the reason appended.
                if (success) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单解冻提货券支付成功,券号为：");
                    sb.append(voucherNumbs.toString());
                    jUpdateLog.put("newValue", sb.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单解冻提货券支付失败,券号为：");
                    sb.append(voucherNumbs.toString());
                    // The log text embeds an HTML line break between the voucher numbers and the
                    // reason.
                    sb.append("<BR/> 失败原因为：");
                    sb.append(errMsg);
                    jUpdateLog.put("newValue", sb.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                }

            }

        }

        return 1;
    }

    /**
     * Returns the configured name; the eventName parameter passed to onEvent is not compared with
     * it.
     */
    @Override
    public String getEventName() {
        return this.eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Any rule string accepted by OrderRuleHelper.isMatch; it applies to onEvent and to every
     * handler.
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<String> getFilterPay() {
        return filterPay;
    }

    /**
     * The list is stored as given and queried with contains for each pay record.
     */
    public void setFilterPay(List<String> filterPay) {
        this.filterPay = filterPay;
    }
}
