/*
 * Order-event handler that, when an order has failed after part of it was paid from a user's
 * eWallet or myWallet, credits those amounts back and logs the result for each wallet. It first
 * matches the configured condition against the order. It then handles eWallet and then myWallet. A
 * credit that returns false is handed to the rollback money service's asynchronous queue, and a
 * credit that succeeds writes the amount to that wallet's refund key in the price info. Caught
 * exceptions become one wallet's failure message. The finally block writes one log entry for each
 * wallet whose amount is positive.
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
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.OrderVirtualUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderFailureRollbackEWalletEvent implements EventHandler {
    private String eventName;
    /**
     * Rule expression passed to OrderRuleHelper.isMatch; when the order does not match, onEvent
     * returns 1 without crediting any wallet or writing a log.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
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
        JSONObject jAccountTypes = IsoneModulesEngine.accountService.getAccountTypes();
        // Each wallet's log entry gets its own failure message: errMsg for eWallet, myWalletErrMsg
        // for myWallet. An exception goes to the wallet being returned when it was thrown.
        String errMsg = null;
        String myWalletErrMsg = null;
        // saveLog runs only for a wallet with a positive amount, and by then that wallet's name
        // has been looked up; the formatted amount appears only in the success text.
        String formatEWalletPayPrice = "0";
        String formatMyWalletPayPrice = "0";
        String eWalletPayPriceName = "未知";
        String myWalletPayPriceName = "未知";
        long eWalletPayPrice = 0;
        long myWalletPayPrice = 0;
        try {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // A wallet is processed only if the order applied it as payment and its pay price is
            // positive; a zero price skips both the credit and the log entry.
            if (OrderAddHelper.useApplyEWalletPay(jOrder)) {
                eWalletPayPriceName = AccountTypeUtil.getAccountTypeName(jAccountTypes, "eWallet");
                eWalletPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardPayPrice);
                formatEWalletPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.cardPayPrice);
                if (eWalletPayPrice > 0) {
                    String rollbackReason = "下单失败回退用户已使用的" + eWalletPayPriceName + "，订单号为：" + OrderUtil.getOrderAliasCode(jOrder) + "。";
                    String discount = OrderVirtualUtil.getVirtualDiscountRate(jOrder, OrderVirtualUtil.VirtualType.eWallet);
                    // discount is the order's virtual discount rate for eWallet, and it is passed
                    // to both the direct credit and the queued rollback record.
                    boolean result = OrderCardHelper.addUserEWallet(jOrder, eWalletPayPrice, discount, userId, rollbackReason);
                    if (!result) {
                        //回退失败
                        errMsg = "下单失败回退用户已使用的" + eWalletPayPriceName + "失败。";
                        // The eWallet failure goes to the error log at once with the short
                        // message; errMsg is then replaced by one of the messages below.
                        OrderUpdateLogHelper.addErrorLog(orderId, userId, ip, errMsg);
                        /*
                        失败后，将会加入异步回退队列
                        */
                        JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder, rollbackReason, time, eWalletPayPrice, discount);
                        // The result of addRollbackInfo sets the final message: true adds the id
                        // read from jRollbackInfo, false keeps the plain failure text.
                        boolean addRollbackInfo = IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.eWallet);
                        if (addRollbackInfo) {
                            errMsg = "下单失败回退用户已使用的" + eWalletPayPriceName + "失败，已加入异步回退队列。(回退号为：" + jRollbackInfo.optString("id") + ")";
                        } else {
                            errMsg = "下单失败回退用户已使用的" + eWalletPayPriceName + "失败。";
                        }
                    } else {
                        //回退成功
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice, eWalletPayPrice);
                    }
                }
            }
            if (OrderAddHelper.useApplyMyWalletPay(jOrder)) {
                myWalletPayPriceName = AccountTypeUtil.getAccountTypeName(jAccountTypes, "myWallet");
                // myWalletPayPrice is set here, after the whole eWallet branch has finished; the
                // catch block relies on this to decide which wallet an exception belongs to.
                myWalletPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.myWalletPayPrice);
                formatMyWalletPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.myWalletPayPrice);
                if (myWalletPayPrice > 0) {
                    String rollbackReason = "下单失败回退用户已使用的" + myWalletPayPriceName + "，订单号为：" + OrderUtil.getOrderAliasCode(jOrder) + "。";
                    String discount = OrderVirtualUtil.getVirtualDiscountRate(jOrder, OrderVirtualUtil.VirtualType.myWallet);
                    boolean result = OrderCardHelper.addUserMyWallet(jOrder, myWalletPayPrice, discount, userId, rollbackReason);
                    // A myWallet failure writes no separate error log, unlike the eWallet branch;
                    // its only record is the saveLog entry built from myWalletErrMsg.
                    if (!result) {
                         //回退失败
                        JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder, rollbackReason, time, myWalletPayPrice, discount);
                        boolean addRollbackInfo = IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.myWallet);
                        if (addRollbackInfo) {
                            myWalletErrMsg = "下单失败回退用户已使用的" + myWalletPayPriceName + "失败，已加入异步回退队列。(回退号为：" + jRollbackInfo.optString("id") + ")";
                        } else {
                            myWalletErrMsg = "下单失败回退用户已使用的" + myWalletPayPriceName + "失败。";
                        }
                    } else {
                        //回退成功
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.myWalletRefundPrice, myWalletPayPrice);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Example: with eWalletPayPrice 500 and addUserEWallet throwing, myWalletPayPrice is
            // still 0, so the stack message goes to errMsg and appears in the eWallet entry. An
            // exception after myWalletPayPrice is read as 200 goes to myWalletErrMsg instead. An
            // exception in the myWallet branch before its amount is read also goes to errMsg.
            if (myWalletPayPrice > 0) {
                myWalletErrMsg = ExceptionUtil.getStackMsg(ex);
            } else {
                errMsg = ExceptionUtil.getStackMsg(ex);
            }
        } finally {
            //记录日志
            if (eWalletPayPrice > 0) {
                saveLog(ip, userId, userName, errMsg, orderId, formatEWalletPayPrice, eWalletPayPriceName);
            }
            if (myWalletPayPrice > 0) {
                saveLog(ip, userId, userName, myWalletErrMsg, orderId, formatMyWalletPayPrice, myWalletPayPriceName);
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

    /**
     * Builds the order-log entry for one wallet and files it as OLT120 when errMsg is non-blank,
     * or as OLT118 otherwise; payPrice is the formatted amount and appears only in the success
     * text.
     */
    private void saveLog(String ip, String userId, String userName, String errMsg,
                         String orderId, String payPrice, String paymentName) throws Exception {
        // The entry's time is the current epoch milliseconds when the log is written, not
        // order_update_time from the context, which onEvent passes only to the rollback records.
        String time = String.valueOf(System.currentTimeMillis());
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("ip", ip);
        jUpdateLog.put("userId", userId);
        jUpdateLog.put("realName", userName);
        jUpdateLog.put("updateMid", "head_merchant");
        jUpdateLog.put("updateMerName", "系统平台");
        jUpdateLog.put("time", time);
        jUpdateLog.put("description", "下单失败回退用户已使用的" + paymentName + "。");
        jUpdateLog.put("oldValue", "");
        if (StringUtils.isNotBlank(errMsg)) {
            jUpdateLog.put("newValue", "下单失败回退用户已使用的" + paymentName + "失败，原因：" + errMsg);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
        } else {
            jUpdateLog.put("newValue", "下单失败回退用户已使用的" + paymentName + "成功，金额为：" + payPrice);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
        }
    }
}
