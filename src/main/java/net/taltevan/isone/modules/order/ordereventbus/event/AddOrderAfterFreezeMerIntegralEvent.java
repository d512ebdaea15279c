/*
 * Event handler that, on a multi-merchant deployment, freezes the order's integralGivePrice amount
 * from the selling merchant's shoppingIntegral account and records that amount against the order's
 * atom record. The order's price info supplies the amount both as formatted text for messages and
 * as a long for the account calls. After the freeze attempt, it asks the freeze service to check
 * the merchant balance and send a notice. The finally block then logs the outcome with flags for
 * the freeze and atom steps. It returns EVENT_RETURN_CONTINUE on every path that does not throw.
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
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AddOrderAfterFreezeMerIntegralEvent implements EventHandler {
    private String eventName;

    @Override
    public int onEvent(String eventName, Map map) throws Exception {
        String order_id = (String) map.get("order_id");
        String update_userId = (String) map.get("order_update_userId");
        String update_userName = (String) map.get("order_update_userName");
        String update_time = (String) map.get("order_update_time");
        String update_ip = (String) map.get("order_update_ip");

        Object order_object = map.get("order_object");
        if (order_object == null) {
            throw new Exception("订单对象为空。");
        }

        // Single-merchant setups return here with no freeze and no log entry.
        boolean bMutilMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
        if (!bMutilMerchant) {
            return EventHandler.EVENT_RETURN_CONTINUE;
        }
        /**
         * 冻结商家会员 购物券
         */
        String accountType = "shoppingIntegral";
        // The display name is only used inside the freeze description and the log texts.
        String accountName = AccountTypeUtil.getAccountTypeName(accountType);
        String errmsg = "";
        String integralGivePrice = "";
        boolean bSaveOrderAtomOk = false;
        boolean bFreezeMerAccountOK = false;
        // Starts at 0, so a failure before the amount is read leaves the finally block writing no
        // log at all.
        long lIntegralGivePrice = 0l;
        try {
            JSONObject jOrder = (JSONObject) order_object;
            String merchantId = OrderUtil.getSellerId(jOrder);
            String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
            integralGivePrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
            lIntegralGivePrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
            // Zero or negative amounts skip every account call, and the finally block then writes
            // nothing either.
            if (lIntegralGivePrice > 0) {
                // 处理订单原子表原子ID
                String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(order_id);
                // 冻结商家会员账户
                String updateDes = "会员(" + update_userName + ")下单(" + orderAliasCode + "),冻结商家(" + merchantId + ")" + accountName
                        + "：" + integralGivePrice;
                bFreezeMerAccountOK = IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId,
                        accountType, lIntegralGivePrice, updateDes, update_userId);
                // The atom record is set only after the merchant account is frozen, so it never
                // holds an amount that was not frozen. Both step results are put into the log so a
                // partial run shows which step finished.
                if (bFreezeMerAccountOK) {
                    bSaveOrderAtomOk = IsoneModulesEngine.accountFreezeService.createAndSetBalance(orderAtomId,
                            (int) lIntegralGivePrice);
                }
                // A notice failure is printed and swallowed, so it changes neither errmsg nor
                // which log type is written.
                try {
                    IsoneModulesEngine.accountFreezeService.checkBalanceAndSendNotice(merchantId, accountType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Set before returning so that the finally block logs OLT120 with both step flags; for
            // example, an amount of 500 with a successful freeze but a throwing
            // createAndSetBalance logs freeze success and save failure.
            errmsg = ExceptionUtil.getStackMsg(e);
            return EventHandler.EVENT_RETURN_CONTINUE;
        } finally {
            // 写log信息
            if (lIntegralGivePrice > 0) {
                JSONObject update_log = new JSONObject();
                update_log.put("ip", update_ip);
                update_log.put("userId", update_userId);
                update_log.put("realName", update_userName);
                update_log.put("updateMid", "head_merchant");
                update_log.put("updateMerName", "系统平台");
                update_log.put("time", update_time);
                update_log.put("description", "下订单冻结商家赠送" + accountName);
                update_log.put("oldValue", "");
                if (StringUtils.isNotBlank(errmsg)) {
                    update_log.put("newValue", "下订单冻结商家需要赠送的" + accountName + "失败,保存赠送" + accountName
                            + (bSaveOrderAtomOk ? "成功" : "失败") + "，冻结商家" + accountName + (bFreezeMerAccountOK ? "成功" : "失败")
                            + " 原因：" + errmsg);
                    IsoneOrderEngine.orderLogService.addLog(order_id, OrderLogType.OLT120, update_log);
                } else {
                    update_log.put("newValue", "下订单冻结商家(" + integralGivePrice + ")" + accountName + ",保存赠送" + accountName
                            + (bSaveOrderAtomOk ? "成功" : "失败") + "，冻结商家" + accountName + (bFreezeMerAccountOK ? "成功" : "失败"));
                    IsoneOrderEngine.orderLogService.addLog(order_id, OrderLogType.OLT116, update_log);
                }
            }
        }
        return EventHandler.EVENT_RETURN_CONTINUE;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
