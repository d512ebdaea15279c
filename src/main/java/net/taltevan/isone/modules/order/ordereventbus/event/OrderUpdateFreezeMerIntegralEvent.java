/*
 * Reacts to an order update by keeping the merchant's frozen gift-integral balance in step with
 * the order's integralGivePrice. onEvent reads the order and the updater's details from the ctx
 * map. It returns early when the platform is not multi-merchant or the process state is p111 or
 * p112. Otherwise it compares the new gift price with the balance stored on the order's freeze
 * atom: a positive difference is frozen on the merchant's shoppingIntegral account and a negative
 * one is released, and only after that succeeds is the atom balance overwritten. Whenever a
 * difference was found, the finally block writes one order log, OLT116 normally or OLT120 when an
 * exception was caught.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderUpdateFreezeMerIntegralEvent implements EventHandler {

    /**
     * 事件的名称 。
     */
    private String eventName;

    /**
     * 事件发生后进行的处理。
     *
     * @return 1 表示事件执行完成。
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        Object jObject = ctx.get("order_object");
        // The order object is required even on a single-merchant platform, because this check runs
        // before the platform check.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
        // A single-merchant platform has no merchant integral to freeze, so the handler succeeds
        // without touching any account or writing a log.
        if (!multi_merchant) {
            //非多商户平台
            return 1;
        }
        String accountTypeName = AccountTypeUtil.getShoppingIntegralName();

        String errMsg = "";
        boolean flag = false;
        boolean saveOrderAtomOk = false;
        // This starts true so that the closing check passes when there is no difference, or when
        // the method returns early.
        boolean freezeMerIntegralOk = true;
        long lIntegralGivePrice = 0;
        long result = 0;

        try {

            JSONObject jOrder = (JSONObject) jObject;

            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            // These returns sit inside the try, so the finally block runs, but flag is still false
            // and no log is written.
            if (processState.equals(OrderState.p112) || processState.equals(OrderState.p111)) {
                return 1;
            }

            String merchantId = OrderUtil.getSellerId(jOrder);
            String aliasCode = OrderUtil.getOrderAliasCode(jOrder);

            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);

            lIntegralGivePrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);


            String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
            // The atom's balance holds the gift price saved by the last successful update, so it
            // is the amount currently frozen for this order.
            long oldIntegralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);

            // Equal values mean nothing to adjust: flag stays false, so neither an account change
            // nor a log follows.
            if (lIntegralGivePrice != oldIntegralPrice) {
                flag = true;

                // Example: new gift 500 and old 300 give result 200, so 200 more is frozen; a new
                // gift of 100 gives -200, so 200 is released.
                result = lIntegralGivePrice - oldIntegralPrice;

                String accountType = "shoppingIntegral";

                if (result > 0) {
                    try {
                        // The balance check runs only when more is frozen; its failure is printed
                        // and swallowed, so it never stops the adjustment.
                        IsoneModulesEngine.accountFreezeService.checkBalanceAndSendNotice(merchantId, accountType);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                String desc = (result > 0) ? "冻结" : "解冻";
                // The reason text uses Math.abs, because the sign is already expressed by desc.
                String reason = "修改订单(" + aliasCode + ")," + desc + "商家(" + merchantId + ")" + accountTypeName + "：" + PriceUtil.getMoneyValue(Math.abs(result));
                freezeMerIntegralOk = IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, result, reason, userId);

                // The atom balance is set to the new total only after the merchant account is
                // adjusted. saveOrderAtomOk records this step separately for the log.
                if (freezeMerIntegralOk) {
                    // The atom receives the full new gift price, not the difference, so the next
                    // update compares against this total.
                    saveOrderAtomOk = IsoneModulesEngine.accountFreezeService.createAndSetBalance(orderAtomId, (int) lIntegralGivePrice);
                }

            }

        } catch (Exception e) {
            // Exceptions become errMsg for the log and are rethrown once the finally block has
            // written it.
            e.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(e);
            throw e;
        } finally {
            // flag is set only once a difference is found, so the log covers both success and a
            // mid-adjustment exception.
            if (flag) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);

                jUpdateLog.put("updateMid", "head_merchant");//商家id
                jUpdateLog.put("updateMerName", "系统平台");//商家名称

                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "修改订单冻结商家赠送" + accountTypeName);
                jUpdateLog.put("oldValue", "");
                String desc = (result > 0) ? "冻结" : "解冻";
                // errMsg is non-blank only after a caught exception. If updateAccountBalance just
                // returned false, the OLT116 branch is taken with the failure shown in the text.
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "修改订单" + desc + "商家需要赠送的" + accountTypeName + "失败,保存赠送" + accountTypeName + "" + (saveOrderAtomOk ? "成功" : "失败") + "，" + desc + "商家" + accountTypeName + "" + (freezeMerIntegralOk ? "成功" : "失败") + " 原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "修改订单" + desc + "商家(" + PriceUtil.getMoneyValue(Math.abs(result)) + ")" + accountTypeName + ",保存赠送" + accountTypeName + "" + (saveOrderAtomOk ? "成功" : "失败") + "，" + desc + "商家" + accountTypeName + "" + (freezeMerIntegralOk ? "成功" : "失败"));
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jUpdateLog);
                }
            }
        }
        // Reached only without an exception; a false result from the account update is turned into
        // an error after its log has been written.
        if (!freezeMerIntegralOk) {
            throw new Exception("商家帐户上积分余额不足，冻结送给用户的积分失败。");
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
        // The name comes from setEventName; onEvent does not use its own eventName parameter.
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
}
