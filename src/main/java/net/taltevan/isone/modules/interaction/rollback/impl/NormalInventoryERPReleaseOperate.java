/*
 * Releases the inventory an order holds when a rollback record is processed. It loads the order
 * named by the record's aliasCode and chooses a path by the order's inventory mode. "erp" sends
 * the order's cancel-inventory SKU list to the product service. "erp_angjie" hands the whole
 * record to the AngJie helper. The outcome is then written back into the same record JSONObject
 * through InventoryRollbackUtils, and the returned boolean tells the caller whether the release
 * succeeded.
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
 * 普通ERP和angjie释放锁定库存操作
 */
public class NormalInventoryERPReleaseOperate implements IInventoryRollbackOperate {

    /**
     * Provided through the setter; it is used only on the "erp" path.
     */
    ExtProductService extProductService;

    /**
     * 异常库存释放操作
     */
    @Override
    public boolean rollbackOperate(JSONObject jRollback) throws Exception {
        // A blank or missing alias ends the method with false before the order is loaded or the
        // record is changed.
        String orderAliasCode = jRollback.optString("aliasCode"); // 异常订单别名
        if (StringUtils.isBlank(orderAliasCode))
            return Boolean.FALSE;
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        JSONArray jBuySkuInfoArray = null;
        String merId = jRollback.optString("merId");
        // Every change made by a rollback is attributed to the fixed user id "u_0".
        String modifyUserId = "u_0";
        // One epoch-millisecond string is used both for the ERP ledger call and for the stored
        // result, so both carry the same time.
        String modifyTime = String.valueOf(System.currentTimeMillis());
        JSONObject jReleaseResult = null;
        String inventoryMode = OrderUtil.getInventoryMode(jOrder);
        // Only "erp" and "erp_angjie" set a release result. On the erp_angjie path,
        // jBuySkuInfoArray stays null and is stored as null.
        if (inventoryMode.equals("erp")) {
            jBuySkuInfoArray = OrderCancelHelper.buildOrderCancelInventoryInfo(jOrder);
            jReleaseResult = extProductService.modifyOrderERPLedgerForRollback(jBuySkuInfoArray, merId, orderAliasCode,
                    modifyUserId, modifyTime);
        } else if (inventoryMode.equals("erp_angjie")) {
            jReleaseResult = AngJieProductInventoryHelper.doRollbackReleaseLedger(jRollback);
        }
        // optBoolean gives false when "success" is missing, so a result without that key counts as
        // a failed release.
        boolean releaseResult = jReleaseResult.optBoolean("success");
        if (releaseResult) {
            InventoryRollbackUtils.setRollbackResult(jRollback, jBuySkuInfoArray, Boolean.TRUE, modifyTime);
        } else {
            InventoryRollbackUtils.setRollbackResult(jRollback, jBuySkuInfoArray, Boolean.FALSE, modifyTime);
            // On failure the service's "msg" text is also stored on the record as its exception
            // message.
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
