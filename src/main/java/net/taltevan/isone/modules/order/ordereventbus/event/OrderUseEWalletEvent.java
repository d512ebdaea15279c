/*
 * Charges the buyer of a new order from two stored-value accounts, eWallet and myWallet, using the
 * amounts in the order's price info. onEvent reads the order and the updater's details from ctx.
 * It skips orders that fail the configured condition or that have a parent order. For each account
 * with a positive price it checks the buyer's balance, deducts the amount and records on the order
 * whether the deduction worked. Every failure is thrown as an exception. In the finally block,
 * saveLog writes one order log for each account with a positive price and, on success, sends the
 * buyer a payment notice.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAddFailureException;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 会员下单时使用卡支付。
 * 会员下单后，进行卡支付并写会员卡文档日志。
 * 出错就抛出异常。
 */
public class OrderUseEWalletEvent implements EventHandler {
    private String eventName;
    /**
     * The condition is filled in through setCondition and tested by OrderRuleHelper.isMatch
     * against the order before anything is charged.
     */
    private String condition;   //执行点节点的过滤条件

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        Object jObject = ctx.get("order_object");
        String ip = (String) ctx.get("order_update_ip");

        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        // This return sits outside the try, so a non-matching order leaves without any charge or
        // log.
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        //保存日志文档
        String errMsg = null;
        String formatCardPayPrice = "0";
        String cardPayPriceName = "未知";
        String formatMyWalletPayPrice = "0";
        String myWalletPayPriceName = "未知";
        // Prices start at 0 so that, if an exception comes before a price is read, the finally
        // block writes no log for that account.
        long cardPayPrice = 0;
        long myWalletPayPrice = 0;
        try {
            String parentId = jOrder.optString("parentOrderId");
            // Orders that carry a parent id are not charged here; the finally block runs, but both
            // prices are still 0, so nothing is logged.
            if (StringUtils.isNotBlank(parentId)) {
                return 1;
            }
            JSONObject jAccountTypes = IsoneModulesEngine.accountService.getAccountTypes();
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

            //处理会员卡
            cardPayPriceName = AccountTypeUtil.getAccountTypeName(jAccountTypes, "eWallet");
            cardPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardPayPrice);
            formatCardPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.cardPayPrice);
            if (cardPayPrice > 0) {
                String buyerId = OrderUtil.getBuyerId(jOrder);
                // The check returns a JSON object whose result is 1 when the buyer can pay; 0
                // raises the failure code "119" and prints the info text.
                JSONObject jCheckResult = OrderAddHelper.validityPayEWalletMoneyAmount(cardPayPrice, buyerId);
                int iResult = jCheckResult.optInt("result");//0:不可支付，1可支付
                if (iResult == 0) {
                    System.out.println(jCheckResult.optString("info"));
                    throw new OrderAddFailureException("119");//余额不足
                }
                //会员下单扣款
                boolean doneReduceEWallet = OrderAddHelper.reduceUserEWallet(jOrder, cardPayPrice, "会员下单使用" + cardPayPriceName + "支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder));
                // The pay flag is stored on the order before the result is tested, so a failed
                // deduction is recorded as false before the exception.
                OrderAddHelper.setApplyEWalletPay(jOrder, doneReduceEWallet);//设置订单记录上是否为消费卡支付。
                if (!doneReduceEWallet) {
                    throw new OrderAddFailureException("下单使用" + cardPayPriceName + "支付失败，请稍候再试");
                }
            }
            //处理我的账户余额
            myWalletPayPriceName = AccountTypeUtil.getAccountTypeName(jAccountTypes, "myWallet");
            // This price is read only after the card step has finished, so a card failure leaves
            // it at 0 and only the card log is written.
            myWalletPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.myWalletPayPrice);
            formatMyWalletPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.myWalletPayPrice);
            if (myWalletPayPrice > 0) {
                String buyerId = OrderUtil.getBuyerId(jOrder);
                long userMyWalletLMA = OrderCardHelper.getUserMyWalletMoneyAmount(buyerId);
                // Example: a myWallet balance of 800 against a price of 1000 throws before any
                // deduction.
                if (userMyWalletLMA < myWalletPayPrice) {
                    System.out.println(myWalletPayPriceName + "金额不满足支付");
                    throw new OrderAddFailureException(myWalletPayPriceName + "余额不足");//余额不足
                }
                //会员下单扣款
                boolean doneReduceEWallet = OrderAddHelper.reduceUserMyWallet(jOrder, myWalletPayPrice, "会员下单使用" + myWalletPayPriceName + "支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder));
                OrderAddHelper.setApplyMyWalletPay(jOrder, doneReduceEWallet);//设置订单记录上是否为账户余额支付。
                if (!doneReduceEWallet) {
                    throw new OrderAddFailureException("下单使用" + myWalletPayPriceName + "支付失败，请稍候再试");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The exception is rethrown to the caller after the finally block has written the
            // logs.
            throw ex;
        } finally {
            if (cardPayPrice > 0) {
                // Both logs receive the same errMsg, taken from whichever step threw.
                saveLog(ip, userId, realName, errMsg, orderId, jOrder, formatCardPayPrice, cardPayPriceName);
            }
            if (myWalletPayPrice > 0) {
                saveLog(ip, userId, realName, errMsg, orderId, jOrder, formatMyWalletPayPrice, myWalletPayPriceName);
            }
        }
        return 1;
    }

    /**
     * 获取事件的名称 。
     *
     * @return 事件的名称 。
     */
    @Override
    public String getEventName() {
        return eventName;
    }

    /**
     * 设置事件的名称 。
     *
     * @param eventName 事件的名称 。
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * 获取执行点执行时的过滤条件。
     *
     * @return 执行点执行时的过滤条件。
     */
    public String getCondition() {
        return condition;
    }

    /**
     * 设置执行点执行时的过滤条件。
     *
     * @param condition 执行点执行时的过滤条件。
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * 保存日志并给用户发送通知
     */
    private void saveLog(String ip, String userId, String realName, String errMsg, String orderId, JSONObject jOrder, String payPrice, String paymentName) throws Exception {
        // The log time is the current epoch milliseconds, not the update time passed in ctx.
        String time = String.valueOf(System.currentTimeMillis());
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("ip", ip);
        jUpdateLog.put("userId", userId);
        jUpdateLog.put("realName", realName);

        jUpdateLog.put("updateMid", "head_merchant");//商家id
        jUpdateLog.put("updateMerName", "系统平台");//商家名称

        jUpdateLog.put("time", time);
        jUpdateLog.put("description", "用户下单使用" + paymentName + "支付。");
        jUpdateLog.put("oldValue", "");
        if (StringUtils.isNotBlank(errMsg)) {
            jUpdateLog.put("newValue", "用户下单使用" + paymentName + "支付失败，原因：" + errMsg);
            // A failure gets log type OLT120 and sends no notice.
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
        } else {
            jUpdateLog.put("newValue", "用户下单使用" + paymentName + "支付成功，金额为：" + payPrice);
            // A success gets log type OLT118 with the formatted amount, and a payment notice
            // follows.
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);

            //添加　卡支付成功通知
            try {
                String buyerId = OrderUtil.getBuyerId(jOrder);
                String merchantId = OrderUtil.getSellerId(jOrder);
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerId);
                JSONObject jLabel = new JSONObject();
                // The keys are the notice placeholder tokens with their square brackets escaped by
                // backslashes; the values fill in account, name and amount.
                jLabel.put("\\[user:name\\]", jUser.optString("loginId"));//用户帐号
                jLabel.put("\\[user:realname\\]", realName);//用户名称
                jLabel.put("\\[account:amount\\]", payPrice);//卡支付金额
                jLabel.put("\\[account:type\\]", "支付");//卡支付类型
                IsoneModulesEngine.noticeTrigger.sendNotice(buyerId, "notice_51400", merchantId, jLabel);
            } catch (Exception e) {
                // A notice failure is only printed, so the success log already written stands and
                // the payment is not undone.
                System.out.println("添加" + paymentName + "触发器出错\n" + e.getMessage());
            }
        }
    }
}
