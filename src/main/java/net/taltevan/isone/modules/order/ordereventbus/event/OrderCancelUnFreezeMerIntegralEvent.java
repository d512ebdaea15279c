/*
 * Order-event handler that, for an order whose process state is p111, releases the gift shopping
 * integral the seller had frozen for that order and writes the result to the order log. It reads
 * the order and the updating user's details from the event context. It maps the order id to an
 * atom id, reads that id's frozen balance, and posts the negated amount to the seller's
 * shoppingIntegral account. It acts only in multi-merchant mode. Errors in the release are caught,
 * so the handler returns 1 unless the order object is missing or the log write throws.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 取消订单时解冻商家冻结的赠送积分
 */
public class OrderCancelUnFreezeMerIntegralEvent implements EventHandler {
    /**
     * Holds the name set through setEventName and returned by getEventName; onEvent does not read
     * its own eventName argument.
     */
    private String eventName;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        // A missing order object is the only case that is thrown to the caller instead of being
        // caught.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
        // Outside multi-merchant mode nothing is released and nothing is logged.
        if (!multi_merchant) return 1;
        String accountTypeName = AccountTypeUtil.getShoppingIntegralName();
        String errMsg = "";
        long integralPrice = 0;
        // flag turns true only once a positive frozen balance is found, so an exception before
        // that point (from getStates or the cast, for example) is printed but leaves no order-log
        // entry.
        boolean flag = false;
        try {
            // The cast is inside the try, so an order object that is not a JSONObject is caught
            // here rather than thrown to the caller.
            JSONObject jOrder = (JSONObject) jObject;
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            if (!processState.equals(OrderState.p111)) {
                return 1;
            }
            // 获取商家id
            String merchantId = OrderUtil.getSellerId(jOrder);
            String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
            // The frozen amount is kept per order atom id, so the order id is first mapped to its
            // atom id and that id's balance is read.
            String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
            integralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);
            if (integralPrice > 0) {
                flag = true;
                String accountType = "shoppingIntegral";
                String reason = "取消订单(" + aliasCode + ")，解冻商家冻结的赠送" + accountTypeName + "(" + PriceUtil.getMoneyValue(integralPrice) + ")";
                // The negated balance takes the frozen amount off the seller's account: a balance
                // of 300 gives a change of -300, and the reason text shows the money value of 300.
                IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, -integralPrice, reason, userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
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
                jUpdateLog.put("description", "取消订单，解冻商家冻结的赠送" + accountTypeName);
                jUpdateLog.put("oldValue", "");
                // errMsg can be non-blank here only if something threw after flag was set, so the
                // entry records either that failure's stack message or the released amount.
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "取消订单，解冻商家冻结的赠送" + accountTypeName + "失败，原因：" + errMsg);
                } else {
                    jUpdateLog.put("newValue", "取消订单，解冻商家冻结的赠送" + accountTypeName + "(" + PriceUtil.getMoneyValue(integralPrice) + ")成功!");
                }
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jUpdateLog);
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
}
