/*
 * Gives back the shopping integral that a failed order had already spent. onEvent reads the
 * operator details and the order object from ctx, and it leaves when the configured condition does
 * not match. When the order used integral payment with a positive amount, it credits that amount
 * back to the user. If that credit fails, it queues an asynchronous rollback record; if it
 * succeeds, it stores the refunded amount on the order's price info and may send a notice. The
 * finally block writes one order log entry whenever the amount is positive, whatever the outcome.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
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

//下单失败，回退用户已使用的积分。
public class OrderFailureRollbackIntegralEvent implements EventHandler {

    private String eventName;
    /**
     * Rule expression checked against the order by OrderRuleHelper.isMatch; it is set through
     * setCondition before events arrive.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        //ctx中有order_id、order_update_ip、order_update_userName、order_update_userId、order_update_time、order_object
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");

        // A missing order object is thrown to the caller, whereas a non-matching condition just
        // returns 1.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        //进行数据校验，不匹配则不执行
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            // Both this early exit and the normal end return 1, so the return value does not tell
            // a skipped order from a handled one.
            return 1;
        }
        String accountTypeName = AccountTypeUtil.getShoppingIntegralName();
        // Declared outside the try block so the finally block can test it; it stays 0 when
        // integral payment was not used or an exception came before it was read, and then nothing
        // is logged.
        long integralPayPrice = 0;//使用购物积分支付金额
        String sIntegralPayPrice = "0";   //使用积分支付金额
        // A non-blank value here makes the finally block log failure (OLT120); null means success
        // (OLT118).
        String errMsg = null;
        try {
            //积分回退
            if (OrderAddHelper.useApplyIntegralPay(jOrder)) {
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                integralPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralPayPrice);//积分抵扣金额
                sIntegralPayPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.integralPayPrice);
                String rollbackReason = "下单失败回退用户已使用的" + accountTypeName + "，订单号为：" + OrderUtil.getOrderAliasCode(jOrder);
                //回退账户
                if (integralPayPrice > 0) {

                    // On a false result, the same rollbackReason goes into the queued rollback
                    // record so the later retry carries the same text.
                    boolean result = OrderCardHelper.addUserIntegral(jOrder, integralPayPrice, userId, rollbackReason);
                    if (!result) {//如果调用接口失败,则加入队列。
                        //构建回退记录
                        JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder,
                                rollbackReason, time, integralPayPrice, null);
                        boolean addRollbackInfo = IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId,
                                jRollbackInfo, OrderAccountRollbackType.integral);
                        // Both branches set errMsg, so the order log records a failure even when
                        // the rollback was queued successfully.
                        if (addRollbackInfo) {
                            errMsg = "回退应用" + accountTypeName + "支付订单的" + accountTypeName + "额失败，已加入异步回退" + accountTypeName + "队列。(回退号为："
                                    + jRollbackInfo.optString("id") + ")";
                        } else {
                            errMsg = "回退应用" + accountTypeName + "支付订单的" + accountTypeName + "额失败。";
                        }
                    } else {
                        //设置订单的积分回退额
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.integralRefundPrice, integralPayPrice);
                        JSONObject jLabel = NoticeTemplateUtil.getAccountLabel(jOrder, integralPayPrice, "下单失败回退",
                                "下单失败回退用户已使用的" + accountTypeName + "，订单号为：" + OrderUtil.getOrderAliasCode(jOrder));
                        // The notice is sent only when a label could be built for this order and
                        // amount.
                        if (jLabel != null) {
                            //发送通知
                            IsoneModulesEngine.noticeTrigger.sendNotice(userId, "notice_55300",
                                    OrderUtil.getSellerId(jOrder), jLabel);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is swallowed so the handler still returns 1; its stack text becomes
            // the logged failure reason.
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            //记录积分回退明细结果
            if (integralPayPrice > 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                // The log entry is always attributed to the platform head merchant, not to the
                // seller.
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "下单失败回退用户已使用的" + accountTypeName + "。");
                jUpdateLog.put("oldValue", "");
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "下单失败回退用户已使用的" + accountTypeName + "失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "下单失败回退用户已使用的" + accountTypeName + "成功，" + accountTypeName + "额为：" + sIntegralPayPrice);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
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
