/*
 * Gives back the SKU inventory that a failed order had deducted. After the condition check, it
 * acts only on orders flagged reduceSkuInventory. It builds the per-SKU inventory info and
 * releases it through one of two calls: modifyOrderLedger with every quantity zeroed for
 * new-ledger orders, or releaseLedger otherwise. It writes the ERP and release outcome back onto
 * the order JSON and logs one entry in the finally block. When the merchant works with ERP and the
 * release did not succeed, it records a pending inventory rollback afterwards.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackHelper;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.product.inventory.ProductLedgerLogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

//下单失败，根据订单对象扣减的库存，回退上库存
public class OrderFailureRollbackSkuInventoryEvent implements EventHandler {

    private String eventName;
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

        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        //进行数据校验，不匹配则不执行
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }

        //订单的扣减的库存判断
        if (!jOrder.optBoolean("reduceSkuInventory")) {
            return 1;
        }
        // Stays false if any step below throws, which the log and the ERP rollback check both read
        // as a failed release.
        boolean releaseSkuInv = Boolean.FALSE; //释放库存
        boolean workWithERP = Boolean.FALSE;   //是否与ERP协同
        JSONArray jBuySkuInfoArray = null;     //订单的商品详情
        String merId = null;
        String alisCode = null;

        String errMsg = null;
        try {
            merId = OrderUtil.getSellerId(jOrder);
            alisCode = OrderUtil.getOrderAliasCode(jOrder);
            // Because third is always "0", the following check never holds, and workWithERP comes
            // from checkWorkWithERP alone.
            String third = "0";
            workWithERP = OrderHelper.checkWorkWithERP(merId);
            if (third.equals("1") || third.equals("2")) {
                workWithERP = true;
            }
            //构建释放库存需要的商品信息
            jBuySkuInfoArray = OrderAddHelper.buildOrderAddInventoryInfo(jOrder);
            // For orders on the new ledger log, every item's quantity is overwritten to 0 before
            // modifyOrderLedger, and success is read from the result's success flag.
            if (ProductLedgerLogUtil.isNewLedgerLog(alisCode)) {
                //设置数量为0
                for (int i = 0; i < jBuySkuInfoArray.length(); i++) {
                    JSONObject jItem = jBuySkuInfoArray.optJSONObject(i);
                    jItem.put("quantity", 0);
                }
                JSONObject jResult = IsoneInteractionEngine.interactionService.modifyOrderLedger(jBuySkuInfoArray, userId, time, merId, jOrder);
                releaseSkuInv = jResult.optBoolean("success");

            } else {
                releaseSkuInv = IsoneInteractionEngine.interactionService.releaseLedger(jBuySkuInfoArray, alisCode, merId, jOrder);
            }

            // These flags go onto the shared order object from ctx, where other code can read
            // them; they are not set if an exception occurs first.
            jOrder.put("addSkuInvWithERP", workWithERP);
            jOrder.put("addSkuInventory", releaseSkuInv);
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "下单失败回退扣减的商品库存。");
            jUpdateLog.put("oldValue", "");
            // A false result from the ledger call also lands here, with errMsg still null.
            if (!releaseSkuInv) {
                jUpdateLog.put("newValue", "下单失败回退扣减的商品库存失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "下单失败回退扣减的商品库存成功。");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT119, jUpdateLog);
            }
        }
        //与ERP协同且释放库存失败时，记录待回退的库存
        if (workWithERP) {
            if (!releaseSkuInv) {
                InventoryRollbackHelper.addRollbackByFailureOrderReleaseFailure(jBuySkuInfoArray, merId, alisCode);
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
