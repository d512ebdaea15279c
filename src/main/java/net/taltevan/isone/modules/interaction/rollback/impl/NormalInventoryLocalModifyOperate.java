/*
 * Rolls back a local inventory change. It passes the record's "items" array to the product
 * service's local-ledger modify call, then stores the outcome on the record with that same array
 * and timestamp. Unlike the ERP operations, it stores no failure message.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackUtils;
import net.taltevan.isone.modules.interaction.service.ExtProductService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 普通本地更新用户锁定数量操作
 */
public class NormalInventoryLocalModifyOperate implements IInventoryRollbackOperate {

    /**
     * Provided through the setter and used on every call, so it must be set first.
     */
    ExtProductService extProductService;

    /**
     * 异常库存释放操作
     */
    @Override
    public boolean rollbackOperate(JSONObject jRollback) throws Exception {
        // The timestamp is taken before the service call, so the stored time marks when the
        // attempt began.
        String modifyTime = String.valueOf(System.currentTimeMillis());
        // optJSONArray returns null when "items" is absent or not an array; that null is passed on
        // to the service and the result as is.
        JSONArray jReleaseFailureArray = jRollback.optJSONArray("items");
        JSONObject jReleaseResult = extProductService.modifyOrderLocalLedgerForRollback(jReleaseFailureArray);
        // A missing "success" key reads as false, so the record is marked failed.
        boolean releaseResult = jReleaseResult.optBoolean("success");
        if (releaseResult) {
            InventoryRollbackUtils.setRollbackResult(jRollback, jReleaseFailureArray, Boolean.TRUE, modifyTime);
        } else {
            // Only the result flag is stored here; the service's message is not copied onto the
            // record.
            InventoryRollbackUtils.setRollbackResult(jRollback, jReleaseFailureArray, Boolean.FALSE, modifyTime);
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
