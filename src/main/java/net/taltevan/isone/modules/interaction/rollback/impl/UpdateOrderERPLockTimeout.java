/*
 * Undoes the inventory lock left by an order modification whose ERP lock call timed out. The order
 * is looked up by the record's aliasCode, and its inventory mode selects the release route. For
 * "erp", the product service gets the order's cancel-inventory SKU list. For "erp_angjie", the
 * AngJie helper gets the record itself. The result, and on failure the reply's message, is
 * recorded on the same JSONObject, and the success flag is returned.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackUtils;
import net.taltevan.isone.modules.interaction.service.ExtProductService;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.thirdinterface.angjie.AngJieProductInventoryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改订单，操作正常，ERP修改库存锁定时超时
 */
public class UpdateOrderERPLockTimeout implements IInventoryRollbackOperate {

    /**
     * Set through the setter; it is needed only when the order's inventory mode is "erp".
     */
    ExtProductService extProductService;

    /**
     * 异常库存释放操作
     */
    @Override
    public boolean rollbackOperate(JSONObject jRollback) throws Exception {
        // A blank alias makes the method return false at once, before any lookup or record update.
        String orderAliasCode = jRollback.optString("aliasCode"); // 异常订单别名
        if (StringUtils.isBlank(orderAliasCode))
            return Boolean.FALSE;
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        JSONArray jBuySkuInfoArray = null;
        String merId = jRollback.optString("merId");
        // Rollback changes are always attributed to the fixed user "u_0".
        String modifyUserId = "u_0";
        // A single millisecond timestamp string is shared by the ledger call and the stored
        // result.
        String modifyTime = String.valueOf(System.currentTimeMillis());
        JSONObject jReleaseResult = null;
        String inventoryMode = OrderUtil.getInventoryMode(jOrder);
        // Other inventory modes leave jReleaseResult unset. On the erp_angjie route,
        // jBuySkuInfoArray remains null when the result is stored.
        if (inventoryMode.equals("erp")) {
            jBuySkuInfoArray = OrderCancelHelper.buildOrderCancelInventoryInfo(jOrder);
            jReleaseResult = extProductService.modifyOrderERPLedgerForRollback(jBuySkuInfoArray, merId, orderAliasCode,
                    modifyUserId, modifyTime);
        } else if (inventoryMode.equals("erp_angjie")) {
            jReleaseResult = AngJieProductInventoryHelper.doRollbackReleaseLedger(jRollback);
        }
        // With no "success" key, optBoolean returns false and the rollback is treated as failed.
        boolean releaseResult = jReleaseResult.optBoolean("success");
        if (releaseResult) {
            InventoryRollbackUtils.setRollbackResult(jRollback, jBuySkuInfoArray, Boolean.TRUE, modifyTime);
        } else {
            InventoryRollbackUtils.setRollbackResult(jRollback, jBuySkuInfoArray, Boolean.FALSE, modifyTime);
            // Only on failure is the reply's "msg" text saved on the record as its exception.
            InventoryRollbackUtils.setRollbackException(jRollback, jReleaseResult.optString("msg"));
        }
        return releaseResult;
    }

    public ExtProductService getExtProductService() {
        return extProductService;
    }

    public void setExtProductService(ExtProductService extProductService) {
        this.extProductService = extProductService;
    }

}
