/*
 * Charges the loyalty-points share of an order's payment when an order event fires. It locks on
 * the order id, then stops without charging if the order fails the configured condition or the
 * isEnableAppIntegral merchant argument is true. Otherwise it adds the integral pay and
 * integral-buy amounts from the order's price info, checks the user's balance, deducts the points,
 * records the outcome on the order and sends a notice. A finally block writes an order log (OLT118
 * on success, OLT120 with the error text on failure) whenever a positive amount was involved, and
 * the outer finally releases the lock.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAddFailureException;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderUseIntegralEvent implements EventHandler {

    /**
     * Stored through its setter only; onEvent uses its eventName parameter and never reads this
     * field.
     */
    private String eventName;
    /**
     * Rule expression checked against the order by OrderRuleHelper.isMatch; a non-matching order
     * makes the event a no-op.
     */
    private String condition;

    /**
     * Reads the order and the updater's id, name, time and ip from ctx under fixed keys; returns 1
     * whenever it does not throw.
     */
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        Object jObject = ctx.get("order_object");
        String ip = (String) ctx.get("order_update_ip");
        // A missing order object fails before the lock is taken, so nothing is logged or unlocked.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
			try {
            // Per-order lock; the outer finally releases it on every path, including the early
            // returns below.
            StaticPigeonEngine.pigeon.getLock().Lock(orderId);
		
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
            // When this merchant switch is on, the handler returns without deducting anything.
            boolean isEnableAppIntegral = MerchantSysArgumentUtil.getSysArgumentValue("isEnableAppIntegral");
            if (isEnableAppIntegral) {
                return 1;
            }

        /* 交易记录增加积分支付记录 */
        String accountTypeName = AccountTypeUtil.getShoppingIntegralName();
        String errMsg = null;
        // Initialised before the try so the finally block sees 0 and writes no log if reading the
        // price info throws.
        String sIntegralPayPrice = "0";
        long integralPayPrice = 0;
        try {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            integralPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralPayPrice);
            sIntegralPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.integralPayPrice);
            // 换购 积分
            long integralBuyPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralBuyPrice);
            // Amounts are longs in hundredths; e.g. a pay price of 1500 plus a buy price of 500
            // gives 2000, and the log string becomes PriceUtil.divide100(2000), replacing the
            // value formatted just above.
            integralPayPrice += integralBuyPrice;
            sIntegralPayPrice = PriceUtil.divide100(integralPayPrice);
            if (integralPayPrice > 0) {
                //超支校验
                JSONObject jCheckResult = OrderAddHelper.validityPayIntegralMoneyAmount(integralPayPrice, userId);
                int iResult = jCheckResult.optInt("result");
                // A result of 0 means the balance check failed; its info is printed and the order
                // is rejected.
                if (iResult == 0) {
                    System.out.println(jCheckResult.optString("info"));
                    throw new OrderAddFailureException("积分不足,下单失败!");
                }
                boolean doneReduceIntegral = OrderAddHelper.reduceUserIntegral(jOrder, integralPayPrice, "会员下单使用" + accountTypeName + "支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder));
                // The deduction flag is stored on the order before it is tested, so a failed
                // deduction is recorded too.
                OrderAddHelper.setApplyIntegralPay(jOrder, doneReduceIntegral); 
                if (!doneReduceIntegral) {
                    throw new OrderAddFailureException("下单使用" + accountTypeName + "支付失败，请稍候再试");
                } else {
                    JSONObject jLabel = NoticeTemplateUtil.getAccountLabel(jOrder, integralPayPrice, "下单扣减", "会员下单使用" + accountTypeName + "支付，订单号为：" + OrderUtil.getOrderAliasCode(jOrder));
                    // The notice is skipped when no account label could be built.
                    if (jLabel != null) {
                        IsoneModulesEngine.noticeTrigger.sendNotice(userId, "notice_55400", OrderUtil.getSellerId(jOrder), jLabel);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Setting errMsg makes the finally block log a failure; the original exception is then
            // rethrown.
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw ex;
        } finally {
            // Logged only after a positive total is known; a failure before that point produces no
            // log entry.
            if (integralPayPrice > 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "用户下单使用" + accountTypeName + "支付。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "用户下单使用" + accountTypeName + "支付失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "用户下单使用" + accountTypeName + "支付成功，" + accountTypeName + "额为：" + sIntegralPayPrice);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
                }
            }
        }
    } finally {
        StaticPigeonEngine.pigeon.getLock().Unlock(orderId);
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
